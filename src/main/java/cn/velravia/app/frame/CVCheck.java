/*
 * Turns the button into a two-state check box. A touch down fires the click listener and, with
 * auto-check on, flips the checked state. vSetCheck stores the state, fires the change listener
 * and mirrors it into the view's selected state. onDraw reads that state back from the drawable
 * state to pick the check image and text paint. The check image is loaded from the image_check key
 * under this view's name and released by that name on detach.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.velravia.app.inc.CDJson;
import cn.velravia.app.inc.IDFrameEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

//****************************************************************************************
public class CVCheck extends CVButton {
	//----------------------------------------------------------------------------------------------
	protected Bitmap v_ImageCheck;
	protected Paint v_PaintTextCheck;
	/**
	 * Source rectangle covering the whole check bitmap. It is null when no check image loaded and
	 * is only used together with v_ImageCheck.
	 */
	protected Rect v_RectCheck;
	protected IDFrameEventHandler v_EventChange;

	public String v_ImageCheckName;

	protected boolean v_Checked = false;
	/**
	 * When false, touches only fire the click listener, and the state changes only through
	 * vSetCheck or vSwichCheck.
	 */
	protected boolean v_CheckAuto= true;
	
	//----------------------------------------------------------------------------------------------
	public CVCheck(String name, JSONObject info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}

	public CVCheck(Context context) {
		super(context);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Releases under the same image name and owner name that vCreate passed to vCreateBitmap.
		if ( !v_ImageCheckName.isEmpty()  ) CRImageAssets.GHandle().vReleaseBitmap(v_ImageCheckName,v_Info.v_Name);
		super.onDetachedFromWindow();
	}

	@Override
	public void vCreate(String name, String info, ViewGroup parent) {
		try {
			vCreate(name,new JSONObject(info),parent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void vCreate(String name, JSONObject info, ViewGroup parent) {
		super.vCreate(name,info,parent);
		int imageType = CRImageLoader.DEFAULT_TYPE ;
		v_ImageCheckName = CDJson.JString(info,"image_check");
		// An empty name skips loading and leaves v_ImageCheck null, so onDraw draws no check
		// bitmap in the selected state.
		if ( !v_ImageCheckName.isEmpty() )	v_ImageCheck = CRImageAssets.GHandle().vCreateBitmap(v_ImageCheckName,imageType,v_Info.v_Name);
		if ( v_ImageCheck != null )	v_RectCheck = new Rect(0, 0, v_ImageCheck.getWidth(), v_ImageCheck.getHeight()); 
		
		int color = CDJson.JIntHex(info, "tcolor_check");
		//**************************************************************
		if ( info.has("tcolor_check") )
			v_PaintTextCheck = EORInfo.vCreatePaintText(color, m_TextSize, Paint.Align.CENTER);
		else v_PaintTextCheck = m_PaintTextNormal;
		
	}
	
	//------------------------------------------------------------------------------------
	public void vSetCheck(boolean val) {
		// Returning on an unchanged value keeps the change listener from firing on repeated calls
		// with the same state.
		if ( v_Checked == val ) return;
		v_Checked = val;
		// The listener runs before setSelected, so it sees the new v_Checked while the view is not
		// yet marked selected.
		if ( v_EventChange != null ) v_EventChange.onCallback("check", this, null);
		setSelected(v_Checked);
	}

	public final boolean vGetCheck() { return v_Checked; }
	
	public final boolean vSwichCheck() { this.vSetCheck(!v_Checked); return v_Checked; }
	
	public void vSetAutoCheck(boolean val) { v_CheckAuto = val; }
	
	public void vSetChangeListener(IDFrameEventHandler action) { v_EventChange = action; }
	
	
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( !isEnabled() ) return true;
		// Only ACTION_DOWN acts. The event is consumed in every case, including when the view is
		// disabled, so no other handler gets the gesture.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if ( m_EventClick != null ) m_EventClick.onCallback("check",this, null);
			if ( v_CheckAuto ) this.vSetCheck(!this.vGetCheck());
		}
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		// The state comes from the drawable state rather than v_Checked, so the image follows
		// setSelected. For example, after vSetCheck(true) the selected flag is present and the
		// check image and check paint are used.
		int[] state = this.getDrawableState();
		boolean enabled = false;
		boolean selected = false;
		for ( int i : state ) {
		    if ( i == android.R.attr.state_enabled  ) enabled = true;
		    else if ( i == android.R.attr.state_selected ) selected = true;
		}
		//********************************************************************************
		if ( enabled ) {
			if ( selected ) {
				if ( v_ImageCheck != null ) canvas.drawBitmap(v_ImageCheck,v_RectCheck,m_RectDraw,null);
				if ( m_Text != "" ) canvas.drawText(m_Text, m_TextX, m_TextY, v_PaintTextCheck);
			} else {
				if ( v_ImageNormal != null ) canvas.drawBitmap(v_ImageNormal,m_RectNormal,m_RectDraw,null);
				if ( m_Text != "" ) canvas.drawText(m_Text, m_TextX, m_TextY, m_PaintTextNormal);
			}
		} else {
			// Without a disable image, the normal image is drawn through m_PaintDisable instead.
			if ( v_ImageDisable != null )
				canvas.drawBitmap(v_ImageDisable,m_RectDisable,m_RectDraw,null);
			else if ( v_ImageNormal != null )
				canvas.drawBitmap(v_ImageNormal,m_RectDown,m_RectDraw,m_PaintDisable);

			if ( m_Text != "" ) canvas.drawText(m_Text, m_TextX, m_TextY, m_PaintTextDisable);
		}
		//********************************************************************************
	}
	//----------------------------------------------------------------------------------------------
	
}
//****************************************************************************************
