/*
 * A FrameLayout container that builds a tree of controls from JSON and keeps a name index of its
 * children. vCreate loads the panel's own info and layout and applies background and visibility.
 * vCreatePanel then walks the "childs" array, and vCreateChild maps each entry's "t" string to a
 * control class. Each child built that way, or by the quick creators at the end, goes through
 * vAddChild, which records it in v_ListChilds under its node name and adds it to the Android view
 * tree; the remove and clear methods drop it from both. vFindChild searches nested panels
 * recursively, and vClosePanel tears the panel down at most once.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.velravia.app.frame.camera2.CVCamera2;
import cn.velravia.app.frame.delegate.CRMapList;
import cn.velravia.app.frame.delegate.IRParent;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.frame.list.CVList;
import cn.velravia.app.frame.list.CVListH;
import cn.velravia.app.frame.list.CVListV;
import cn.velravia.app.frame.list.CVPListH;
import cn.velravia.app.frame.list.CVPListV;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDFrameEventHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 板
 */
public class CVPanel extends FrameLayout implements IRParent, IRView 
{
    /**
     * Name and geometry of the panel itself; vClosePanel uses the name to unregister from its
     * parent.
     */
    public EORInfo v_Info = new EORInfo();   	//控件扩展信息
    /**
     * Opaque value for callers; vClosePanel sets it to null.
     */
    public Object 	v_Tag; 							//扩展标志
    /**
     * Maps node names to the direct children added through vAddChild, kept in step with the
     * FrameLayout's own child list.
     */
    public CRMapList v_ListChilds = new CRMapList();
    /**
     * Set at the start of vClosePanel so the teardown runs at most once.
     */
    private boolean m_IsRelease = false;


    public CVPanel(Context ctx) {
        super(ctx);
	}

    /**
     * Parses the JSON string and builds the panel and its children; the parent only supplies the
     * Context.
     */
    public CVPanel(String t_Node, String t_Json, ViewGroup t_Parent) {
        super(t_Parent.getContext());
        vCreate(t_Node, t_Json, t_Parent);
	}
    public CVPanel(String t_Node, JSONObject t_Config, ViewGroup t_Parent) {
        super(t_Parent.getContext());
        vCreate(t_Node, t_Config, t_Parent);
    }

    //////////////////////////////////////////////////////////////
    //以下是IRParent实现
    //////////////////////////////////////////////////////////////

    //获取父对象
    @Override
    public View vGetParent() {
        return (View) this.getParent();
    }
    //获取子列表
    @Override
    public CRMapList vGetChilds() {
        return v_ListChilds;
    }

    //查找所有子
    @Override
    public View vFindChild(String t_Node) {
        // Checks direct children by name first, then descends depth-first into children that are
        // IRParent. It returns the first nested match in the map's iteration order, or null if
        // nothing matches.
        View t_Child = null;
        if(v_ListChilds.containsKey(t_Node))
            return v_ListChilds.get(t_Node);

        for(Map.Entry<String,View> t_Item:v_ListChilds.entrySet()) {
            View t_Item2 = t_Item.getValue();
            if(!(t_Item2 instanceof IRParent))
                continue;

            IRParent t_Parent = (IRParent) t_Item2;
            t_Child = t_Parent.vFindChild(t_Node);
            if(t_Child!=null)
                break;
        }
        return t_Child;
    }

    //获取控件
    public View vGetChild(String t_Node) {
        // Direct children only; unlike vFindChild, it does not search nested panels.
        Object t_Child = v_ListChilds.get(t_Node);
        if(t_Child==null)
            return null;
        return (View) t_Child;
    }

    //添加控件
    @Override
    public boolean vAddChild(String t_Node, View t_Child) {
        // A name already in the map is rejected with a log line and false, and the new view is
        // then not attached. Android's addView also throws if the child already has a parent, so
        // each view must be unattached.
        View t_Child2 = v_ListChilds.get(t_Node);
        if(t_Child2!=null) {
            CDLog._td("View Exist: %s", t_Node);
            return false;
        }

        v_ListChilds.put(t_Node, t_Child);
        this.addView(t_Child);
        return true;
    }

    //删除控件
    @Override
    public void vRemoveChild(View t_Child) {
        // Matches by identity and removes only the first entry that points at this view; the view
        // is detached from the layout even when no entry matched.
        for(Map.Entry<String,View> t_Item:v_ListChilds.entrySet()) {
            View t_Item2 = t_Item.getValue();
            if(t_Item2==t_Child) {
                v_ListChilds.remove(t_Item.getKey());
                break;
            }
        }
        this.removeView(t_Child);
    }

    //删除控件
    @Override
    public void vRemoveChild(String t_Node) {
        // The view is looked up before its entry is removed, since afterwards the name would no
        // longer resolve.
        View t_Child = vGetChild(t_Node);
        v_ListChilds.remove(t_Node);
        this.removeView(t_Child);
    }

    //清除所有
    @Override
    public void vClearChild() {
        // Nested panels are cleared first so their own name maps are emptied too; then this
        // panel's views and map are dropped together. System.gc is only a request to the runtime.
        for(Map.Entry<String,View> t_Item:v_ListChilds.entrySet()) {
            View t_Item2 = t_Item.getValue();
            if(t_Item2 instanceof IRParent)
                ((IRParent)t_Item2).vClearChild();
        }

        this.removeAllViews();
        v_ListChilds.clear();
        System.gc();
    }

    //////////////////////////////////////////////////////////////


    /////////////////////////////////////////////////////////////
    //以下是CVPanel实现
    /////////////////////////////////////////////////////////////

    public void vCreate(String t_Node, JSONObject t_Config, ViewGroup t_Parent) {
        // A null name is replaced by one generated from "panel".
        if(t_Node==null)
            t_Node = EORInfo.vCreateName("panel");

        // Zero padding keeps child coordinates relative to the panel's own edge.
        this.setPadding(0,0,0,0);

        //加载基础信息
        v_Info.vLoadJson(t_Node, t_Config, t_Parent);
        // Layout is applied before the null check, so a panel built with a null config, as the
        // quick creators do, still gets its geometry but no background or children.
        v_Info.vSetLayout(this);

        if(t_Config==null)
            return;

        //设置背景颜色
        int t_BackColor = CDJson.JIntHex(t_Config, "back_color");
        // back_color is applied whether present or not. visible, if given, is passed straight to
        // setVisibility, so it must hold Android's constants 0 (VISIBLE), 4 (INVISIBLE) or 8
        // (GONE).
        this.setBackgroundColor(t_BackColor);
        //可视
        if(t_Config.has("visible"))
            this.setVisibility(CDJson.JInt(t_Config, "visible"));

        //创建子控件
        vCreatePanel(t_Config);
    }

    //创建
    public void vCreate(String t_Node, String t_Json, ViewGroup t_Parent) {
        // On a parse error nothing is applied, not even the base info, and the panel stays empty.
        try {
            JSONObject t_Config = new JSONObject(t_Json);
            vCreate(t_Node, t_Config, t_Parent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //  创建子窗口
    public void vCreatePanel(String t_FileName) {
        // Adds children from a UI file to a panel that already exists.
        JSONObject t_Config = CDJson.JsonFromUIFile(t_FileName);
        vCreatePanel(t_Config);
    }

    //  创建子窗口
    public void vCreatePanel(JSONObject t_Config) {
        // Each entry needs a "t" type string. org.json's getString throws when it is missing, and
        // because the catch is outside the loop, that stops all remaining entries.
        try {
            if(!t_Config.has("childs"))
                return;

            JSONArray t_Childs = t_Config.getJSONArray("childs");
            if(t_Childs!=null) {
                int t_Size = t_Childs.length();
                for(int i=0;i<t_Size;i++) {
                    JSONObject t_Child = t_Childs.getJSONObject(i);
                    String t_Type = t_Child.getString("t");

                    //节点名
                    String t_Node = CDJson.JString(t_Child, "name");
                    // An entry without a name gets one generated from its type.
                    if(t_Node.isEmpty())
                        t_Node = EORInfo.vCreateName(t_Type);
                    // Names already present are skipped, so calling this again with the same
                    // config adds only new children.
                    if(v_ListChilds.get(t_Node)!=null) continue;

                    // Passing this panel makes it the Context source; vCreateChild registers the
                    // result here in any case.
                    vCreateChild(t_Type, t_Node, t_Child, this);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //显示或隐藏（隐藏时不占位）
    public void vShow(boolean t_Flag) {
        // Hiding uses GONE, so unlike vSetVisible, the panel gives up its layout space.
        if(t_Flag)
            this.setVisibility(VISIBLE);
        else
            this.setVisibility(GONE);
    }

    //创建子控件
    public View vCreateChild(String t_Type, String t_Node, String t_Json, ViewGroup t_Parent) {
        // Null or empty names are generated from the type before parsing; unparsable JSON returns
        // null and adds nothing.
        if(t_Node==null || t_Node.isEmpty())
            t_Node = EORInfo.vCreateName(t_Type);

        JSONObject t_Config = null;
        try {
            t_Config = new JSONObject(t_Json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(t_Config==null)
            return null;
        return vCreateChild(t_Type, t_Node, t_Config, t_Parent);
    }

    //  创建子控件
    public View vCreateChild(String t_Type, String t_Node, JSONObject t_Config, ViewGroup t_Parent) {
        View t_View = null;
        // Each case builds one control class with the same node, config and parent; camera goes
        // through CVCamera's static factory instead of a constructor. An unknown type leaves the
        // view null, and nothing is added.
        switch(t_Type) {
            case "panel":
                t_View = new CVPanel(t_Node, t_Config, t_Parent);
                break;
            case "frame":
                t_View = new CVFrame(t_Node, t_Config, t_Parent);
                break;
            case "label":
                t_View = new CVLabel(t_Node, t_Config, t_Parent);
                break;
            case "button":
                t_View  = new CVButton(t_Node, t_Config, t_Parent);
                break;
            case "image":
                t_View = new CVImage(t_Node, t_Config, t_Parent);
                break;
            case "timage":
                t_View = new CVImageEdit(t_Node, t_Config, t_Parent);
                break;
            case "input":
                t_View = new CVInput(t_Node, t_Config, t_Parent);
                break;
            case "check":
                t_View = new CVCheck(t_Node, t_Config, t_Parent);
                break;
            case "group":
                t_View = new CVGroup(t_Node, t_Config, t_Parent);
                break;
            case "radio":
                t_View = new CVRadio(t_Node, t_Config, t_Parent);
                break;

            //列表控件
            case "list":
                t_View = new CVList(t_Node, t_Config, t_Parent);
                break;
            case "listh":   //水平列表
                t_View = new CVListH(t_Node, t_Config, t_Parent);
                break;
            case "listv":   //垂直列表
                t_View = new CVListV(t_Node, t_Config, t_Parent);
                break;
            case "plistv":  //page 垂直列表
                t_View = new CVPListV(t_Node, t_Config, t_Parent);
                break;
            case "plisth":  //page 水平列表
                t_View = new CVPListH(t_Node, t_Config, t_Parent);
                break;

            case "slide":
                t_View = new CVSlider(t_Node, t_Config, t_Parent);
                break;

            //摄像
            case "camera":
                t_View = CVCamera.vCreateCamera(t_Node, t_Config, t_Parent);
                break;
            case "camera1":
                t_View = new CVCamera1(t_Node, t_Config, t_Parent);
                break;
            case "camera2":
                t_View = new CVCamera2(t_Node, t_Config, t_Parent);
                break;

            //播放器
            case "player":
                t_View = new CVPlayer(t_Node, t_Config, t_Parent);
                break;

            //画布
            case "canvas":
                t_View = new CVCanvas(t_Node, t_Config, t_Parent);
                break;

            case "progress":
                t_View = new CVProgressEx(t_Node, t_Config, t_Parent);
                break;
            case "seekbar":
                t_View = new CVSeekBarEx(t_Node, t_Config, t_Parent);
                break;
            case "surface":
                t_View = new CVSurface(t_Node, t_Config, t_Parent);
                break;


            default:
                break;
        }

        // Registration always targets this panel, whatever t_Parent was. If the name is taken,
        // vAddChild refuses the view but it is still returned unattached; e.g. creating "title"
        // twice returns a second view that is not on screen.
        if(t_View!=null)
            vAddChild(t_Node, t_View);
        return t_View;
    }

    //关闭窗口
    public void vClosePanel() {
        try {
            // The flag is set before any teardown, so a second or nested call returns at once; it
            // stays set even if a later step throws.
            if(m_IsRelease)
                return;
            m_IsRelease = true;

            // Children are cleared first. Then the panel leaves its Android parent, and then that
            // parent's name map if the parent is IRParent, looked up by v_Info.v_Name.
            this.vClearChild();

            ViewGroup t_Parent = (ViewGroup) this.getParent();
            t_Parent.removeView(this);
            if(t_Parent instanceof IRParent) {
                IRParent t_ReParent = (IRParent)t_Parent;
                t_ReParent.vRemoveChild(v_Info.v_Name);
            }

            // Drops the caller's tag reference once the panel is gone.
            v_Tag = null;
            System.gc();
        }
        catch(Exception t_E) {
            t_E.printStackTrace();
        }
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

    /**
     * Hiding here uses INVISIBLE and keeps the layout space, whereas vShow(false) uses GONE.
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

    @Override
    public boolean vGetVisible() {
        return this.getVisibility()==VISIBLE;
    }

    @Override
    public boolean vGetEnable() {
        return this.isEnabled();
    }

    /////////////////////////////////////////////////////////////


    //区域：背景色
    public void vSetBackColor(int t_Color) {
        this.setBackgroundColor(t_Color);
    }



    //////////////////////////////////////////////
    ///以下是一些快速创建方法///////////////////////
    //////////////////////////////////////////////

    //创建布
    public CVPanel vCreatePanel(int t_X, int t_Y, int t_Width, int t_Height, int t_Color, ViewGroup t_Parent) {
        // Generates a node name and delegates to the named overload.
        String t_Node = EORInfo.vCreateName("image");
        return vCreatePanel(t_Node, t_X, t_Y, t_Width, t_Height, t_Color, t_Parent);
    }
    /**
     * The null config gives a bare panel, whose color and rectangle are set afterwards. It is
     * added to this panel, while t_Parent only supplies the Context.
     */
    public CVPanel vCreatePanel(String t_Node, int t_X, int t_Y, int t_Width, int t_Height, int t_Color, ViewGroup t_Parent) {
        //创建背景视图
        CVPanel t_ImgPanel = new CVPanel(t_Node, (JSONObject)null, t_Parent);
        t_ImgPanel.vSetBackColor(t_Color);
        t_ImgPanel.vSetRect(t_X, t_Y, t_Width, t_Height);
        vAddChild(t_Node, t_ImgPanel);
        return t_ImgPanel;
    }

    //创建背景图像
    public CVImage vCreateImage(String t_Image, int t_X, int t_Y, ViewGroup t_Parent) {
        String t_Node = EORInfo.vCreateName("image");
        return vCreateImage(t_Node, t_Image, t_X, t_Y, t_Parent);
    }
    public CVImage vCreateImage(String t_Node, String t_Image, int t_X, int t_Y, ViewGroup t_Parent) {
        //创建背景视图
        CVImage t_ImgPanel = new CVImage(t_Node, (JSONObject)null, t_Parent);
        // Only the position is set here, not the size. An empty or null image name sets just the
        // FIT_XY scale type without loading an image.
        t_ImgPanel.v_Info.vSetPos(t_ImgPanel,t_X,t_Y);

        //设置图像
        if(t_Image==null || t_Image.isEmpty())
            t_ImgPanel.vSetImageScale(ImageView.ScaleType.FIT_XY);
        else
            t_ImgPanel.vSetImage(t_Image, CDInc.IMAGE_ID, ImageView.ScaleType.FIT_XY);

        vAddChild(t_Node, t_ImgPanel);
        return t_ImgPanel;
    }

    //创建背景图像
    public CVImage vCreateImage(String t_Image, int t_X, int t_Y, int t_Width, int t_Height, ViewGroup t_Parent) {
        String t_Node = EORInfo.vCreateName("image");
        return vCreateImage(t_Node, t_Image, t_X, t_Y, t_Width, t_Height, t_Parent);
    }
    public CVImage vCreateImage(String t_Node, String t_Image, int t_X, int t_Y, int t_Width, int t_Height, ViewGroup t_Parent) {
        //创建背景视图
        CVImage t_ImgPanel = new CVImage(t_Node, (JSONObject)null, t_Parent);
        // Sets position and size through vSetRectMin instead of the position-only call used by the
        // overload above.
        t_ImgPanel.v_Info.vSetRectMin(t_ImgPanel,t_X,t_Y,t_Width,t_Height,1,1);

        //设置图像
        if(t_Image==null || t_Image.isEmpty())
            t_ImgPanel.vSetImageScale(ImageView.ScaleType.FIT_XY);
        else
            t_ImgPanel.vSetImage(t_Image, CDInc.IMAGE_ID, ImageView.ScaleType.FIT_XY);

        vAddChild(t_Node, t_ImgPanel);
        return t_ImgPanel;
    }

    //创建标签
    public CVLabel vCreateLabel(String t_Lable,int t_X,int t_Y,int t_Size,int t_Color,ViewGroup t_Parent) {
        String t_Node = EORInfo.vCreateName("label");
        return vCreateLabel(t_Node, t_Lable, t_X, t_Y, t_Size, t_Color, t_Parent);
    }
    /**
     * Width and height of 0 mark the size as unset so that vUpdateLabelSize measures it. Text size
     * and text must be set before that call, since an empty text makes it return without resizing
     * and the measurement uses the current paint. Text is aligned left and top.
     */
    public CVLabel vCreateLabel(String t_Node,String t_Lable,int t_X,int t_Y,int t_Size,int t_Color,ViewGroup t_Parent) {
        CVLabel t_Label = new CVLabel(t_Node, (JSONObject)null, t_Parent);
        t_Label.v_Info.vSetRect(t_Label, t_X, t_Y, 0, 0);
        t_Label.vSetTextSize(t_Size);
        t_Label.vSetTextColor(t_Color);
        t_Label.vSetText(t_Lable);
        t_Label.vSetTextAlign(Gravity.LEFT | Gravity.TOP);
        t_Label.vUpdateLabelSize();
        vAddChild(t_Node, t_Label);
        return t_Label;
    }

    //创建标签
    public CVLabel vCreateLabel(String t_Lable,int t_X,int t_Y,int t_Width,int t_Height,int t_Size,int t_Color,ViewGroup t_Parent) {
        String t_Node = EORInfo.vCreateName("label");
        return vCreateLabel(t_Node, t_Lable, t_X, t_Y, t_Width, t_Height, t_Size, t_Color, t_Parent);
    }
    /**
     * Fixed size with centered text; no measuring is done.
     */
    public CVLabel vCreateLabel(String t_Node, String t_Lable,int t_X,int t_Y,int t_Width,int t_Height,int t_Size,int t_Color,ViewGroup t_Parent) {
        CVLabel t_Label = new CVLabel(t_Node, (JSONObject)null, t_Parent);
        t_Label.v_Info.vSetRect(t_Label, t_X, t_Y, t_Width, t_Height);
        t_Label.vSetTextSize(t_Size);
        t_Label.vSetTextColor(t_Color);
        t_Label.vSetText(t_Lable);
        t_Label.vSetTextAlign(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        vAddChild(t_Node, t_Label);
        return t_Label;
    }
    //创建标签
    public CVLabel vCreateLabel(String t_Node, String t_Lable,int t_X,int t_Y,int t_Width,int t_Height,int t_Size,int t_Color,int t_Align,ViewGroup t_Parent) {
        CVLabel t_Label = new CVLabel(t_Node, (JSONObject)null, t_Parent);
        t_Label.v_Info.vSetRect(t_Label, t_X, t_Y, t_Width, t_Height);
        t_Label.vSetTextSize(t_Size);
        t_Label.vSetTextColor(t_Color);
        t_Label.vSetText(t_Lable);
        t_Label.vSetTextAlign(t_Align);
        vAddChild(t_Node, t_Label);
        return t_Label;
    }

    //////////////////////////////////////////////
    //创建按钮
    public CVButton vCreateButton(String t_Normal,String t_Press,String t_Disable,
                                  int t_X,int t_Y,int t_Width,int t_Height,
                                  ViewGroup t_Parent,IDFrameEventHandler t_Event,Object t_Tag) {
        // Generates a node name and delegates to the named overload.
        String t_Node = EORInfo.vCreateName("button");
        return vCreateButton(t_Node, t_Normal, t_Press, t_Disable, t_X, t_Y, t_Width, t_Height, t_Parent, t_Event, t_Tag);
    }
    public CVButton vCreateButton(String t_Node, String t_Normal,String t_Press,String t_Disable,
                                  int t_X,int t_Y,int t_Width,int t_Height,
                                  ViewGroup t_Parent,IDFrameEventHandler t_Event,Object t_Tag) {
        // The button gets its rectangle, click handler, tag and three image names before it is
        // added under t_Node.
        CVButton t_Button  = new CVButton(t_Node, (JSONObject)null, t_Parent);
        t_Button.vSetRect(t_X, t_Y, t_Width, t_Height);
        t_Button.vSetClickListener(t_Event);
        t_Button.v_Tag = t_Tag;
        t_Button.vSetImage(t_Normal,t_Press,t_Disable);
        vAddChild(t_Node, t_Button);
        return t_Button;
    }

    ///////////////////////////////////////////////////////////////////////
}
