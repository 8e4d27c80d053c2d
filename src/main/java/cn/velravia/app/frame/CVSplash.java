/*
 * Shows a dialog with the given theme and layout that the user cannot dismiss. It closes itself
 * TimeOut milliseconds after creation through a posted handler.
 */
package cn.velravia.app.frame;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class CVSplash extends Dialog
{
	public int		m_SplashResID;	
	public int		m_SplashTime	= 1000;	//1s

	public CVSplash( Context ctx, int Theme, int LayoutID, int TimeOut )
	{
		super( ctx, Theme );

		m_SplashResID	= LayoutID;
		m_SplashTime	= TimeOut; 
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( m_SplashResID );
		// Back presses are ignored, so only the posted timer closes the dialog.
		this.setCancelable( false );

		new Handler( ).postDelayed( new Runnable( )
		{
			public void run( ) 
			{  
				CVSplash.this.cancel( );
			}
		}, m_SplashTime );

	}
}
