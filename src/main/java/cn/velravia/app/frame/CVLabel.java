/*
 * A TextView label set up from JSON, given either as a string that is parsed first or as a
 * JSONObject. vCreate loads the base name and geometry into EORInfo and applies the layout. It
 * then reads text, background color, alignment, text size and color, ellipsis and line count. Text
 * sizes are multiplied by CRAppInfo.GLogicScale and applied in pixels, both from config and from
 * vSetTextSize. vUpdateLabelSize fills in a missing width or height by measuring the current text
 * with the view's paint.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本
 */
public class CVLabel extends TextView implements IRView {
    public EORInfo v_Info = new EORInfo();   	//控件扩展信息
    /**
     * Holds the already scaled pixel size; 0 means no size was ever set, so the TextView default
     * is still in use.
     */
    public float    v_TextSize = 0.0f;            //字体大小
    /**
     * Records the last color applied; the black default is only recorded and is not pushed to the
     * view until text_color or vSetTextColor sets one.
     */
    public int      v_TextColor = Color.BLACK;    //字体颜色

    public CVLabel(Context ctx) {
        super(ctx);
    }
    public CVLabel(String t_Node, String t_Json, ViewGroup t_Parent) {
        super(t_Parent.getContext());
        vCreate(t_Node, t_Json, t_Parent);
    }
    public CVLabel(String t_Node, JSONObject t_Config, ViewGroup t_Parent) {
        super(t_Parent.getContext());
        vCreate(t_Node, t_Config, t_Parent);
    }




    //////////////////////////////////////////////////////////////
    //以下是IRView实现
    //////////////////////////////////////////////////////////////

    @Override
    public String vGetName() {
        return v_Info.v_Name;
    }
    @Override
    public EORInfo vGetInfo() {
        return v_Info;
    }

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

    @Override
    public boolean vGetVisible() {
        return this.getVisibility()==VISIBLE;
    }

    @Override
    public boolean vGetEnable() {
        return this.isEnabled();
    }


    /**
     * A string that fails to parse is logged, and the label is left unconfigured.
     */
    public void vCreate(String t_Node, String t_Json, ViewGroup t_Parent) {
        JSONObject t_Config = null;
        try {
            t_Config = new JSONObject(t_Json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(t_Config==null)
            return;
        vCreate(t_Node, t_Config, t_Parent);
    }

    /**
     * v_Info.vLoadJson runs even for a null config, which is how CVPanel's quick creators build
     * labels; only after that does a null config return, skipping the layout and all styling.
     */
    public void vCreate(String t_Node, JSONObject t_Config, ViewGroup t_Parent) {
        //加载基础信息
        v_Info.vLoadJson(t_Node, t_Config, t_Parent);
        if(t_Config==null)
            return;
        v_Info.vSetLayout(this);

        String t_Text = CDJson.JString(t_Config, "text");
        int t_BackColor = CDJson.JIntHex(t_Config, "back_color");
        String t_AlignV = CDJson.JString(t_Config, "align_v");
        String t_AlignH = CDJson.JString(t_Config, "align_h");
        int t_Lines = CDJson.JInt(t_Config, "lines");

        // The horizontal and vertical flags are OR-ed into one gravity value.
        int t_Gravity = CDInc.String2AlignH(t_AlignH) | CDInc.String2AlignV(t_AlignV);

        // text_size and text_color apply only when present; back_color below is applied either
        // way.
        if(t_Config.has("text_size")) {
            v_TextSize = CDJson.JFloat(t_Config, "text_size");
            // For example, text_size 14 with a scale of 2.0 becomes 28 px.
            v_TextSize *= CRAppInfo.GLogicScale;
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, v_TextSize);
        }
        if(t_Config.has("text_color")) {
            v_TextColor = CDJson.JIntHex(t_Config, "text_color");
            this.setTextColor(v_TextColor);
        }
        String t_Ellipse = CDJson.JString(t_Config, "ellipse");
        // Only start, middle and end change ellipsizing; any other value keeps the TextView
        // default.
        switch(t_Ellipse) {
            case "start":
                this.setEllipsize(TextUtils.TruncateAt.START);
                break;
            case "middle":
                this.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;
            case "end":
                this.setEllipsize(TextUtils.TruncateAt.END);
                break;
            default:
                break;
        }
        this.setBackgroundColor(t_BackColor);
        this.setGravity(t_Gravity);
        if(t_Lines==0)
            this.setSingleLine(true);
        else
            this.setSingleLine(false);
        if(t_Lines>0)
            this.setLines(t_Lines);

        vSetText(t_Text);
    }

    /**
     * Applies the same scaling as the config path, e.g. 12 with a scale of 1.5 becomes 18 px.
     */
    public void vSetTextSize(float t_Size) {
        this.v_TextSize = t_Size * CRAppInfo.GLogicScale;
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, v_TextSize);
    }

    public void vSetTextColor(int v_TextColor) {
        this.v_TextColor = v_TextColor;
        this.setTextColor(this.v_TextColor);
    }

    public void vSetTextAlign(int t_Gravity) {
        this.setGravity(t_Gravity);
    }

    //根据字体重设标签尺寸
    public void vUpdateLabelSize() {
        // A width or height of zero or less in the stored rectangle is treated as unset and
        // derived from the text; an empty text leaves the size unchanged.
        RectF t_Rect = v_Info.v_Rect;
        String t_Text = (String) this.getText();
        if(t_Text.isEmpty())
            return;

        float t_W = t_Rect.width();
        float t_H = t_Rect.height();
        float t_OW = v_Info.v_Width;
        float t_OH = v_Info.v_Height;

        //控件宽度，加上1个英文空格
        Paint t_PN = this.getPaint();
        // Width is the measured text width truncated to int plus 4, e.g. 57.8 px becomes 61.
        if(t_W<=0) {
            int t_TextWidth = (int)t_PN.measureText(t_Text);
            t_W = t_TextWidth + 4;
        }
        //控件高度，加上1个像素
        if(t_H<=0) {
            // Height is the font's top-to-bottom span truncated to int plus 1, e.g. 26.4 px
            // becomes 27.
            Paint.FontMetrics t_FM = t_PN.getFontMetrics();
            t_H = (int)(t_FM.bottom-t_FM.top) + 1;
        }

        // Keeps the stored left and top, so only the size changes.
        v_Info.vSetLayout(this,t_Rect.left,t_Rect.top,t_W,t_H);
    }

    public void vSetText(String t_Text) { this.setText(t_Text); }


    /////////////////////////////////////////////////////////////


}
