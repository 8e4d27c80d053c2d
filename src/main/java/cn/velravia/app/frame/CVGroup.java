/*
 * Keeps a list of its CVRadio children alongside the panel's own child list so that only one radio
 * stays on. Each add, remove and clear also updates v_ListRadio. vOnRadioCheck turns off every
 * radio except the one passed in.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONObject;

// ****************************************************************************************
public class CVGroup extends CVPanel {
	
	public EORInfo v_Info = new EORInfo();
	public ArrayList<CVRadio> v_ListRadio = new ArrayList<CVRadio>();
	
	//------------------------------------------------------------------------------------
	public CVGroup(String name, JSONObject info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}
	
	public CVGroup(Context context) {
		super(context);
	}
	
	//------------------------------------------------------------------------------------
	// 重构-添加 控件对象
	@Override
	public boolean vAddChild(String name,View child){
		// A child the base panel rejects is not tracked as a radio either.
		if ( !super.vAddChild(name, child) ) return false;
		
		if ( child instanceof CVRadio ) v_ListRadio.add((CVRadio)child);
		return true;
	}

	// 重构-删除 控件对象
	@Override
	public void vRemoveChild(View v) {
		super.vRemoveChild(v);
		if ( v instanceof CVRadio ) v_ListRadio.remove(v);
	}


	// 重构-移除 控件对象
	@Override
	public void vRemoveChild(String name) {
		// Removes the child from v_ListChilds and the view tree directly, without calling the base
		// method, then drops it from the radio list.
		View v = this.vGetChild(name);

		v_ListChilds.remove(name);
		removeView(v);
		
		if ( v instanceof CVRadio ) v_ListRadio.remove(v);
	}

	// 重构-清除 所有控件对象
	@Override
	public void vClearChild() {
		super.vClearChild();
		v_ListRadio.clear();
	}
	
	//------------------------------------------------------------------------------------
	public void vOnRadioCheck(CVCheck check) {
		for( CVRadio i : v_ListRadio ) {
			// Skips the caller by identity. For example, with three radios, checking the second
			// calls vSetRadio(false) on the first and third.
			if ( i == check ) continue;
			i.vSetRadio(false);
		}
	}
	
	//------------------------------------------------------------------------------------
	

}
// ****************************************************************************************
