/*
 * A seek bar view that draws its own thumb over the track painted by CVProgressEx, and draws a
 * radial shadow behind the thumb while it is pressed. vCreate reads layout and style from JSON,
 * fills in missing thumb and shadow sizes, and then builds the bound, thumb and shadow rectangles.
 * On touch, the pointer coordinate becomes a fraction of m_RectBound, which is mapped into
 * m_Min..m_Max. rUpdateValue then moves the thumb, shadow and progress ends, and the change is
 * reported to the IRSeekBarDelegate set through vSetTrackDelegate. Touch input is ignored until
 * that delegate is set.
 */
package cn.velravia.app.frame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRSeekBarDelegate;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;

import org.json.JSONObject;

//--------------------------------------------------------------------
// SEEKBAR
public class CVSeekBarEx extends CVProgressEx
{

	//----------------------------------------------------------------
	// @ TOUCH
	private IRSeekBarDelegate	m_EventTrack;
	/**
	 * m_TouchState holds one of these; only the DOWN state makes onDraw paint the shadow.
	 */
	private final int			SEEKBAR_TOUCH_NONE		= 0;
	private final int			SEEKBAR_TOUCH_DOWN		= 1;
	/**
	 * When true, every move that changes the touch coordinate reports vTrack_Change; when false,
	 * the delegate hears only begin and end.
	 */
	private boolean				m_EventContinuous		= false;

	//-----------------------------------------------------------------
	// @ JSON
	// [image_thumb]
	// [color_thumb]
	// [shadow_size]
	// [thumb_size]

	//-----------------------------------------------------------------
	// @ THUMB

	protected float				m_ThumbShadowSize		= 0;
	/**
	 * Thumb diameter in pixels; a value of 0 or less is replaced in rGetThumbDraw by the image
	 * size or half the shadow size.
	 */
	protected float				m_ThumbSize				= 0;

	/**
	 * When set, the bitmap is drawn instead of the filled circle, and m_RectThumb is its full
	 * source area.
	 */
	protected Bitmap			m_ImageThumb			= null;
	protected Rect				m_RectThumb				= new Rect();
	protected int				m_ColorThumb			= 0xFFEEEEEE;	// light grey
	protected Paint				m_PaintThumb			= null;

	/**
	 * Its shader is the shadow gradient, so a new paint is built each time rSetBoundSize rebuilds
	 * the gradient.
	 */
	protected Paint				m_PaintThumbShadow		= null;
	/**
	 * Both rectangles are in the view's own coordinates; rUpdateValue moves them along the track
	 * and keeps their size.
	 */
	protected RectF				m_RectThumbDraw			= new RectF();
	protected RectF				m_RectThumbShadowDraw	= new RectF();
	/**
	 * Opaque black at the centre fading to transparent at half the shadow size. It is moved by a
	 * local matrix, not rebuilt per value.
	 */
	protected RadialGradient	m_ShaderThumbShadow;

	//----------------------------------------------------------------
	// @ SLIDER
	private int					m_TouchState			= SEEKBAR_TOUCH_NONE;
	/**
	 * Last pointer position along the track axis (x when horizontal, y when vertical); a move to
	 * the same whole pixel is skipped.
	 */
	private float				m_TouchP				= 0;



	//----------------------------------------------------------------
	public CVSeekBarEx( Context Ctx )
	{
		super( Ctx );
	}

	//----------------------------------------------------------------
	// @ CREATE KNOD
	public CVSeekBarEx( String Name, JSONObject Config, ViewGroup Parent )
	{
		// Parent must be non-null because the view's context comes from it.
		super( Parent.getContext( ) );

		vCreate( Name, Config, Parent );
	}

	//----------------------------------------------------------------
	// @ CREATE KNOD
	@ Override
	public void vCreate( String Name, JSONObject Config, ViewGroup Parent )
	{
		// disable padding from xml
		setPadding( 0, 0, 0, 0 );
		v_Info.vLoadJson( Name, Config, Parent );
		v_Info.vSetLayout( this );

		// Style is read first so the JSON sizes are known. rGetThumbDraw must then run before
		// rSetBoundSize, because the bound inset and the shadow rectangle both use the resolved
		// m_ThumbShadowSize.
		rGetJsonStyle( Config );
		rGetThumbDraw( );

		rSetBoundSize( );
		rSetTrackHeight( );
	}

	//----------------------------------------------------------------
	// @ GET JSON
	@ Override
	protected void rGetJsonStyle( JSONObject Config )
	{
		super.rGetJsonStyle( Config );

		// An empty path means no thumb image, so onDraw falls back to a circle in m_ColorThumb.
		String Path = CDJson.JString( Config, "image_thumb" );
		if ( !Path.isEmpty( ) )
		{
			m_ImageThumb = CRImageAssets.GHandle( ).vCreateBitmap( Path, CDInc.IMAGE_ID, null );
			m_RectThumb = new Rect( 0, 0, m_ImageThumb.getWidth( ), m_ImageThumb.getHeight( ) );
		}

		// The key is optional; without it the thumb keeps the light grey default.
		if ( Config.has( "color_thumb" ) )
			m_ColorThumb = CDJson.JIntHex( Config, "color_thumb" );

		// Sizes of 0 or less here are filled in later by rGetThumbDraw.
		m_ThumbShadowSize	= CDJson.JFloat( Config, "shadow_size" );
		m_ThumbSize			= CDJson.JFloat( Config, "thumb_size" );

		m_PaintThumb		= new Paint( );
		m_PaintThumb.setStyle( Paint.Style.FILL );
		m_PaintThumb.setColor( m_ColorThumb );
	}

	//----------------------------------------------------------------
	// @ SET BOUND
	@ Override
	protected void rSetBoundSize( )
	{
		// The view's layout rect is moved to the origin, so every later rectangle is relative to
		// the view's top-left corner.
		m_RectBound.set( v_Info.v_Rect );
		m_RectBound.offsetTo( 0, 0 );

		if ( m_TrackOrientation == TRACK_HORIZONTAL )
		{
			// Along the track the inset adds half the shadow size so the shadow circle stays
			// inside at both ends. For example, width 300, margin 10 and shadow 40 give left 30,
			// right 270 and width 240.
			m_RectBound.inset( m_MarginSize + m_ThumbShadowSize / 2, m_MarginSize );

			// T centres the thumb across the track, and the left offset puts the thumb centre on
			// m_RectBound.left. For example, height 48 with margin 10 leaves 28, and a 20 px thumb
			// gives T = 4.
			float T = ( m_RectBound.height( ) - m_ThumbSize ) / 2;
			m_RectThumbDraw = new RectF( 0, 0, m_ThumbSize, m_ThumbSize );
			m_RectThumbDraw.offset( m_RectBound.left - m_ThumbSize / 2, m_RectBound.top + T );

			T = ( m_RectBound.height( ) - m_ThumbShadowSize ) / 2;
			m_RectThumbShadowDraw = new RectF( 0, 0, m_ThumbShadowSize, m_ThumbShadowSize );
			m_RectThumbShadowDraw.offset( m_RectBound.left - m_ThumbShadowSize / 2, m_RectBound.top + T );
		}
		else
		{
			// This mirrors the horizontal case. The initial offset places the thumb centre on the
			// top edge, while rUpdateValue maps value 0 to the bottom edge.
			m_RectBound.inset( m_MarginSize, m_MarginSize + m_ThumbShadowSize / 2 );

			float T = ( m_RectBound.width( ) - m_ThumbSize ) / 2;
			m_RectThumbDraw = new RectF( 0, 0, m_ThumbSize, m_ThumbSize );
			m_RectThumbDraw.offset( m_RectBound.left + T, m_RectBound.top - m_ThumbSize / 2 );

			T = ( m_RectBound.width( ) - m_ThumbShadowSize ) / 2;
			m_RectThumbShadowDraw = new RectF( 0, 0, m_ThumbShadowSize, m_ThumbShadowSize );
			m_RectThumbShadowDraw.offset( m_RectBound.left + T, m_RectBound.top - m_ThumbShadowSize / 2 );
		}

		// The radius is half the shadow size, so the gradient reaches full transparency exactly at
		// the edge of the drawn circle.
		float Radius = m_ThumbShadowSize / 2;

		int [ ]			C = new int[ 2 ];
		C[ 0 ] = 0xFF000000;
		C[ 1 ] = 0x00000000;

		// The centre is fixed at the shadow's starting position, and rUpdateValue later shifts it
		// with a translation matrix measured from that spot.
		m_ShaderThumbShadow		= new RadialGradient( m_RectThumbShadowDraw.centerX( ), m_RectThumbShadowDraw.centerY( ),
				Radius, C[ 0 ], C[ 1 ], Shader.TileMode.CLAMP );

		m_PaintThumbShadow = new Paint( );
		m_PaintThumbShadow.setShader( m_ShaderThumbShadow );

	}

	//----------------------------------------------------------------
	// @ GET THUMB DRAW
	private void rGetThumbDraw( )
	{
		// The thumb size comes from JSON, otherwise from the image size along the track, otherwise
		// from half the shadow size. The shadow defaults to the view's thickness minus both
		// margins, or to twice the thumb. For example, height 48 with margin 10 and no sizes gives
		// shadow 28 and thumb 14; a given thumb of 20 gives shadow 40.
		if ( m_TrackOrientation == TRACK_HORIZONTAL )
		{
			if ( m_ThumbSize <= 0 && m_ImageThumb != null )
				m_ThumbSize = m_ImageThumb.getWidth( );

			if ( m_ThumbSize <= 0 )
			{
				if ( m_ThumbShadowSize <= 0 )
					m_ThumbShadowSize = v_Info.v_Rect.height( ) - m_MarginSize * 2;
				
				m_ThumbSize = m_ThumbShadowSize / 2;
			}
			else if ( m_ThumbShadowSize <= 0 )
				m_ThumbShadowSize = m_ThumbSize * 2;
		}
		else
		{
			if ( m_ThumbSize <= 0 && m_ImageThumb != null )
				m_ThumbSize = m_ImageThumb.getHeight( );

			if ( m_ThumbSize <= 0 )
			{
				if ( m_ThumbShadowSize <= 0 )
					m_ThumbShadowSize = v_Info.v_Rect.width( ) - m_MarginSize * 2;
				
				m_ThumbSize = m_ThumbShadowSize / 2;
			}
			else if ( m_ThumbShadowSize <= 0 )
				m_ThumbShadowSize = m_ThumbSize * 2;
		}
	}

	//----------------------------------------------------------------
	// @ UPDATE DRAW
	private void rUpdateTouchState( )
	{
		// The pointer position becomes a 0..1 fraction of the bound. Vertically it is measured
		// from the bottom, so dragging up raises the value. With left 30, width 240, x 150, min 0
		// and max 100, P1 = 120, the fraction is 0.5 and m_Value is 50.
		float P1 = 0;
		float R1 = 0;

		if ( m_TrackOrientation == TRACK_HORIZONTAL )
		{
			P1 	= m_TouchP - m_RectBound.left;
			R1	= m_RectBound.width( );
		}
		else
		{
			P1 	= m_RectBound.bottom - m_TouchP;
			R1	= m_RectBound.height( );
		}

		// Clamping keeps drags past either end at the minimum or the maximum.
		if ( P1 < 0 )
			P1 = 0;
		if ( P1 > R1 )
			P1 = R1;

		m_UpdateValue = P1 / R1;
		m_Value = m_Min + m_UpdateValue * ( m_Max - m_Min );
		rUpdateValue( );
		invalidate( );
	}

	//----------------------------------------------------------------
	// @ UPDATE DRAW
	@ Override
	protected void rUpdateValue( )
	{
		// This uses m_UpdateValue, which is expected in 0..1, to set the far end of both progress
		// rectangles and to centre the thumb and shadow on the matching point of the bound.
		Matrix M = new Matrix( );
		if ( m_TrackOrientation == TRACK_HORIZONTAL )
		{
			float L = m_RectBound.width( ) * m_UpdateValue;
			L += m_RectBound.left;

			// Adding 0.5 before the int cast rounds to the nearest pixel: a left of 10, a width of
			// 101 and 0.5 give 60.5 + 0.5, which is 61.
			m_RectProgressDraw.right = (int)( (float)m_RectProgress.left + (float)m_RectProgress.width( ) * m_UpdateValue + 0.5f );
			m_RectProgressMinDraw.right = m_RectTrack.left + m_RectTrack.width( ) * m_UpdateValue;

			//to center of container
			m_RectThumbDraw.offsetTo( L - m_RectThumbDraw.width( ) / 2, m_RectThumbDraw.top );
			m_RectThumbShadowDraw.offsetTo( L - m_RectThumbShadowDraw.width( ) / 2, m_RectThumbShadowDraw.top );
			// The shader was built with its centre at m_RectBound.left, so it is translated by the
			// distance from there to the new centre.
			M.setTranslate( L - m_RectBound.left, 0 );
		}
		else
		{
			float L = m_RectBound.height( ) * m_UpdateValue;
			// L is measured up from the bottom, matching rUpdateTouchState's vertical mapping.
			L = m_RectBound.bottom - L;

			m_RectProgressDraw.top = (int)( (float)m_RectProgress.bottom - (float)m_RectProgress.height( ) * m_UpdateValue + 0.5f );
			m_RectProgressMinDraw.top = m_RectTrack.bottom - m_RectTrack.height( ) * m_UpdateValue;

			m_RectThumbDraw.offsetTo( m_RectThumbDraw.left, L - m_RectThumbDraw.height( ) / 2 );
			m_RectThumbShadowDraw.offsetTo( m_RectThumbShadowDraw.left, L - m_RectThumbShadowDraw.height( ) / 2 );
			M.setTranslate( 0, L - m_RectBound.top );
		}

		m_ShaderThumbShadow.setLocalMatrix( M );
	}

	//----------------------------------------------------------------
	// @ UPDATE DRAW
	@ Override
	protected void onDraw( Canvas cs )
	{
		// The parent draws the track first so the thumb lands on top. The shadow is drawn before
		// the thumb so the thumb covers its dark centre.
		super.onDraw( cs );

		// shadow 
		if ( m_TouchState == SEEKBAR_TOUCH_DOWN )
			cs.drawArc( m_RectThumbShadowDraw, 0, 360, true, m_PaintThumbShadow );

		// thumb
		if ( m_ImageThumb != null )
			cs.drawBitmap( m_ImageThumb, m_RectThumb, m_RectThumbDraw, null );
		else
			cs.drawArc( m_RectThumbDraw, 0, 360, true, m_PaintThumb );
	}

	//----------------------------------------------------------------
	// UPDATE SHOW
	@ SuppressLint ( "ClickableViewAccessibility" )
	@ Override
	public boolean onTouchEvent( MotionEvent Event )
	{
		// Returning false here means the view consumes no gesture, so the seek bar stays inert
		// until vSetTrackDelegate supplies a delegate.
		if ( m_EventTrack == null )
			return ( false );

		int Action 	= Event.getAction( );

		// The coordinate is truncated to whole pixels, so sub-pixel moves give an equal P and are
		// skipped on ACTION_MOVE.
		float P;
		if ( m_TrackOrientation == TRACK_HORIZONTAL )
			P = (int) Event.getX( );
		else
			P = (int) Event.getY( );

		switch( Action )
		{
		// press
		case MotionEvent.ACTION_DOWN:
			m_TouchState = SEEKBAR_TOUCH_DOWN;
			m_TouchP = P;
			rUpdateTouchState( );
			// Begin is reported after the value has been updated, so the delegate receives the
			// value at the pressed position.
			m_EventTrack.vTrack_Begin( this, null, m_Value, m_Min, m_Max );
			break;

		// release
		case MotionEvent.ACTION_UP:
			// m_TouchP is left as it is, so the value is recomputed from the last DOWN or MOVE
			// position, and the redraw with state NONE removes the shadow.
			m_TouchState = SEEKBAR_TOUCH_NONE;
			rUpdateTouchState( );
			m_EventTrack.vTrack_End( this, null, m_Value, m_Min, m_Max );
			break;

		// move
		case MotionEvent.ACTION_MOVE:
			// A move to the same pixel does no work and raises no change event.
			if ( m_TouchP != P )
			{
				m_TouchP = P;
				rUpdateTouchState( );
				
				if ( m_EventContinuous == true )
					m_EventTrack.vTrack_Change( this, null, m_Value, m_Min, m_Max );
			}
			break;

		// cancel
		case MotionEvent.ACTION_CANCEL:
			// A cancel is handled like a release and still reports vTrack_End, so every begin is
			// matched by an end.
			m_TouchState = SEEKBAR_TOUCH_NONE;
			rUpdateTouchState( );
			m_EventTrack.vTrack_End( this, null, m_Value, m_Min, m_Max );
			break;

		default:
			break;
		}

		// Every action is claimed, including unhandled ones, so the view keeps receiving the rest
		// of the gesture.
		return ( true );
	}

	//----------------------------------------------------------------
	// SET EVENT
	public final void vSetTrackDelegate( IRSeekBarDelegate Event, boolean Continous )
	{
		// Passing null here disables touch handling again through the check in onTouchEvent.
		this.m_EventTrack = Event;
		this.m_EventContinuous = Continous;
	}

}
