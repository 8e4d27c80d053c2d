/*
 * An EditText input field that meets the IRView contract: calls for name, position and size go to
 * its EORInfo record together with the view itself, while visibility and enablement map straight
 * onto the standard View flags.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.velravia.app.frame.delegate.IRView;

import org.json.JSONObject;

/**
 * 输入框
 */
public class CVInput extends EditText implements IRView {
    public String   m_Name;                         //控件名字
    /**
     * Holds the control's name and geometry; vGetName reads the name from here, not from m_Name.
     */
    public EORInfo v_Info = new EORInfo();       //控件扩展信息

    public CVInput(Context ctx) {
        super(ctx);
    }
    /**
     * The parent only supplies the Context; attaching the field to it is left to the caller, as
     * CVPanel.vCreateChild does through vAddChild.
     */
    public CVInput(String t_Node, JSONObject t_Config, ViewGroup t_Parent) {
        super(t_Parent.getContext());
        vLoadJson(t_Node, t_Config, t_Parent);
    }




    //////////////////////////////////////////////////////////////
    //以下是IRView实现
    //////////////////////////////////////////////////////////////

    @Override
    public String vGetName() { return v_Info.v_Name; }
    @Override
    public EORInfo vGetInfo() { return v_Info; }

    @Override
    public void vSetRect(float t_X, float t_Y, float t_Width, float t_Height) {
        v_Info.vSetRect(this, t_X, t_Y, t_Width, t_Height);
    }

    @Override
    public void vSetSize(float t_Width, float t_Height) {
        v_Info.vSetSize(this, t_Width, t_Height);
    }

    @Override
    public void vSetPos(float t_X, float t_Y) {
        v_Info.vSetPos(this, t_X, t_Y);
    }

    /**
     * Hiding uses INVISIBLE, so the field keeps its layout space.
     */
    @Override
    public void vSetVisible(boolean t_Flag) {
        if(t_Flag)
            this.setVisibility(VISIBLE);
        else
            this.setVisibility(INVISIBLE);
    }
    @Override
    public void vSetEnable(boolean t_Flag) {
        this.setEnabled(t_Flag);
    }

    /**
     * Only VISIBLE counts as shown, so GONE set elsewhere also reads as false.
     */
    @Override
    public boolean vGetVisible() {
        return this.getVisibility()==VISIBLE;
    }

    @Override
    public boolean vGetEnable() {
        return this.isEnabled();
    }

    public void vLoadJson(String t_Node, JSONObject t_Config, ViewGroup t_Parent) {

    }

    /////////////////////////////////////////////////////////////


}
