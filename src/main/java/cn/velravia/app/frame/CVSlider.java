/*
 * Wraps the platform AppCompatSeekBar as a node configured from JSON. vCreate loads the name and
 * layout into v_Info, applies them, and installs a listener. The listener sends progress changes
 * and touch start and stop through overridable On* methods to three optional handlers, each called
 * with "slide" and this view. The node operations hand geometry to v_Info and visibility and
 * enabled state to View.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.IDFrameEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------
public class CVSlider extends AppCompatSeekBar implements IRView
{
	/**
	 * Holds the node name and layout that vGetName and the geometry setters read and update.
	 */
	public EORInfo					v_Info				= new EORInfo( );

	//----------------------------------------------------------------
	// @ TRACK
	protected IDFrameEventHandler	v_EventTrackBegin;
	/**
	 * Each handler stays null until its setter runs, and a null handler means that event is
	 * dropped.
	 */
	protected IDFrameEventHandler	v_EventTrackChange;
	protected IDFrameEventHandler	v_EventTrackEnd;

	//----------------------------------------------------------------
	// @ NODE DELEGATE
	public CVSlider( Context context )
	{
		super( context );
	}

	// create slider for knod
	public CVSlider( String Name, JSONObject Config, ViewGroup Parent )
	{
		// Parent must be non-null because the context is taken from it.
		super( Parent.getContext( ) );

		vCreate( Name, Config, Parent );
	}

	//----------------------------------------------------------------
	// @ DYNAMIC NODE
	public void vCreate( String Name, String Json, ViewGroup Parent )
	{
		// A malformed JSON string only prints the stack trace, and the slider stays unconfigured,
		// with no layout and no listener.
		try
		{
			vCreate( Name, new JSONObject( Json ), Parent );
		}
		catch ( JSONException E )
		{
			E.printStackTrace( );
		}
	}

	//----------------------------------------------------------------
	// @ CREATE KNOD
	public void vCreate( String Name, JSONObject Config, ViewGroup Parent )
	{
		// disable padding from xml
		setPadding( 0, 0, 0, 0 );
		v_Info.vLoadJson( Name, Config, Parent );
		v_Info.vSetLayout( this );

		// This replaces any earlier listener. The On* methods are protected so subclasses can
		// change what each event does.
		setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( )
		{
			// The listener fires for both user and programmatic changes, and fromUser is not
			// passed on, so the change handler sees both kinds.
			@ Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				// callback on node
				OnProgressChanged( seekBar, progress, fromUser );
			}

			@ Override
			public void onStartTrackingTouch( SeekBar seekBar )
			{
				// callback on node 
				OnStartTrackingTouch( seekBar );
			}

			@ Override
			public void onStopTrackingTouch( SeekBar seekBar )
			{
				// callback on node
				OnStopTrackingTouch( seekBar );
			}
		} );
	}

	//----------------------------------------------------------------
	// @ TRACKER
	protected void OnProgressChanged( SeekBar seek, int progress, boolean fromUser )
	{
		// callback to parent when slider changed
		if ( v_EventTrackChange != null )
			v_EventTrackChange.onCallback( "slide", this, null );
	}

	/**
	 * The handler receives no progress value; it must read it from the passed view.
	 */
	protected void OnStartTrackingTouch( SeekBar seek )
	{
		if ( v_EventTrackBegin != null )
			v_EventTrackBegin.onCallback( "slide", this, null );
	}

	protected void OnStopTrackingTouch( SeekBar seek )
	{
		if ( v_EventTrackEnd != null )
			v_EventTrackEnd.onCallback( "slide", this, null );
	}

	//----------------------------------------------------------------
	// SET CHANGE CALL
	public void vSetTrackChangeListener( IDFrameEventHandler Event )
	{
		// The handlers are read only when an event fires, so the setters can be called before or
		// after vCreate.
		this.v_EventTrackChange = Event;
	}

	// SET BEGIN CALL
	public void vSetTrackBeginListener( IDFrameEventHandler Event )
	{
		this.v_EventTrackBegin = Event;
	}

	// SET END CALL
	public void vSetTrackEndListener( IDFrameEventHandler Event )
	{
		this.v_EventTrackEnd = Event;
	}

	//----------------------------------------------------------------
	// NODE OPERATION
	@ Override
	public String vGetName( )
	{
		return ( v_Info.v_Name );
	}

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
		// Hiding uses INVISIBLE, which keeps the slider's layout space.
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

}
