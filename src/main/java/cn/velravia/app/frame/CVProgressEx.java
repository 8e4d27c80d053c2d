/*
 * Draws a horizontal or vertical progress bar whose look comes from a JSON style. vCreate loads
 * the layout, reads colors, optional images, border and rounding from the style, then computes a
 * bound rect and a track strip centred inside it, with the fill set to zero length. vSetRange and
 * vSetValue turn the value into a fraction in m_UpdateValue. rUpdateValue stretches the fill rect
 * and the matching slice of the progress image from the left edge or the bottom edge. onDraw
 * paints background, track, fill and border in that order.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;

import org.json.JSONException;
import org.json.JSONObject;

//EV
public class CVProgressEx extends View implements IRView
{
    /**
     * Values of the style key "dir"; any value other than TRACK_HORIZONTAL takes the vertical
     * branch.
     */
    public static final int TRACK_HORIZONTAL = 0;
    public static final int TRACK_VERTICAL = 1;
    public static final float PROGRESS_TRACK_HEIGHT_MIN = 4.0f; //进度条进度最低高
    /**
     * Inset on every side of the view rect when the bound rect is built.
     */
    public static final float PROGRESS_MARGIN_SIZE = 4.0f; //进度条边框宽
    //TYPE
    //通用
    public EORInfo v_Info = new EORInfo();
    protected int m_BackColor = 0;
    protected int m_TrackOrientation = 0;//0=水平/1=垂直
    //进度
    protected Bitmap m_ImageProgress = null;
    /**
     * Source rect covering the whole progress image; it stays empty when no image is given.
     */
    protected Rect m_RectProgress = new Rect();
    protected int m_ColorProgressMin = 0xff0066ff;
    protected int m_ColorProgressMax = 0xffffffff;
    protected Paint m_PaintProgressMin = null;
    protected Paint m_PaintProgressMax = null;
    //边框
    protected Bitmap m_ImageBorder = null;
    protected Rect m_RectBorder = new Rect();
    protected int m_ColorBorder = 0xffcccccc;
    protected Paint m_PaintBorder = null;
    //internal
    protected RectF m_RectProgressMinDraw = new RectF();//进度条进度渲染矩形范围
    /**
     * Slice of the progress image that matches the fill, measured in image pixels.
     */
    protected Rect m_RectProgressDraw = new Rect();//进度条进度渲染图片矩形范围
    protected float m_MarginSize = PROGRESS_MARGIN_SIZE;//周边边框
    protected RectF m_RectBound = new RectF();
    protected RectF m_RectTrack = new RectF();
    /**
     * Thickness of the track across its direction; zero or less means it is derived in
     * rSetTrackHeight.
     */
    protected float m_TrackHeight = 0;
    protected float m_BorderWidth = 2.0f;
    /**
     * A negative value means the radius is derived from the track thickness.
     */
    protected float m_RoundSize = -1.0f;
    //范围
    protected float m_Min = 0.0f;
    protected float m_Max = 1.0f;
    //值
    protected float m_Value = 0.0f;
    /**
     * Fraction of the range reached, from 0 to 1, that drives both fill rects.
     */
    protected float m_UpdateValue = 0.0f;

    //LIFECYCLE
    public CVProgressEx(Context context)
    {
        super(context);
    }
    public CVProgressEx(String name, JSONObject jsStyle, ViewGroup parent)
    {
        super(parent.getContext());
        vCreate(name, jsStyle, parent);
    }

    //IRView
    @Override
    public String vGetName() {
        return v_Info.v_Name;
    }
    @Override
    public EORInfo vGetInfo() {
        return v_Info;
    }
    @Override
    public void vSetRect(float posX, float posY, float width, float height) {
        v_Info.vSetRect(this, posX, posY, width, height);
    }
    @Override
    public void vSetSize(float width, float height) {
        v_Info.vSetSize(this, width, height);
    }
    @Override
    public void vSetPos(float posX, float posY) {
        v_Info.vSetPos(this, posX, posY);
    }
    @Override
    public void vSetVisible(boolean visible) {
        if (visible) setVisibility(View.VISIBLE);
        else setVisibility(View.INVISIBLE);
    }
    @Override
    public void vSetEnable(boolean enable) {
        setEnabled(enable);
    }
    @Override
    public boolean vGetVisible() {
        return getVisibility()==View.VISIBLE;
    }
    @Override
    public boolean vGetEnable() {
        return isEnabled();
    }

    //ATTR
    public final float vGetMin()
    {
        return m_Min;
    }
    public final float vGetMax()
    {
        return m_Max;
    }
    public final float vGetValue()
    {
        return m_Value;
    }

    //ACTION
    public void vCreate(String name, String jsStyle, ViewGroup parent)
    {
        // A parse failure is only printed, and the view stays uncreated.
        try {
            vCreate(name, new JSONObject(jsStyle), parent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void vCreate(String name, JSONObject jsStyle, ViewGroup parent)
    {
        setPadding(0, 0, 0, 0);
        v_Info.vLoadJson(name, jsStyle, parent);
        // The style must be read before the bound is built, and the bound before the track,
        // because rSetTrackHeight uses the orientation, image, thickness and rounding from the
        // style and the size of m_RectBound.
        v_Info.vSetLayout(this);
        rGetJsonStyle(jsStyle);
        rSetBoundSize();
        rSetTrackHeight();
    }
    protected void rGetJsonStyle(JSONObject jsStyle)
    {
        m_BackColor = CDJson.JIntHex(jsStyle, "back_color");
        m_TrackOrientation = CDJson.JInt(jsStyle, "dir");
        //资源
        String pathImage = CDJson.JString(jsStyle, "image_border");
        // An empty path means no image. The source rect covers the full bitmap, so the image is
        // scaled onto the track.
        if (!pathImage.isEmpty()) {
            m_ImageBorder = CRImageAssets.GHandle().vCreateBitmap(pathImage, CDInc.IMAGE_ID, null);
            m_RectBorder = new Rect(0, 0, m_ImageBorder.getWidth(), m_ImageBorder.getHeight());
        }
        pathImage = CDJson.JString(jsStyle, "image_progress");
        if (!pathImage.isEmpty()) {
            m_ImageProgress = CRImageAssets.GHandle().vCreateBitmap(pathImage, CDInc.IMAGE_ID, null);
            m_RectProgress = new Rect(0, 0, m_ImageProgress.getWidth(), m_ImageProgress.getHeight());
        }
        //getcolor
        if (jsStyle.has("color_border"))
            m_ColorBorder = CDJson.JIntHex(jsStyle, "color_border");
        if (jsStyle.has("color_min"))
            m_ColorProgressMin = CDJson.JIntHex(jsStyle, "color_min");
        if (jsStyle.has("color_max"))
            m_ColorProgressMax = CDJson.JIntHex(jsStyle, "color_max");
        if (jsStyle.has("border_width"))
            m_BorderWidth = CDJson.JFloat(jsStyle, "border_width");
        if (jsStyle.has("round_size"))
            m_RoundSize = CDJson.JFloat(jsStyle, "round_size");
        // Read without a has() check and scaled by GLogicScale; a zero result stays zero and
        // triggers the automatic thickness later.
        m_TrackHeight = CDJson.JFloat(jsStyle, "track_height");
        m_TrackHeight *= CRAppInfo.GLogicScale;
        //paint
        m_PaintBorder = new Paint();
        m_PaintBorder.setStyle(Paint.Style.STROKE);
        m_PaintBorder.setStrokeWidth(m_BorderWidth);
        m_PaintBorder.setColor(m_ColorBorder);
        m_PaintProgressMin = new Paint();
        m_PaintProgressMin.setStyle(Paint.Style.FILL);
        m_PaintProgressMin.setColor(m_ColorProgressMin);
        m_PaintProgressMax = new Paint();
        m_PaintProgressMax.setStyle(Paint.Style.FILL);
        m_PaintProgressMax.setColor(m_ColorProgressMax);
    }
    protected void rSetBoundSize()
    {
        // Moves the view rect to the origin because drawing uses view-local coordinates, then
        // insets it by the margin; a 200x40 rect gives (4,4)-(196,36).
        m_RectBound.set(v_Info.v_Rect);
        m_RectBound.offsetTo(0,0);
        m_RectBound.inset(m_MarginSize, m_MarginSize);
    }
    protected void rSetTrackHeight()
    {
        if (m_TrackOrientation==TRACK_HORIZONTAL) {
            // Example: bound height 32 and track_height 12 give db = 10, so the track runs from y
            // 14 to 26 with a radius of 12/4 = 3. With no value and no image the track fills the
            // whole bound height.
            if (m_TrackHeight <= 0) {//计算参考高度
                if (m_ImageProgress != null) {//按图片
                    m_TrackHeight = m_ImageProgress.getHeight();
                    m_TrackHeight *= CRAppInfo.GLogicScale;
                } else {
                    m_TrackHeight = m_RectBound.height();
                }
            }
            // The thickness never goes below 4. A track thicker than the bound makes db negative,
            // so no inset is applied and the track equals the bound.
            if (m_TrackHeight < PROGRESS_TRACK_HEIGHT_MIN) {
                m_TrackHeight = PROGRESS_TRACK_HEIGHT_MIN;
            }
            m_RectTrack = new RectF(m_RectBound);
            float db = (m_RectBound.height() - m_TrackHeight) / 2.0f;
            if (db > 0) {
                m_RectTrack.inset(0, db);
            }
            // The cast truncates the height before the division, so a height of 10.6 gives a
            // radius of 10/4 = 2.5.
            if (m_RoundSize<0) m_RoundSize = (int)m_RectTrack.height()/4.0f;
            m_RectProgressDraw = new Rect(m_RectProgress);
            // The horizontal fill starts with zero width at the left edge.
            m_RectProgressDraw.right = m_RectProgressDraw.left;
            m_RectProgressMinDraw = new RectF(m_RectTrack);
            m_RectProgressMinDraw.right = m_RectProgressMinDraw.left;
        }else{
            if (m_TrackHeight <= 0) {//计算参考高度
                if (m_ImageProgress != null) {//按图片
                    m_TrackHeight = m_ImageProgress.getWidth();
                    m_TrackHeight *= CRAppInfo.GLogicScale;
                } else {
                    m_TrackHeight = m_RectBound.width();
                }
            }
            if (m_TrackHeight < PROGRESS_TRACK_HEIGHT_MIN) {
                m_TrackHeight = PROGRESS_TRACK_HEIGHT_MIN;
            }
            m_RectTrack = new RectF(m_RectBound);
            float db = (m_RectBound.width() - m_TrackHeight) / 2.0f;
            if (db > 0) {
                m_RectTrack.inset(db, 0);
            }
            if (m_RoundSize<0) m_RoundSize = (int)m_RectTrack.width()/4.0f;
            m_RectProgressDraw = new Rect(m_RectProgress);
            // The vertical fill starts with zero height at the bottom edge and grows upward.
            m_RectProgressDraw.top = m_RectProgressDraw.bottom;
            m_RectProgressMinDraw = new RectF(m_RectTrack);
            m_RectProgressMinDraw.top = m_RectProgressMinDraw.bottom;
        }
    }
    //设置范围
    public void vSetRange(float min,float max)
    {
        // Reversed bounds are swapped. Equal bounds become min to min+1, so (10,10) gives 10 to 11
        // and the division in vSetValue never divides by zero.
        if (max>min) {
            m_Min = min;
            m_Max = max;
        }else if (max<min){
            m_Min = max;
            m_Max = min;
        }else {
            m_Min = min;
            m_Max = min+1.0f;
        }
        // The value is reset to the minimum, and the fill with it.
        m_Value = m_Min;
        m_UpdateValue = 0.0f;
        rUpdateValue();
        invalidate();
    }
    //设置当前值
    public void vSetValue(float value)
    {
        // The value is clamped into range, and an unchanged value skips the redraw. With range 0
        // to 200, a value of 50 gives a fraction of 0.25.
        if (value<m_Min) value = m_Min;
        if (value>m_Max) value = m_Max;
        if (m_Value==value) return;
        m_Value = value;
        m_UpdateValue = (m_Value-m_Min)/(m_Max-m_Min);
        rUpdateValue();
        invalidate();
    }
    //更新当前值
    protected void rUpdateValue()
    {

        if (m_TrackOrientation==TRACK_HORIZONTAL) {
            float wtotal = m_RectBound.width();
            float wcur = m_UpdateValue;
            // Example: track left 4, width 192 and fraction 0.25 give a fill right of 52; a
            // progress image 100 wide gives a slice right of (int)(25 + 0.5) = 25.
            m_RectProgressDraw.right = (int)(m_RectProgress.left+m_RectProgress.width()*m_UpdateValue+0.5f);
            m_RectProgressMinDraw.right = m_RectTrack.left+m_RectTrack.width()*m_UpdateValue;
        }else{
            float htotal = m_RectBound.height();
            float hcur = m_UpdateValue;
            // Vertical fill grows from the bottom: with track bottom 36, height 32 and fraction
            // 0.5, the top is at 20.
            m_RectProgressDraw.top = (int)(m_RectProgress.bottom - m_RectProgress.height() * m_UpdateValue + 0.5f);
            m_RectProgressMinDraw.top = m_RectTrack.bottom - m_RectTrack.height() * m_UpdateValue;
        }
    }
    //Draw
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (m_BackColor!=0) canvas.drawColor(m_BackColor);
        // The max color is drawn as the unfilled track under the fill; a color of 0 skips it.
        if (m_ColorProgressMax!=0) canvas.drawRoundRect(m_RectTrack, m_RoundSize, m_RoundSize, m_PaintProgressMax);
        //进度条
        if (m_ImageProgress!=null) {
            // With an image, the slice is stretched onto the fill rect without rounding, and a
            // border image, if given, covers the whole track instead of the stroked border.
            canvas.drawBitmap(m_ImageProgress, m_RectProgressDraw, m_RectProgressMinDraw, null);
            if (m_ImageBorder!=null) canvas.drawBitmap(m_ImageBorder, m_RectBorder, m_RectTrack, null);
            else {
                if (m_BorderWidth>0) canvas.drawRoundRect(m_RectTrack, m_RoundSize, m_RoundSize, m_PaintBorder);
            }
        }else {
            canvas.drawRoundRect(m_RectProgressMinDraw, m_RoundSize, m_RoundSize, m_PaintProgressMin);
            if (m_BorderWidth>0) canvas.drawRoundRect(m_RectTrack, m_RoundSize, m_RoundSize, m_PaintBorder);
        }
    }
}
