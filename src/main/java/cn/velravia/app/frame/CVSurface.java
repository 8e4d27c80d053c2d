/*
 * A SurfaceView node set up from JSON like the other nodes, with geometry and visibility handed to
 * v_Info and View. Drawing is done through a pair of calls: vDrawImageBegin locks and returns the
 * surface canvas, and vDrawImageEnd posts the frame. The held holder is cleared when the surface
 * is destroyed.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRView;

import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------
public class CVSurface extends SurfaceView implements SurfaceHolder.Callback, IRView
{

	//----------------------------------------------------------------
	// @ NODE
	public EORInfo		v_Info			= new EORInfo( );
	
	/**
	 * This is set by vDrawImageBegin and cleared by surfaceDestroyed, so it is valid only between
	 * a begin and the next destroy.
	 */
	private SurfaceHolder	m_DrawHolder;
	public Paint			m_PaintBack		= new Paint( );


	//----------------------------------------------------------------
	public CVSurface( Context Ctx )
	{
		super( Ctx );
	}

	//----------------------------------------------------------------
	// @ CREATE KNOD
	public CVSurface( String Name, String Config, ViewGroup Parent )
	{
		super( Parent.getContext( ) );
		vCreate( Name, Config, Parent );
	}
	
	//----------------------------------------------------------------
	// @ CREATE KNOD
	public CVSurface( String Name, JSONObject Config, ViewGroup Parent )
	{
		super( Parent.getContext( ) );

		vCreate( Name, Config, Parent );
	}
	
	//----------------------------------------------------------------
	// @ CREATE KNOD
	public void vCreate( String Name, JSONObject Config, ViewGroup Parent )
	{
		// read option
		v_Info.vLoadJson( Name, Config, Parent );
		// With a null config, v_Info is loaded first and then both layout and the paint setup are
		// skipped.
		if ( Config == null )
			return;

		// auto layout
		v_Info.vSetLayout( this );
		
		// The black fill is applied only when a config is present.
		m_PaintBack.setStyle( Paint.Style.FILL );
		m_PaintBack.setColor( 0xFF000000 );
	}
	
	//----------------------------------------------------------------
	// @ CREATE KNOD
	public void vCreate( String Name, String Config, ViewGroup Parent )
	{
		// If parsing fails, Json stays null and the method returns without creating anything.
		JSONObject Json = null;
		try
		{
			Json = new JSONObject( Config );
		}
		catch ( JSONException E )
		{
			E.printStackTrace( );
		}
		
		if ( Json == null )
			return;
		
		vCreate( Name, Json, Parent );
	}


	//----------------------------------------------------------------
	// @ NODE OPERATION
	@ Override
	public String vGetName( )
	{ 
		return ( v_Info.v_Name );
	}

	//----------------------------------------------------------------
	// @ NODE OPERATION
	@ Override
	public EORInfo vGetInfo( )
	{
		return ( v_Info );
	}

	@ Override
	public void vSetRect( float Left, float Top, float Width, float Height )
	{
		v_Info.vSetRect( this, Left, Top, Width, Height );
	}

	@ Override
	public void vSetSize( float Width, float Height )
	{
		v_Info.vSetSize( this, Width, Height );
	}

	@ Override
	public void vSetPos( float Left, float Top )
	{
		v_Info.vSetPos( this, Left, Top );

	}
	
	@ Override
	public void vSetVisible( boolean Show )
	{
		// Hiding uses INVISIBLE, which keeps the surface's layout space.
		if ( Show == true )
			setVisibility( View.VISIBLE );
		else
			setVisibility( View.INVISIBLE );
	}

	@ Override
	public void vSetEnable( boolean Enable )
	{
		setEnabled( Enable );
	}

	@ Override
	public boolean vGetVisible( )
	{
		if ( getVisibility( ) == View.VISIBLE )
			return ( true );
		else
			return ( false );
	}

	@ Override
	public boolean vGetEnable( )
	{
		return ( isEnabled( ) );
	}
	
	//----------------------------------------------------------------
	// @ PROCESS
	@ Override
	public void surfaceCreated( SurfaceHolder holder )
	{
	}

	@ Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
	}

	@ Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		// Clearing the holder makes a later draw fetch it again in vDrawImageBegin.
		m_DrawHolder = null;
	}

	//----------------------------------------------------------------
	// @ DRAW
	public Canvas vDrawImageBegin( )
	{
		// The holder is fetched again on each call because surfaceDestroyed clears it.
		m_DrawHolder 	= this.getHolder( );
		if ( null == m_DrawHolder )
			return ( null );

		// lockCanvas returns null while the surface is unavailable, so callers must check the
		// result before drawing.
		return ( m_DrawHolder.lockCanvas( ) );
	}

	public void vDrawImageEnd( Canvas DrawCanvas )
	{
		// This must follow a vDrawImageBegin that returned a canvas; it posts the drawn frame and
		// releases the lock.
		m_DrawHolder.unlockCanvasAndPost( DrawCanvas ); 
	}

}
