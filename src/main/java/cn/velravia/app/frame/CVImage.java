/*
 * An image view built from a JSON layout description: vCreate reads a background colour, cache
 * type, scale mode, thumbnail, source and an optional nine-slice, and asks the shared
 * CRImageAssets handle for bitmaps by name. Bitmaps loaded by name arrive through the loader
 * callbacks, which show them and, with auto-size on, resize the view to the bitmap. The requested
 * names are kept in fields so vReleaseImage, also run on detach from the window, can release them
 * under the view name held in v_Info. Layout, size, position, visibility and enable calls pass
 * through to v_Info or the standard View methods.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRImageDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;

import org.json.JSONException;
import org.json.JSONObject;

public class CVImage extends AppCompatImageView implements IRImageDelegate, IRView {

    /**
     * Name under which the shown bitmap was requested from CRImageAssets; vReleaseImage and
     * vSetImage release by this name, so it must match what was created.
     */
    public String v_ImageSourceName;
    public String v_ImageThumbName;
    public String v_ImageSlice9Name;

    public Bitmap v_Image;
    public Bitmap v_ImageThumb;

    /**
     * Cache type passed to CRImageAssets; vSetImage(Bitmap) sets it to CDInc.IMAGE_TEMP, the one
     * type vDisposeImage recycles.
     */
    public int v_ImageType;
    public ScaleType v_ImageScale;

    public EORInfo v_Info = new EORInfo();

    protected String m_CacheFile = "";
    /**
     * When true, the view takes the bitmap's own width and height once a bitmap is loaded.
     */
    protected boolean m_AutoSize = false;

    //========================================================================================
    public CVImage(Context p_Context) {
        super(p_Context);
    }

    public CVImage(String p_Name, JSONObject p_Json, ViewGroup p_Parent) {
        super(p_Parent.getContext());
        vCreate(p_Name, p_Json, p_Parent);
    }

    public CVImage(String p_Name, String p_Json, ViewGroup p_Parent) {
        super(p_Parent.getContext());
        vCreate(p_Name, p_Json, p_Parent);
    }

    /*
 * 	当view离开你app的UI界面,回收当前使用的任务
 * (non-Javadoc)
 * @see android.view.View#onDetachedFromWindow()
 */
    @Override
    protected void onDetachedFromWindow() {
        // Runs each time the view leaves the window, so a view attached again shows nothing until
        // an image is set again.
        vReleaseImage();
        super.onDetachedFromWindow();
    }

    public void vCreate(String p_Name, JSONObject p_Json, ViewGroup p_Parent) {
        // vLoadJson runs even for a null JSON, so the name and parent are stored; every later step
        // needs the JSON.
        v_Info.vLoadJson(p_Name, p_Json, p_Parent);
        if (p_Json == null)
            return;
        v_Info.vSetLayout(this);
        // Auto-size is chosen when either size is zero or less and the view is not anchored; for
        // example width 0 with v_IsAnchor false gives true, with v_IsAnchor true gives false.
        if (v_Info.v_Width <= 0 || v_Info.v_Height <= 0)
            m_AutoSize = v_Info.v_IsAnchor ? false : true;

        //<1>背景色
        setBackgroundColor(p_Json.has("back_color") ? CDJson.JIntHex(p_Json, "back_color") : 0x00000000);

        //<2>缓存类型 cache
        if (p_Json.has("type"))
            v_ImageType = CDInc.String2ImageType(CDJson.JString(p_Json, "type"));
        else {
            v_ImageType = CRImageLoader.DEFAULT_TYPE;
        }

        //<3>显示尺寸模式
        if (p_Json.has("scale"))
            v_ImageScale = CDInc.String2ImageScale(CDJson.JString(p_Json, "scale"));
        else
            v_ImageScale = ScaleType.FIT_XY;
        setScaleType(v_ImageScale);

        //<4>缩略图
        if (p_Json.has("thumb")) {
            v_ImageThumbName = CDJson.JString(p_Json, "thumb");
            vSetImageThumb(v_ImageThumbName);
        }

        //<5>Source
        if (p_Json.has("source")) {
            v_ImageSourceName = CDJson.JString(p_Json, "source");
            if (!v_ImageSourceName.isEmpty()) {
                // The view passes itself as the loader delegate, so a bitmap that arrives later is
                // shown through vOnLoader_Complete.
                v_Image = CRImageAssets.GHandle().vCreateBitmap(v_ImageSourceName, this.v_ImageType, v_Info.v_Name, this);
            }
        }
        //<6>切图9
        if (p_Json.has("slice9")) {
            // Runs after <5> because the slice is built from the v_Image loaded there. It also
            // replaces v_ImageSourceName, so the source is released once the slice is made and
            // only the slice9 name is kept for release.
            int[] s9 = CDJson.JAInt(p_Json, "slice9");
            String l_Source = v_ImageSourceName;
            Bitmap l_SourceImage = v_Image;
            v_ImageSourceName = CDJson.JString(p_Json, "name9");
            if (v_ImageSourceName == null || v_ImageSourceName.isEmpty())
                v_ImageSourceName = CRImageLoader.vGetImageName();
            // Width and height are truncated to int, so a width of 120.7 becomes 120.
            v_Image = CRImageAssets.GHandle().vCreateBitmapSlice9(v_ImageSourceName, v_Image, (int) v_Info.v_Width, (int) v_Info.v_Height, s9);
            // The source name is released only when the slice came back as a different bitmap
            // object.
            if (l_Source != null && !l_Source.isEmpty() && v_Image != l_SourceImage)
                CRImageAssets.GHandle().vReleaseBitmap(l_Source, v_Info.v_Name);
            setImageBitmap(v_Image);
        }
    }

    /**
     * A string that fails to parse prints the stack trace and returns before vLoadJson, so unlike
     * a null JSONObject it leaves v_Info untouched.
     */
    public void vCreate(String p_Name, String p_Json, ViewGroup p_Parent) {
        JSONObject l_Json = null;
        try {
            l_Json = new JSONObject(p_Json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (l_Json == null)
            return;
        vCreate(p_Name, l_Json, p_Parent);
    }

    /**
     * 设置缩略图
     */
    public void vSetImageThumb(String p_Image) {
        // Null or empty names leave the current thumbnail name and bitmap as they were.
        if (p_Image == null)
            return;
        if (p_Image.isEmpty())
            return;
        v_ImageThumbName = p_Image;
        if (!v_ImageThumbName.isEmpty()) {
            v_ImageThumb = CRImageAssets.GHandle().vCreateBitmap(v_ImageThumbName, CDInc.IMAGE_RES, v_Info.v_Name);
        }
    }

    /**
     * Clears the display; bitmaps loaded by name are not released here, only by vReleaseImage.
     */
    public void vDisposeImage() {
        setImageBitmap(null);
        // 12: bitmap set directly through vSetImage(Bitmap), owned by this view
        if (v_ImageType == CDInc.IMAGE_TEMP) {
            if (v_Image != null)
                v_Image.recycle();
        }
        v_Image = null;
    }

    /**
     * 释放图
     */
    public void vReleaseImage() {
        v_Image = null;
        setImageBitmap(null);
        //<1>缩略图
        if (v_ImageThumbName != null && !v_ImageThumbName.isEmpty()) {
            CRImageAssets.GHandle().vReleaseBitmap(v_ImageThumbName, v_Info.v_Name);
            // Names are cleared after release so a second call, for example an explicit one
            // followed by onDetachedFromWindow, does not release the same name twice.
            v_ImageThumbName = null;
        }
        //<2>清理引用数
        if (v_ImageSourceName != null && !v_ImageSourceName.isEmpty()) {
            CRImageAssets.GHandle().vReleaseBitmap(v_ImageSourceName, v_Info.v_Name);
            v_ImageSourceName = null;
        }
    }

    public void vSetImageScale(ScaleType p_Scale) {
        v_ImageScale = p_Scale;
        setScaleType(v_ImageScale);
    }

    public void vSetImage(String p_Image, int p_Type, ScaleType p_Scale) {
        // The old name is released only when it is non-empty and differs from the new one, so
        // passing the same name keeps it.
        if (v_ImageSourceName != null && !v_ImageSourceName.isEmpty() && !v_ImageSourceName.equals(p_Image))
            CRImageAssets.GHandle().vReleaseBitmap(v_ImageSourceName, v_Info.v_Name);
        v_ImageSourceName = p_Image;
        v_ImageType = p_Type;
        v_ImageScale = p_Scale;
        setScaleType(v_ImageScale);
        // The returned bitmap is not used here; it is shown when vOnLoader_Complete runs.
        CRImageAssets.GHandle().vCreateBitmap(v_ImageSourceName, v_ImageType, v_Info.v_Name, this);
    }

    /**
     * Same as the three-argument form, but the current scale type is kept.
     */
    public void vSetImage(String p_Image, int p_Type) {
        if (v_ImageSourceName != null && !v_ImageSourceName.isEmpty() && !v_ImageSourceName.equals(p_Image))
            CRImageAssets.GHandle().vReleaseBitmap(v_ImageSourceName, v_Info.v_Name);
        v_ImageSourceName = p_Image;
        v_ImageType = p_Type;
        CRImageAssets.GHandle().vCreateBitmap(v_ImageSourceName, v_ImageType, v_Info.v_Name, this);
    }

    /**
     * Not requested by name, so v_ImageSourceName is left as it was and still names whatever
     * vReleaseImage will release.
     */
    public void vSetImage(Bitmap p_Bitmap) {
        // 设置
        v_Image = p_Bitmap;
        v_ImageType = CDInc.IMAGE_TEMP;
        setImageBitmap(v_Image);
    }

    /**
     * 设置大小
     */
    public void vSetAutoSize(boolean p_AutoSize) {
        m_AutoSize = p_AutoSize;
        // Turning auto-size on resizes at once when a bitmap is present; otherwise the next
        // completed load does it.
        if (m_AutoSize && v_Image != null) {
            v_Info.vSetSize(this, v_Image.getWidth(), v_Image.getHeight());
        }
    }

    /**
     * 按原始画面尺寸放大 p_Scale
     */
    public void vSetScaleSize(float p_Scale) {
        // For a 100 by 50 bitmap and p_Scale 2 the view becomes 200 by 100; with no bitmap nothing
        // changes.
        if (v_Image != null) {
            v_Info.vSetSize(this, v_Image.getWidth() * p_Scale, v_Image.getHeight() * p_Scale);
        }
    }

    // ========================================================================
    @Override
    public void vOnLoader_Begin(CRImageLoader p_Loader) {
    }

    @Override
    public void vOnLoader_Error(CRImageLoader p_Loader) {
    }

    @Override
    public void vOnLoader_Complete(CRImageLoader p_Loader) {
        // A null bitmap from the loader clears the display and skips the resize.
        v_Image = p_Loader.v_Bitmap;
        setImageBitmap(v_Image);
        if (m_AutoSize && v_Image != null) {
            v_Info.vSetSize(this, v_Image.getWidth(), v_Image.getHeight());
        }
    }

    @Override
    public void vOnLoader_Progress(CRImageLoader p_Loader, int p_Progress) {
    }

    // ========================================================================
    @Override
    public String vGetName() {
        return v_Info.v_Name;
    }

    @Override
    public EORInfo vGetInfo() {
        return v_Info;
    }

    /*
    * 设置位置大小
    */
    @Override
    public void vSetRect(float p_Left, float p_Top, float p_Width, float p_Height) {
        v_Info.vSetRect(this, p_Left, p_Top, p_Width, p_Height);
    }

    @Override
    public void vSetSize(float p_Width, float p_Height) {
        v_Info.vSetSize(this, p_Width, p_Height);
    }

    @Override
    public void vSetPos(float p_X, float p_Y) {
        v_Info.vSetPos(this, p_X, p_Y);
    }

    // ========================================================================
    @Override
    public void vSetVisible(boolean p_Value) {
        // INVISIBLE rather than GONE, so the view keeps its space in the layout.
        if (p_Value)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
    }

    @Override
    public void vSetEnable(boolean p_Value) {
        setEnabled(p_Value);
    }

    // ------------------------------------------------------------
    @Override
    public boolean vGetVisible() {
        // Only VISIBLE counts, so a view set to GONE elsewhere also reads as false.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean vGetEnable() {
        return isEnabled();
    }
}
