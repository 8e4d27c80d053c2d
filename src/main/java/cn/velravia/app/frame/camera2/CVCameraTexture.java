/*
 * A TextureView that, once a camera-surface delegate is set, copies each updated frame into an
 * ARGB int array and hands it to that delegate together with its size and row stride. vCreate must
 * run first: it registers this view as its own SurfaceTexture listener, loads name and layout into
 * v_Info, and reads the still-image size and format from JSON. The surface callbacks keep a
 * created flag and the surface size, then call overridable hooks. The IRView methods delegate
 * layout to v_Info and visibility and enabled state to the View itself.
 */
package cn.velravia.app.frame.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.ViewGroup;

import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRCameraDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import org.json.JSONObject;

public class CVCameraTexture extends TextureView implements TextureView.SurfaceTextureListener,IRView {

    /**
     * Holds the name and layout of the view; vGetName, vGetInfo and the rect, size and position
     * setters all go through it.
     */
    public EORInfo v_Info = new EORInfo();

    /**
     * True only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    protected boolean m_IsSurfaceCreate = false;
    protected IRCameraDelegate m_EventCameraSurface = null;

    /**
     * Surface size is written only in onSurfaceTextureAvailable, so a later resize does not change
     * it.
     */
    protected int m_SurfaceWidth;
    protected int m_SurfaceHeight;
    protected int m_PreviewWidth,m_PreviewHeight;
    /**
     * Still-image size and ImageFormat constant read from the "image_width", "image_height" and
     * "image_format" keys in vCreate.
     */
    protected int m_StillWidth,m_StillHeight,m_StillFormat;

    /**
     * Frame pixel buffer and bitmap, reused across frames and handed to the delegate, so a
     * delegate that keeps pixels beyond the callback must copy them.
     */
    protected int[] m_SurfaceBuffer;
    protected Bitmap m_SurfaceBitmap;

    /**
     * This constructor does not call vCreate, so no surface listener is registered and v_Info
     * stays unloaded until vCreate is called.
     */
    public CVCameraTexture(Context pContext) {
        super(pContext);
    }

    /**
     * Takes its Context from the parent group and runs the full setup in vCreate.
     */
    public CVCameraTexture(String psName, JSONObject pvJson, ViewGroup pvParent) {
        super(pvParent.getContext());
        vCreate(psName,pvJson,pvParent);
    }

    ////// 事件
    // 表面创建事件
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        m_SurfaceWidth = width;
        m_SurfaceHeight = height;
        m_IsSurfaceCreate = true;
        // The hook runs after the flag and size are set, so an override can rely on both.
        rOnSurfaceCreate();
    }

    // 表面大小变化
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    // 表面销毁事件
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        m_IsSurfaceCreate = false;
        rOnSurfaceDestory();
        // Returning true lets the TextureView release the SurfaceTexture itself, so nothing should
        // render into it after this returns.
        return true;
    }

    // 表面刷新事件
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if(m_EventCameraSurface==null) {
            return;
        }
        int w = this.getWidth();
        int h = this.getHeight();
        // Pixel count of the view; for example, a 1080 by 1920 view gives n = 2,073,600 ints, and
        // the row stride passed on is w.
        int n = w*h;
        // The bitmap and buffer are allocated on the first frame, again when the view's size
        // changes, and reused for every other frame.
        if(m_SurfaceBitmap==null || m_SurfaceBitmap.getWidth()!=w || m_SurfaceBitmap.getHeight()!=h) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            m_SurfaceBitmap = Bitmap.createBitmap(dm, w,h, Bitmap.Config.ARGB_8888);
        }
        // Copies the current texture content into the existing bitmap instead of allocating a new
        // one on each frame.
        this.getBitmap(m_SurfaceBitmap);
        if(m_SurfaceBuffer==null || m_SurfaceBuffer.length!=n) {
            m_SurfaceBuffer = new int[n];
        }
        // Stride w with offset 0 packs rows back to back, so pixel (x, y) sits at index y*w + x.
        m_SurfaceBitmap.getPixels(m_SurfaceBuffer,0,w,0,0,w,h);
        // The format argument is the Bitmap.Config, not an ImageFormat, and no picture callback is
        // passed.
        m_EventCameraSurface.vOnCamera_Frame(this,surface,m_SurfaceBuffer,n,w,h,w, Bitmap.Config.ARGB_8888,null);
    }

    ////// 方法
    // 获得视图名
    public String vGetName() {
        return v_Info.v_Name;
    }

    // 获得视图信息
    public EORInfo vGetInfo() {
        return v_Info;
    }


    // 设置布局
    public void vSetRect(float pnLeft, float pnTop, float pnWidth, float pnHeight) {
        v_Info.vSetRect(this,pnLeft,pnTop,pnWidth,pnHeight);
    }

    // 设置大小
    public void vSetSize(float pnWidth, float pnHeight) {
        v_Info.vSetSize(this,pnWidth,pnHeight);
    }

    // 设置位置
    public void vSetPos(float pnLeft, float pnTop) {
        v_Info.vSetPos(this,pnLeft,pnTop);
    }

    // 设置是否可见
    public void vSetVisible(boolean pbVisible) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        if(pbVisible) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(INVISIBLE);
        }
    }

    // 设置是否可用
    public void vSetEnable(boolean isEnable) {
        this.setEnabled(isEnable);
    }

    // 是否可见
    public boolean vGetVisible() {
        // Any state other than VISIBLE, including GONE set elsewhere, reads as not visible.
        return this.getVisibility()==VISIBLE;
    }

    // 是否可用
    public boolean vGetEnable() {
        return this.isEnabled();
    }

    // 表面事件代理
    public void vSetCameraSurfaceDelegare(IRCameraDelegate pvDelegate) {
        m_EventCameraSurface = pvDelegate;
    }

    public void vCreate(String psName,JSONObject pvParam,ViewGroup pvParent) {
        if(psName==null) {
            // A null name is replaced by one that EORInfo generates from the "camera2" prefix.
            psName = EORInfo.vCreateName("camera2");
        }
        // 设置表面事件
        setSurfaceTextureListener(this);
        // Without this registration none of the surface callbacks above fire, so no frames reach
        // the delegate.
        this.setPadding(0, 0, 0, 0);
        v_Info.vLoadJson(psName,pvParam, pvParent);
        v_Info.vSetLayout(this);
        m_StillWidth = CDJson.JInt(pvParam,"image_width");
        m_StillHeight = CDJson.JInt(pvParam,"image_height");
        String lsFormat = CDJson.JString(pvParam,"image_format");
        // Maps the format string to an ImageFormat constant; an unrecognised value such as "png"
        // falls back to JPEG.
        if(lsFormat.equals("jpeg")) { m_StillFormat = ImageFormat.JPEG; }
        else if(lsFormat.equals("nv21")) { m_StillFormat = ImageFormat.NV21; }
        else if(lsFormat.equals("yv12")) { m_StillFormat = ImageFormat.YV12; }
        else if(lsFormat.equals("rgba")) { m_StillFormat = ImageFormat.FLEX_RGBA_8888; }
        else if(lsFormat.equals("rgb")) { m_StillFormat = ImageFormat.FLEX_RGB_888; }
        else { m_StillFormat = ImageFormat.JPEG; }
        // 调用事件
        rOnCreate();
    }

    /**
     * Empty hooks that subclasses override; rOnCreate runs at the end of vCreate, after layout and
     * still-image settings are in place.
     */
    public void rOnCreate() {
    }

    // 表面创建事件
    public void rOnSurfaceCreate() {
    }

    // 表面销毁事件
    public void rOnSurfaceDestory() {
    }
}
