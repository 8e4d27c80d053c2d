/*
 * A radio-style check built on CVCheck: touch-down fires the click callback and, when v_CheckAuto
 * is set, selects it. vSetRadio informs a parent CVGroup before updating its own checked state.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.json.JSONObject;

//EV
public class CVRadio extends CVCheck
{
    //LIFECYCLE
    public CVRadio(Context context)
    {
        super(context);
    }

    public CVRadio(String name, JSONObject jsStyle, ViewGroup parent)
    {
        super(parent.getContext());
        vCreate(name, jsStyle, parent);
    }

    @Override
    public void vCreate(String name, JSONObject jsStyle, ViewGroup parent) {
        super.vCreate(name, jsStyle, parent);
    }

    public void vSetRadio(boolean selected)
    {
        // When the state really changes, the parent group is told even on deselect, while
        // v_Checked still holds the old value.
        if (v_Checked==selected) return;
        ViewParent parent = getParent();
        if (parent instanceof CVGroup) {
            CVGroup grp = (CVGroup) parent;
            if (grp!=null) grp.vOnRadioCheck(this);
        }
        v_Checked = selected;
        if (v_EventChange != null) v_EventChange.onCallback("radio", this, null);
        setSelected(v_Checked);
    }

    //EVENT
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN){
            if (m_EventClick!=null) m_EventClick.onCallback("radio", this, null);
            if (v_CheckAuto) vSetRadio(true);
        }
        // Every touch event is consumed, so events never reach views below; only ACTION_DOWN does
        // anything.
        return true;
    }
}
