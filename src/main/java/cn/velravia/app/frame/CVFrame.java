/*
 * Builds a scrollable screen from JSON. vCreate loads layout through EORInfo and places a CVPanel
 * built from the same JSON inside as the scroll child. It then attaches itself to an IRParent
 * parent, or else to CRAppInfo.gRootFrame. Child management is forwarded to that container.
 * Subclasses hook in through vOnCreate before layout, vOnLoad after creation, vOnLayoutFirst on
 * the first onLayout and vOnUnLoad during vCloseFrame. vCloseFrame clears the container and
 * detaches the frame from the view tree and from its IRParent.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.velravia.app.frame.delegate.CRMapList;
import cn.velravia.app.frame.delegate.IRParent;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;
import cn.velravia.app.inc.CDLog;

import org.json.JSONException;
import org.json.JSONObject;

//****************************************************************************************
public class CVFrame extends ScrollView implements IRView,IRParent {
	//----------------------------------------------------------------------------------------------
	protected EORInfo v_Info = new EORInfo();
	/**
	 * Created only when vCreate receives non-null JSON; every child-management method forwards to
	 * it.
	 */
	public CVPanel v_Container;
	public Object v_Tag;
	
	//=============================================================
	private boolean m_FirstLayout = false;
	/**
	 * Set by the first vCloseFrame, so later calls return at once and vOnUnLoad runs only once.
	 */
	private boolean m_IsRelease = false;
	
	//----------------------------------------------------------------------------------------------
	// Parent 接口
	@Override
	public View vGetParent() {
		return (View)this.getParent();
	}

	@Override
	public CRMapList vGetChilds() { return v_Container.v_ListChilds; }
	
	@Override
	public View vFindChild(String name) {
		return v_Container.vFindChild(name);
	}

	@Override
	public boolean vAddChild(String name, View child) {
		return v_Container.vAddChild(name, child);
	}

	@Override
	public void vRemoveChild(View v) { v_Container.vRemoveChild(v); }

	@Override
	public void vRemoveChild(String name) { v_Container.vRemoveChild(name); }

	@Override
	public void vClearChild() { v_Container.vClearChild(); }

	
	//----------------------------------------------------------------------------------------------
	// IRView 接口
	@Override
	public String vGetName() { return v_Info.v_Name; }

	@Override
	public EORInfo vGetInfo() { return v_Info; }

	@Override
	public void vSetRect(float x, float y, float w, float h) { v_Info.vSetRect(this,x,y,w,h); }

	@Override
	public void vSetSize(float w, float h) {
		v_Info.vSetSize(this,w,h);
	}

	@Override
	public void vSetPos(float x, float y) { v_Info.vSetPos(this, x, y); }

	@Override
	public void vSetVisible(boolean vis) { if ( vis ) setVisibility( View.VISIBLE); else setVisibility(View.INVISIBLE); }

	@Override
	public void vSetEnable(boolean val) { this.setEnabled(val); }

	@Override
	public boolean vGetVisible() { return (getVisibility()==View.VISIBLE)?true:false; }

	@Override
	public boolean vGetEnable() { return this.isEnabled(); }

	//-------------------------------------------------------------------
	// 成员函数
	public CVFrame(String name, String info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}
	
	public CVFrame(String name, JSONObject info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}

	public CVFrame(Context context) {
		super(context);
	}

	public CVFrame(ViewGroup parent,String path) {
		super(parent.getContext());
		vCreateFrame(parent,path);
	}

	/**
	 * Uses CRAppInfo.gActivity as context and builds nothing; the parent argument is not used.
	 */
	public CVFrame(ViewGroup parent) {
		super(CRAppInfo.gActivity);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Limits vOnLayoutFirst to the first layout pass. Later passes, even with changed bounds,
		// only lay out.
		if ( m_FirstLayout ) return;
		m_FirstLayout = true;
		vOnLayoutFirst();
	}

	/**
	 * The frame name comes from the name key of the loaded JSON. vOnLoad is called here because
	 * the JSONObject overload of vCreate does not call it.
	 */
	public void vCreateFrame(ViewGroup parent,String name) {
		JSONObject info = CDJson.JsonFromUIFile(name);
		vCreate(CDJson.JString(info, "name"), info, parent);
		vOnLoad();
	}
	
	public void vCreate(String name, String info, ViewGroup parent) {
		try {
			vCreate(name,new JSONObject(info),parent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// vOnLoad runs even when parsing failed, in which case the frame has no container.
		vOnLoad();
	}

	@SuppressWarnings("deprecation")
	public void vCreate(String name, JSONObject info, ViewGroup parent) {
		if ( name == null ) name = EORInfo.vCreateName("frame");
		// Called before any padding, layout or JSON is applied, so overrides cannot rely on v_Info
		// or v_Container yet.
		vOnCreate();
		//-----------------------------------------------------
		this.setPadding(0, 0, 0, 0);
		v_Info.vLoadJson(name,info,parent);
		v_Info.vSetLayout(this);

		// With no JSON the frame gets no container and is not attached to any parent.
		if ( info == null ) {
			CDLog._td("Frame No Json Data");
			return;
		}

		// The container is built from the same JSON and pinned at 0,0 inside the scroll view.
		v_Container = new CVPanel(null, info, this);
		v_Container.vSetPos(0, 0);
		addView(v_Container);
		//--------------------------------------------------------
		IRParent parent2 = null;
		if ( parent != null ) {
			if ( parent instanceof IRParent ) {
				parent2 = (IRParent)parent;
				parent2.vAddChild(name, this);
			}
		}
		// A null parent, or a parent that is not an IRParent, does not receive the view; the frame
		// goes into the global root frame instead.
		if ( parent2 == null ) {
			CRAppInfo.gRootFrame.addView(this);
		}

	}
	
	public void vShow(boolean show){
		// Hiding uses GONE, so unlike vSetVisible the frame gives up its layout space.
		if ( show == true ) {
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}


	//----------------------------------------------------------------------------------------------
	public void vOnCreate(){
		
	}
	
	public void vOnLoad(){
		
	}

	public void vOnBeShow(Object data){
		
	}
	
	public void vOnBeHide(Object data){
		
	}
	
	public void vOnUnLoad(){
		
	}

	public void vOnLayoutFirst(){
		
	}

	//----------------------------------------------------------------------------------------------
	public void vCloseFrame(){
		if ( m_IsRelease ) return;
		m_IsRelease = true;
		
		vOnUnLoad();
		if ( v_Container != null ) {
			v_Container.vClearChild();
			removeView(v_Container);
		}
		
		// Without a view parent the method returns here, so no IRParent name list is updated.
		final ViewGroup parent = (ViewGroup)this.getParent(); //得到parent
		if ( parent == null ) return;
		parent.removeView(this); //移除自己
		
		IRParent parent2;
		if ( parent instanceof IRParent ) {
			parent2 = (IRParent)parent;
			if ( parent2 != null ) parent2.vRemoveChild(v_Info.v_Name);
		}
		System.gc();
	}
	
	//----------------------------------------------------------------------------------------------

}
//****************************************************************************************
