/*
 * Plays a frame-by-frame image animation on an ImageView by swapping bitmaps obtained from the
 * shared CRImageAssets loaders. Each CRMainTimer tick advances one frame. After the last frame the
 * animation either wraps for another loop or, once the loop count is reached, hides the view,
 * stops the timer and sends "end" through IDEventHandler. vStop hides the view and drops the timer
 * without a callback. vRelease hands the loaders back to CRImageAssets.
 */
package cn.velravia.app.frame.effect;

import android.view.View;
import android.widget.ImageView;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CRImageLoader;
import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.inc.IDEventHandler;
import cn.velravia.app.inc.IDFrameEventHandler;

import java.util.ArrayList;

// 图片动画
public class CRAniImage {
    public  Object v_Tag;
    public String v_Name;

    private long m_Delay = 0;
    private IDEventHandler m_Callback;
    /**
     * m_Loop is the number of passes, where zero becomes one and a negative value repeats forever;
     * m_LoopIndex counts completed passes.
     */
    private int m_Loop,m_LoopIndex;
    private ImageView m_View;
    private ArrayList<CRImageLoader> m_ListBitmap = new ArrayList<CRImageLoader>();
    private boolean m_IsRunning = false;
    private CRMainTimer m_Timer;
    private int m_FrameIndex;


    public CRAniImage(String name,long delay,int loop,ImageView pvView) {
        m_Loop = -1;
        m_LoopIndex = 0;
        m_View = pvView;
        // FIT_XY stretches each frame to fill the view, ignoring aspect ratio.
        m_View.setScaleType(ImageView.ScaleType.FIT_XY);
        m_Delay = delay;
        m_Loop = loop;
        if(m_Loop==0) {
            m_Loop = 1;
        }
        v_Name = name;
    }

    public final boolean vIsRunning() {
        return m_IsRunning;
    }

    public void vAddImage(String psIndex,int nResourceID) {
        CRImageAssets lBitmap = CRImageAssets.GHandle();
        // The bitmap is created under psIndex from a resource id and is then looked up by the same
        // key to get its loader.
        lBitmap.vCreateBitmap(psIndex,nResourceID,null);
        CRImageLoader lLoader = lBitmap.vGetLoader(psIndex);
        m_ListBitmap.add(lLoader);
    }

    public void vAddAssetImage(String psPicFile) {
        CRImageAssets lBitmap = CRImageAssets.GHandle();
        // The asset file path is used directly as the loader key, with no creation step here.
        CRImageLoader lLoader = lBitmap.vGetLoader(psPicFile);
        m_ListBitmap.add(lLoader);
    }

    public void vStart(IDEventHandler pvCallback,Object pvTag) {
        if(m_Timer!=null) {
            // Restarting stops the old timer first, so only one timer drives the view.
            m_Timer.vStop();
        }
        m_Callback = pvCallback;
        v_Tag = pvTag;
        m_LoopIndex = 0;
        m_FrameIndex = 0;
        // The first frame is shown immediately, which requires at least one image to have been
        // added before vStart.
        m_View.setImageBitmap(m_ListBitmap.get(m_FrameIndex).v_Bitmap);
        m_IsRunning = true;
        m_View.setVisibility(View.VISIBLE);
        m_Timer = new CRMainTimer(m_Delay, -1, new IDFrameEventHandler() {
            public void onCallback(String psCommand,Object pvSender,Object pvData) {
                // Ticks that arrive after vStop, after the last loop or from an earlier run do nothing.
                if(!m_IsRunning || pvSender!=m_Timer) {
                    return;
                }
                m_FrameIndex++;
                if(m_FrameIndex>=m_ListBitmap.size()) {
                    m_LoopIndex++;
                    // For example, with 3 frames and m_Loop 2, each frame is shown twice; on the
                    // tick after the last one, m_LoopIndex reaches 2, and the view hides and "end"
                    // fires.
                    if(m_Loop<=0 || m_LoopIndex<m_Loop) {
                        m_FrameIndex = 0;
                    } else {
                        m_View.setVisibility(View.INVISIBLE);
                        m_Timer.vStop();
                        m_Timer = null;
                        if(m_Callback!=null) {
                            m_Callback.onCallback(CRAniImage.this,v_Name,"end",0,v_Tag,null);
                        }
                        // Cleared after the callback, so the handler still sees vIsRunning() as
                        // true.
                        m_IsRunning = false;
                        return;
                    }
                }
                m_View.setImageBitmap(m_ListBitmap.get(m_FrameIndex).v_Bitmap);
            }
        },null);
        m_Timer.vStart();
    }

    public void vStop() {
        // Stopping hides the view and sends no "end" callback.
        m_View.setVisibility(View.INVISIBLE);
        m_IsRunning = false;
        if(m_Timer!=null) {
            m_Timer.vStop();
            m_Timer = null;
        }
    }

    public void vRelease() {
        for (CRImageLoader lLoader:m_ListBitmap) {
            CRImageAssets.GHandle().vReleaseBitmap(lLoader,null);
        }
        // Clearing the view means vStart and vStop must not be called after release.
        m_View = null;
    }
}
