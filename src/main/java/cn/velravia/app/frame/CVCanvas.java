/*
 * Provides a blank view whose drawing is handed to a listener. onDraw calls
 * IRCanvasDrawDelegate.vOnCanvasDraw with the canvas; without a listener only the background from
 * back_color shows. Name, layout and geometry live in EORInfo, and the IRView methods forward to
 * it. Construction from a JSON string parses it first and then follows the JSONObject path.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import org.json.JSONException;
import org.json.JSONObject;

//****************************************************************************************
public class CVCanvas extends View implements IRView {

	public EORInfo v_Info = new EORInfo();
	public IRCanvasDrawDelegate m_EventCanvasDraw;

	public Object v_Tag;

	/*****************************************************************************
	 * IRView 接口
	 *****************************************************************************/
	@Override
	public String vGetName() { return v_Info.v_Name; }

	@Override
	public EORInfo vGetInfo() { return v_Info; }

	@Override
	public void vSetRect(float x, float y, float w, float h) { v_Info.vSetRect(this,x,y,w,h); }

	@Override
	public void vSetSize(float w, float h) {	v_Info.vSetSize(this,w,h); }

	@Override
	public void vSetPos(float x, float y) { v_Info.vSetPos(this, x, y); }

	/**
	 * Hiding uses INVISIBLE, so the view keeps its place in the layout, unlike GONE.
	 */
	@Override
	public void vSetVisible(boolean vis) { if ( vis ) setVisibility( View.VISIBLE); else setVisibility(View.INVISIBLE); }

	@Override
	public void vSetEnable(boolean val) { this.setEnabled(val); }

	@Override
	public boolean vGetVisible() { return (getVisibility()==View.VISIBLE)?true:false; }

	@Override
	public boolean vGetEnable() { return this.isEnabled(); }

	/*****************************************************************************
	 * 成员函数
	 *****************************************************************************/
	public CVCanvas(String name, String info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}

	public CVCanvas(String name, JSONObject info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}

	public CVCanvas(Context context) {
		super(context);
	}

	/**
	 * On malformed JSON the error is only printed, and the view gets no name, layout or background
	 * from EORInfo.
	 */
	public void vCreate(String name, String info, ViewGroup parent) {
		try {
			vCreate(name,new JSONObject(info),parent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void vCreate(String name,JSONObject info, ViewGroup parent) {
		// A null name is replaced by one that EORInfo.vCreateName builds from the canvas prefix
		// before the JSON is loaded under it.
		if ( name == null ) name = EORInfo.vCreateName("canvas");
		this.setPadding(0, 0, 0, 0);
		v_Info.vLoadJson(name,info,parent);
		v_Info.vSetLayout(this);
		this.setBackgroundColor(CDJson.JIntHex(info, "back_color"));
	}

	//------------------------------------------------------------------------------------
	public void vSetCanvasDrawListener(IRCanvasDrawDelegate action) { m_EventCanvasDraw = action; }

	//------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		// The data argument is always null from this view. The listener paints straight onto the
		// canvas passed in for this draw pass.
		if ( m_EventCanvasDraw != null )
			m_EventCanvasDraw.vOnCanvasDraw(this,canvas,null);
	}

	//------------------------------------------------------------------------------------
	public interface IRCanvasDrawDelegate {
		public abstract void vOnCanvasDraw(Object sender,Canvas canvas,Object data);
	}
	//------------------------------------------------------------------------------------
}
//****************************************************************************************
