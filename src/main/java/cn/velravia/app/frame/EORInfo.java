/*
 * Holds one view's geometry for a frame layout: logical position, size and optional edge anchoring
 * read from JSON, and the resulting pixel rectangle in v_Rect. vLoadJson fills the logical fields,
 * then rGetRect multiplies them by CRAppInfo.GLogicScale and resolves anchors against the parent's
 * layout size or the screen, and rCheckRect stores the result. The setters change v_Rect and push
 * it onto a view as FrameLayout.LayoutParams whose left and top margins carry the position, so
 * v_Rect and the view stay in step while changes go through these methods. Methods without
 * "Screen" in their name take logical units and scale them; the Screen ones take pixels as given.
 */
package cn.velravia.app.frame;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.velravia.app.frame.delegate.IRParent;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import org.json.JSONObject;

/**
 * 拓展布局参数信息
 */
public class EORInfo {
    /**
     * 控件创建序列号
     */
    protected static int gNullNameID = 0;
    //opposite
    public View m_View;
    /**
     * Becomes true only when JSON has an "anchor" key whose array parses; until then the m_Margin
     * flags and margins below are ignored by rGetRect.
     */
    public boolean v_IsAnchor = false;
    /**
     * Each flag is set from the matching nonzero entry of the JSON "anchor" array; a load without
     * "anchor" leaves them at their previous values.
     */
    private boolean m_MarginLeft = false;
    private boolean m_MarginTop = false;
    private boolean m_MarginRight = false;
    private boolean m_MarginBottom = false;
    //load
    public float v_Left = 0;
    /**
     * Together with v_Left, v_Right and v_Bottom these are edge margins in logical units from the
     * JSON "margin" array, read only when "anchor" is present and scaled inside rGetRect.
     */
    public float v_Top = 0;
    public float v_Right = 0;
    public float v_Bottom = 0;
    /**
     * Logical position and size as read from JSON "x", "y", "w", "h"; v_Rect holds the scaled
     * pixel values derived from them.
     */
    public float v_PosX = 0;
    public float v_PosY = 0;
    public float v_Width = 0;
    public float v_Height = 0;
    //normal
    public String v_Name = "";
    public Object v_Tag = null;
    /**
     * Pixel rectangle that every setter updates before applying it to the view; rCheckRect
     * replaces the object rather than mutating it.
     */
    public RectF v_Rect = new RectF();
    public int v_Flag = 0;
    public int v_Layer = 0;
    //格式化ID
    public static final String CVT_CANVAS = "canvas";//画布
    public static final String CVT_CAMERA = "camera";//摄像头
    public static final String CVT_CAMERA1 = "camera1";//摄像头
    public static final String CVT_CAMERA2 = "camera2";//摄像头
    public static final String CVT_FRAME = "frame";//容器
    public static final String CVT_IMAGE = "image";//图片
    public static final String CVT_TIMAGE = "timage";//图片动画
    public static final String CVT_BUTTON = "button";//按钮
    public static final String CVT_LABEL = "label";//标签
    public static final String CVT_INPUT = "input";//输入
    public static final String CVT_LIST = "list";//列表
    public static final String CVT_LISTH = "listh";//横向列表
    public static final String CVT_LISTV = "listv";//竖向列表
    public static final String CVT_GROUP = "group";//选择组
    public static final String CVT_RADIO = "radio";//单选框
    public static final String CVT_CHECK = "check";//复选框
    public static final String CVT_SELECT = "select";//选择框
    public static final String CVT_SLIDER = "slide";//滑块栏
    public static final String CVT_PLAYER = "player";//影片
    public static final String CVT_SURFACE = "surface";//影片
    public static final String CVT_PANEL = "panel";//面板
    public static final String CVT_ALERT = "alert";//弹出框
    public static final String CVT_PROGRESS = "progress";//进度条
    public static final String CVT_SEEKBAR = "seekbar";//拖动条
    public static final String CVT_PLISTH = "plisth";//横向分页列表
    public static final String CVT_PLISTV = "plistv";//纵向分页列表
    //ANCHOR
    public static final int EO_LEFT = 1;
    /**
     * Horizontal flags use the low bits and vertical flags start at 256, so one of each can be
     * OR'd into a single vAlign value, e.g. EO_RIGHT | EO_BOTTOM = 1028.
     */
    public static final int EO_CENTER = 2;
    public static final int EO_RIGHT = 4;
    public static final int EO_TOP = 256;
    public static final int EO_MIDDLE = 512;
    public static final int EO_BOTTOM = 1024;
    /**
     * 获得数据名字
     *
     * @param vName 源名字
     * @return 序列名字
     */
    public static String vCreateName(String vName) {
        // The shared counter is raised before formatting, so with a fresh counter
        // vCreateName("label") returns "__label_1_" and the next call "__label_2_".
        gNullNameID++;
        return ("__" + vName + "_" + String.valueOf(gNullNameID) + "_");
    }

    /**
     * Allocates a new anti-aliased Paint on each call, with the text size in pixels as passed.
     */
    public static Paint vCreatePaintText(int vColor, float vSize, Paint.Align vAlign) {
        Paint vPaint = new Paint();
        vPaint.setColor(vColor);
        vPaint.setTextSize(vSize);
        vPaint.setTextAlign(vAlign);
        vPaint.setAntiAlias(true);
        return vPaint;
    }
    /**
     * 空构造器
     */
    public EORInfo() {
    }

    /**
     * JSON加载构造器
     *
     * @param vName 控件名字
     * @param jSon  json数据
     */
    public EORInfo(String vName, JSONObject jSon, ViewGroup vParent) {
        // All work is delegated to vLoadJson, so a null jSon leaves only the name set and v_Rect
        // as an empty rectangle.
        vLoadJson(vName, jSon, vParent);
    }

    /**
     * 加载JSON数据
     *
     * @param vName 控件名字
     * @param jSon  json数据
     */
    public void vLoadJson(String vName, JSONObject jSon, ViewGroup vParent) {
        // Order matters: the logical values and anchor settings must be in place before rGetRect
        // runs at the end, because it reads them to place the rectangle.
        v_Name = vName;
        //默认没有锚点
        v_IsAnchor = false;
        // With no data the method returns before rGetRect, so v_Rect keeps whatever it already
        // held.
        if (jSon == null) {
            return;
        }
        //基本信息
        v_PosX = (float) CDJson.JInt(jSon, "x");
        // Like x, these come through CDJson.JInt as integers and are widened to float, so JSON
        // cannot give fractional logical values here.
        v_PosY = (float) CDJson.JInt(jSon, "y");
        v_Width = (float) CDJson.JInt(jSon, "w");
        v_Height = (float) CDJson.JInt(jSon, "h");
        v_Layer = CDJson.JInt(jSon, "layer");
        //锚点
        if (jSon.has("anchor")) {
            // Entries are read as left, top, right, bottom; any nonzero entry pins that edge.
            Rect vAnchor = CDJson.JInt4(jSon, "anchor");
            if (vAnchor != null) {
                m_MarginLeft = (vAnchor.left != 0);
                m_MarginTop = (vAnchor.top != 0);
                m_MarginRight = (vAnchor.right != 0);
                m_MarginBottom = (vAnchor.bottom != 0);
                v_IsAnchor = true;
            }
            //补充边距
            vAnchor = CDJson.JInt4(jSon, "margin");
            // The margin array is read whenever the "anchor" key exists, even if the anchor array
            // itself did not parse.
            if (vAnchor != null) {
                v_Left = vAnchor.left;
                v_Top = vAnchor.top;
                v_Right = vAnchor.right;
                v_Bottom = vAnchor.bottom;
            }
        }
        //边框
        rGetRect(vParent, v_PosX, v_PosY, v_Width, v_Height);
    }

    public static FrameLayout.LayoutParams vSetLayoutView(View vCtrl,float vX,float vY,float vWidth,float vHeight){
        if (vCtrl == null) {
            return null;
        }
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel, e.g.
        // 10.4 gives 10 and 10.5 gives 11. Only left and top margins are set, so the position
        // inside the FrameLayout comes from them alone.
        FrameLayout.LayoutParams vLayout = new FrameLayout.LayoutParams((int) (vWidth + 0.5f), (int) (vHeight + 0.5f));
        vLayout.setMargins((int) (vX + 0.5f), (int) (vY + 0.5f), 0, 0);
        vCtrl.setLayoutParams(vLayout);
        return vLayout;
    }


    public static FrameLayout.LayoutParams vSetRInfoView(View vCtrl, EORInfo vInfo) {
        // Applies another info's rectangle to a view without changing any EORInfo's v_Rect.
        return vSetLayoutView(vCtrl,vInfo.v_Rect.left,vInfo.v_Rect.top,vInfo.v_Rect.width(),vInfo.v_Rect.height());
    }
    public RectF vGetLayout(View vCtrl){
        // The cast needs the view's current params to be FrameLayout.LayoutParams; the result is
        // in the whole pixels stored there, not the float v_Rect.
        FrameLayout.LayoutParams vLayout = (FrameLayout.LayoutParams) vCtrl.getLayoutParams();
        return new RectF(vLayout.leftMargin,vLayout.topMargin,vLayout.leftMargin + vLayout.width,vLayout.topMargin + vLayout.height);
    }

    /**
     * Same layout as vSetLayoutView, but also stores the unrounded values in v_Rect; with a null
     * vCtrl nothing is stored.
     */
    public final FrameLayout.LayoutParams vSetLayout(View vCtrl, float vX, float vY, float vWidth, float vHeight) {
        if (vCtrl == null) {
            return null;
        }
        FrameLayout.LayoutParams vLayout = new FrameLayout.LayoutParams((int) (vWidth + .5f), (int) (vHeight + .5f));
        vLayout.setMargins((int) (vX + 0.5f), (int) (vY + 0.5f), 0, 0);
        vCtrl.setLayoutParams(vLayout);
        v_Rect.set(vX, vY, vX + vWidth, vY + vHeight);
        return vLayout;
    }

    /**
     * 设置控件
     *
     * @param vCtrl 控件对象
     */
    public final FrameLayout.LayoutParams vSetLayout(View vCtrl) {
        // Re-applies v_Rect after it has been moved in place, as vAlignView does.
        return vSetLayout(vCtrl, v_Rect.left, v_Rect.top, v_Rect.width(), v_Rect.height());
    }
    /**
     * 设置控件
     *
     * @param vCtrl 控件对象
     * @param vInfo 控件参数
     */
    public final void vSetRInfo(View vCtrl, EORInfo vInfo) {
        // Copies the values, not the reference, so later changes to vInfo do not move this view.
        v_Rect.set(vInfo.v_Rect);
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置控件
     *
     * @param vCtrl   控件
     * @param vX      X坐标
     * @param vY      Y坐标
     * @param vWidth  宽度
     * @param vHeight 高度
     */
    public final void vSetScreenRect(View vCtrl, float vX, float vY, float vWidth, float vHeight) {
        // Pixel values are used as given, without GLogicScale.
        v_Rect.left = vX;
        v_Rect.top = vY;
        v_Rect.right = v_Rect.left + vWidth;
        v_Rect.bottom = v_Rect.top + vHeight;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置大小
     *
     * @param vCtrl   控件
     * @param vWidth  宽度
     * @param vHeight 高度
     */
    public final void vSetScreenSize(View vCtrl, float vWidth, float vHeight) {
        v_Rect.right = v_Rect.left + vWidth;
        v_Rect.bottom = v_Rect.top + vHeight;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置位置
     *
     * @param vCtrl 控件
     * @param vX    X坐标
     * @param vY    Y坐标
     */
    public final void vSetScreenPos(View vCtrl, float vX, float vY) {
        // Only left and top change while right and bottom stay, so the size shifts with the move:
        // left 10, right 110 moved to x 30 leaves width 80. vSetPos keeps the size instead.
        v_Rect.left = vX;
        v_Rect.top = vY;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置X坐标
     *
     * @param vCtrl 控件
     * @param vX    X坐标
     */
    public final void vSetScreenX(View vCtrl, float vX) {
        // The right edge stays put, so the width changes along with the position.
        v_Rect.left = vX;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置Y坐标
     *
     * @param vCtrl 控件
     * @param vY    Y坐标
     */
    public final void vSetScreenY(View vCtrl, float vY) {
        // The bottom edge stays put, so the height changes along with the top.
        v_Rect.top = vY;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置宽
     *
     * @param vCtrl   控件
     * @param vWidth  宽度
     */
    public final void vSetScreenWidth(View vCtrl, float vWidth) {
        // The new width is measured from the current left edge.
        v_Rect.right = v_Rect.left + vWidth;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }
    /**
     * 设置高
     *
     * @param vCtrl   控件
     * @param vHeight 高度
     */
    public final void vSetScreenHeight(View vCtrl, float vHeight) {
        v_Rect.bottom = v_Rect.top + vHeight;
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }

    /**
     * 设置控件
     *
     * @param vCtrl   控件
     * @param vX      X坐标
     * @param vY      Y坐标
     * @param vWidth  宽度
     * @param vHeight 高度
     */
    public final void vSetRect(View vCtrl, float vX, float vY, float vWidth, float vHeight) {
        // Logical units become pixels here; with GLogicScale 1.5, x 100 becomes 150.
        vX = vX * CRAppInfo.GLogicScale;
        vY = vY * CRAppInfo.GLogicScale;
        vWidth = vWidth * CRAppInfo.GLogicScale;
        vHeight = vHeight * CRAppInfo.GLogicScale;
        v_Rect.set(vX, vY, vX + vWidth, vY + vHeight);
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }

    /**
     * 设置控件
     *
     * @param vCtrl   控件
     * @param vX      X坐标
     * @param vY      Y坐标
     * @param vWidth  宽度
     * @param vHeight 高度
     * @param vMinW   最小宽度
     * @param vMinH   最小高度
     */
    public void vSetRectMin(View vCtrl, float vX, float vY, float vWidth, float vHeight, int vMinW, int vMinH) {
        vX = vX * CRAppInfo.GLogicScale;
        vY = vY * CRAppInfo.GLogicScale;
        vWidth = vWidth * CRAppInfo.GLogicScale;
        vHeight = vHeight * CRAppInfo.GLogicScale;
        // Minimums are compared after scaling, so they are pixels: with GLogicScale 2, width 20
        // becomes 40 and a vMinW of 48 raises it to 48.
        if (vWidth < vMinW) {
            vWidth = vMinW;
        }
        if (vHeight < vMinH) {
            vHeight = vMinH;
        }
        v_Rect.set(vX, vY, vX + vWidth, vY + vHeight);
        vSetLayout(vCtrl,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }

    /**
     * 设置坐标
     *
     * @param vView 控件
     * @param vX    X坐标
     * @param vY    Y坐标
     */
    public final void vSetPos(View vView, float vX, float vY) {
        vX = vX * CRAppInfo.GLogicScale;
        vY = vY * CRAppInfo.GLogicScale;
        // Width and height are captured before set so the view keeps its size while its corner
        // moves.
        float vWidth = v_Rect.width();
        float vHeight = v_Rect.height();
        v_Rect.set(vX, vY, vX + vWidth, vY + vHeight);
        vSetLayout(vView,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }

    /**
     * 设置尺寸
     *
     * @param vView 控件
     * @param vW    宽度
     * @param vH    高度
     */
    public final void vSetSize(View vView, float vW, float vH) {
        vW = vW * CRAppInfo.GLogicScale;
        vH = vH * CRAppInfo.GLogicScale;
        // The top-left corner stays; only the size is replaced by the scaled values.
        float vX = v_Rect.left;
        float vY = v_Rect.top;
        v_Rect.set(vX, vY, vX + vW, vY + vH);
        vSetLayout(vView,v_Rect.left,v_Rect.top,v_Rect.width(),v_Rect.height());
    }

    /**
     * 得到宽度
     *
     * @return 逻辑宽度
     */
    public float vGetWidth() {
        // Converts back to logical units: a 300-pixel width with GLogicScale 1.5 returns 200.
        return (v_Rect.width() / CRAppInfo.GLogicScale);
    }

    /**
     * 获得高度
     *
     * @return 逻辑高度
     */
    public float vGetHeight() {
        return (v_Rect.height() / CRAppInfo.GLogicScale);
    }

    private void rCheckRect(ViewGroup vParent, float vX, float vY, float vWidth, float vHeight, float vPW, float vPH) {
        // A zero or negative size means fill: it becomes the full parent width or height, without
        // subtracting vX or vY.
        if (vWidth <= 0) {
            vWidth = vPW;
        }
        if (vHeight <= 0) {
            vHeight = vPH;
        }
        v_Rect = new RectF(vX, vY, vX + vWidth, vY + vHeight);
    }

    private void rGetRect(ViewGroup vParent, float vRX, float vRY, float vRW, float vRH) {
        // Parent size defaults to the screen; a GLogicScale of zero or below is treated as 1 so
        // scaled values are not collapsed.
        float vPW = CRAppInfo.GRectScreen.width();
        float vPH = CRAppInfo.GRectScreen.height();
        float vScale = CRAppInfo.GLogicScale;
        if (vScale <= 0) {
            vScale = 1;
        }
        //设定是否有父框架
        if (vParent != null) {
            // A parent's size comes from its layout params already in pixels, so it is not scaled
            // again while the margins below are.
            FrameLayout.LayoutParams vPLayout = (FrameLayout.LayoutParams) vParent.getLayoutParams();
            vPW = vPLayout.width;
            vPH = vPLayout.height;
        }
        //设定范围
        float vX1 = vRX * vScale;
        float vY1 = vRY * vScale;
        float vW1 = vRW * vScale;
        float vH1 = vRH * vScale;
        //设定边际
        float vL1 = v_Left * vScale;
        float vT1 = v_Top * vScale;
        float vR1 = v_Right * vScale;
        float vB1 = v_Bottom * vScale;
        // Without anchoring the scaled JSON rectangle is used as is, apart from the size fallback
        // in rCheckRect.
        if (!v_IsAnchor) {
            rCheckRect(vParent, vX1, vY1, vW1, vH1, vPW, vPH);
            return;
        }
        // These defaults keep the JSON position and size for any axis with no pinned edge, which
        // also covers centring.
        float vX2 = vX1 + vW1;
        float vY2 = vY1 + vH1;
        //设定坐标信息
        if (m_MarginTop) {
            //居顶
            vY1 = vT1;
            // Top and bottom pinned stretch from the top margin to the parent height minus the
            // bottom margin, ignoring h.
            if (m_MarginBottom) {
                //居顶底
                vY2 = vPH - vB1;
            } else {
                //居顶
                vY2 = vY1 + vH1;
            }
        } else {
            //居底或居中
            if (m_MarginBottom) {
                //居底
                vY2 = vPH - vB1;
                // Bottom only keeps h: parent height 800, scale 1, bottom margin 20 and h 100 give
                // vY2 780 and vY1 680.
                vY1 = vY2 - vH1;
            }
        }
        // Horizontal rules mirror the vertical ones with the left and right margins and the parent
        // width.
        if (m_MarginLeft) {
            //居左
            vX1 = vL1;
            // Both sides pinned: parent width 400 with margins 10 and 30 gives x 10 to 370, width
            // 360.
            if (m_MarginRight) {
                //居左右
                vX2 = vPW - vR1;
            } else {
                //居左
                vX2 = vX1 + vW1;
            }
        } else {
            //居右或居中
            if (m_MarginRight) {
                //居右
                vX2 = vPW - vR1;
                //居右
                vX1 = vX2 - vW1;
            }
        }
        // If stretching left zero or less, rCheckRect substitutes the full parent size.
        rCheckRect(vParent, vX1, vY1, vX2 - vX1, vY2 - vY1, vPW, vPH);
    }

    /**
     * 链接对象容器
     *
     * @param vView   被校准对象
     * @param vParent 对象容器
     * @param vAlign  校准方式
     * @param vTX     校准补充TX
     * @param vTY     校准补充TY
     */
    public void vAlignView(View vView, View vParent, int vAlign, float vTX, float vTY) {
        IRView vPParent = null;
        //逆探对象
        if (vParent == null) {
            // With no explicit parent the search starts at the view's direct parent.
            vParent = (View) vView.getParent();
        }
        // Climbs the view tree until an ancestor implementing IRParent is found; its info
        // rectangle becomes the reference.
        while (vParent != null) {
            if (vParent instanceof IRParent) {
                //找到解析控件
                vPParent = (IRView) vParent;
                break;
            }
            vParent = (View) vParent.getParent();
        }
        //得到父级信息(副本, 不改动父级)
        RectF vPRect;
        // With no such ancestor the screen rectangle is the reference.
        if (vPParent == null) {
            vPRect = new RectF(CRAppInfo.GRectScreen);
        } else {
            vPRect = new RectF(vPParent.vGetInfo().v_Rect);
        }
        //归零
        vPRect.offset(-vPRect.left, -vPRect.top);
        //组装
        if ((vAlign & EORInfo.EO_LEFT) == EORInfo.EO_LEFT) {
            // The reference copy was shifted to start at 0,0, so alignment is in the parent's own
            // coordinates, like the child's margins. Left is tested before right and center, so
            // the first set bit wins; with none set, x is unchanged.
            v_Rect.offsetTo(vPRect.left + vTX, v_Rect.top);
        } else if ((vAlign & EORInfo.EO_RIGHT) == EORInfo.EO_RIGHT) {
            // The right edge lands on the parent width plus vTX, so a negative vTX insets from the
            // right.
            v_Rect.offset(vPRect.right + vTX - v_Rect.right, 0);
        } else if ((vAlign & EORInfo.EO_CENTER) == EORInfo.EO_CENTER) {
            // Parent width 400, child width 100 and vTX 0 give centres 200 and 50, so the left
            // edge moves to 150.
            v_Rect.offset(vPRect.centerX() - v_Rect.centerX() + vTX, 0);
        }
        //组装
        if ((vAlign & EORInfo.EO_TOP) == EORInfo.EO_TOP) {
            // Vertical flags follow the same order, top then bottom then middle; with none set, y
            // is unchanged.
            v_Rect.offsetTo(v_Rect.left, vPRect.top + vTY);
        } else if ((vAlign & EORInfo.EO_BOTTOM) == EORInfo.EO_BOTTOM) {
            // The bottom edge lands on the parent height plus vTY, so a negative vTY lifts the
            // view.
            v_Rect.offset(0, vPRect.bottom + vTY - v_Rect.bottom);
        } else if ((vAlign & EORInfo.EO_MIDDLE) == EORInfo.EO_MIDDLE) {
            v_Rect.offset(0, vPRect.centerY() - v_Rect.centerY() + vTY);
        }
        // v_Rect was moved in place, so it must be pushed to the view before the change shows.
        vSetLayout(vView);
    }

    public final int vGetScreenLeft() {
        // Rounded the same way as vSetLayout, so for non-negative values these match the integer
        // margins and sizes given to the view.
        return (int) (v_Rect.left + 0.5f);
    }

    public final int vGetScreenTop() {
        return (int) (v_Rect.top + 0.5f);
    }

    public final int vGetScreenWidth() {
        return (int) (v_Rect.width() + 0.5f);
    }

    public final int vGetScreenHeight() {
        return (int) (v_Rect.height() + 0.5f);
    }

}
