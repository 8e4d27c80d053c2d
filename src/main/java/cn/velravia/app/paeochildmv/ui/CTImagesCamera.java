/*
 * Drives the camera part of the images frame. A button asks for camera permission, opens a still
 * camera and swaps the edit menu and edit image for the camera view. The capture button or the
 * volume-up key then requests a JPEG after a short delay. The returned bytes are saved under a
 * generated name and passed to the media scanner; when scanning finishes, the frame's photo list
 * is reloaded on the handler's thread. A one-second timer drives two counters: one closes a hidden
 * camera after a while, the other ends a capture wait that ran too long. Calls must go
 * constructor, CreateUI, PostCreateUI and finally DestoryUI, since ShowCamera uses views found in
 * both setup methods.
 */
package cn.velravia.app.paeochildmv.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;

import cn.velravia.app.frame.CRKeyEvent;
import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CRPermit;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVImageEdit;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.camera2.CVCamera2;
import cn.velravia.app.frame.delegate.IRCameraDelegate;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;

import java.io.File;
import java.util.Date;

// 显示画面: 帧图中的摄像机显示处理器
public class CTImagesCamera implements CRKeyEvent.IRKeyDelegate {
    // 图片尺寸
    private static final int STILL_WIDTH = 3264;
    /**
     * Still size passed to vOpenCamera in OnPermit_Camera; 3264 x 2448 is a 4:3 frame of 7,990,272
     * pixels.
     */
    private static final int STILL_HEIGHT = 2448;

    /**
     * Compared with m_CameraTick in OnTimer_Camera; once the count reaches this while the camera
     * view is hidden, the camera is closed.
     */
    private static final int MAX_CAMERA_TIME = 30; // 摄像头打开时间, 单位:秒
    /**
     * -1 means no countdown; ShowCamera(false) starts it at 0 and ShowCamera(true) puts it back to
     * -1.
     */
    private int m_CameraTick = -1;	// 摄像头打开的时间, 如果所Tick没有重置, 摄像头自动关闭
    /**
     * -1 means no capture is pending; StartCameraCapture sets 0 and DoEditSaveImage_End sets -1
     * again, so the ten-tick timeout only fires when saving never completes.
     */
    private int m_WaitingTick = -1; // 摄像头拍照后的等待时间

    // 帧
    private FRMImages m_FRMImages;

    // Timer: 摄像头打开时定时检测Timer
    private CRMainTimer m_TimerCamera;

    // 摄像头
    private CVCamera2 m_CameraView;

    // 图像编辑
    private CVImageEdit m_VImageEdit;

    // 编辑操作
    CTImagesCamera(FRMImages pa_FRMImages) {
        // Every later method reaches the container, tips, waiting panel and edit helper through
        // this frame; the timer created next fires every 1000 ms until DestoryUI stops it.
        m_FRMImages = pa_FRMImages;

        // 启动摄像头检测Timer
        m_TimerCamera = CRMainTimer.vCreateTimer(1000, -1, new IDFrameEventHandler() {
            @Override
            public void onCallback(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
                OnTimer_Camera(tp_EventName, pa_EventSender, pa_EventParams);
            }
        }, null);

        // 生成异步句柄
        m_Handler = new Handler();
    }

    //==============================================================================================
    // 接口
    //----------------------------------------------------------------------------------------------
    public void CreateUI() {
        // 编辑图像
        m_VImageEdit = (CVImageEdit) m_FRMImages.v_Container.vFindChild("IMG_EDIT");
        // 按键消息截取
        CRKeyEvent.GHandle().vAddKeyEvent(this, null);
    }

    //----------------------------------------------------------------------------------------------
    public void PostCreateUI() {
        // 状态菜单
        m_VPanelEditMenu = (CVPanel) m_FRMImages.v_Container.vFindChild("PN_EDIT_MENU");

        // 摄像头view
        m_CameraView = (CVCamera2) m_FRMImages.v_Container.vFindChild("CAM_CAPTURE");
        // Frames the camera delivers through vOnCamera_Frame go to OnCamera_Capture, which saves
        // them under the name held in m_CameraPath.
        m_CameraView.vSetCameraCaptureListener(new IRCameraDelegate() {
            @Override
            public void vOnCamera_Init(Object pa_VCamera) {
                OnCamera_Init(pa_VCamera);
            }
            @Override
            public void vOnCamera_Frame(Object pa_VCamera, Object pa_FrameData, Object pa_ImgData, int pa_DataLen, int pa_FrameWidth, int pa_FrameHeight, int pa_FrameFormat, Object pa_Info1, Object pa_Info2) {
                OnCamera_Capture(pa_VCamera, pa_FrameData, pa_ImgData, pa_DataLen, pa_FrameWidth, pa_FrameHeight, pa_FrameFormat, pa_Info1, pa_Info2);
            }
        });

        // 摄像头: 打开
        CVButton t_VButton = (CVButton) m_FRMImages.v_Container.vFindChild("BT_CAMERA");
        t_VButton.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
                OnClick_Button_Camera(tp_EventName, pa_EventSender, pa_EventParams);
            }
        });

        // 摄像头: 拍照
        m_VButtonCapture = (CVButton) m_FRMImages.v_Container.vFindChild("BT_CAPTURE");
        // Kept in a field because ShowCamera toggles its visibility together with the camera view.
        m_VButtonCapture.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
                OnClick_Button_Capture(tp_EventName, pa_EventSender, pa_EventParams);
            }
        });

        // 隐藏摄像头
        m_CameraView.vSetVisible(false);
        // The camera view and capture button start hidden; ShowCamera(true) reveals them once the
        // camera is open.
        m_VButtonCapture.vSetVisible(false);
    }

    //----------------------------------------------------------------------------------------------
    public void DestoryUI() {
        // 释放
        CRKeyEvent.GHandle().vRemoveKeyEvent(this);
        // 停止timer
        m_TimerCamera.vStop();
        // 释放摄像头
        m_CameraView.vCloseCamera();
    }

    //==============================================================================================
    // 事件: Timer:摄像头检测Timer
    private void OnTimer_Camera(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
        // 摄像头自动关闭
        if (m_CameraTick >= 0) {
            // The count grows by one per tick only while a countdown is active.
            m_CameraTick += 1;
            // If the view is visible at this point the method returns at once, which also skips
            // the capture-wait check below for that tick.
            if (m_CameraTick >= MAX_CAMERA_TIME) {
                // 如果摄像头在显示, 不自动关闭
                if (m_CameraView.vGetVisible())
                    return;

                // 关闭摄像头
                m_CameraView.vCloseCamera();
                // Resetting to -1 stops counting until ShowCamera(false) starts it again.
                m_CameraTick = -1;
            }
        }

        // 摄像头拍照等待时间
        if (m_WaitingTick >= 0) {
            m_WaitingTick += 1;
            // After ten ticks without DoEditSaveImage_End having run, the wait is abandoned: a tip
            // is shown, the waiting panel hidden and the counter cleared.
            if (m_WaitingTick >= 10) {
                m_FRMImages.m_FrameTips.ShowTips("FRAME_IMAGES_INFO6");
                m_FRMImages.m_FRMWaiting.ShowWaiting(false);
                m_WaitingTick = -1;
            }
        }
    }

    //==============================================================================================
    // 显示摄像页面
    public void ShowCamera(boolean pa_Visible) {
        if(pa_Visible)
            m_FRMImages.m_FrameTips.ShowTips("FRAME_IMAGES_CAPTURE");

        // The camera view and capture button always take the opposite visibility of the edit menu
        // and edit image, so the camera mode and the edit mode replace each other on screen.
        m_CameraView.vSetVisible(pa_Visible);
        // 显示: 编辑操作菜单
        m_VPanelEditMenu.vSetVisible(!pa_Visible);
        // 显示: 编辑图片
        m_VImageEdit.vSetVisible(!pa_Visible);
        // 显示: 编辑图片操作面板
        m_FRMImages.m_TEdit.ShowEditPanel(-1);
        // 拍照按钮
        m_VButtonCapture.vSetVisible(pa_Visible);

        // 如果是关闭摄像页面, 启动摄像头检测
        // Showing the page again stops that count, since a visible camera is never closed.
        if (!pa_Visible)
            m_CameraTick = 0;
        else
            m_CameraTick = -1;
    }

    //==============================================================================================
    // 摄像头: 连续捕获图像
    private void OnCamera_Capture(Object pa_VCamera, Object pa_FrameData, Object pa_ImgData, int pa_DataLen, int pa_FrameWidth, int pa_FrameHeight, int pa_FrameFormat, Object pa_Info1, Object pa_Info2) {
        CDLog._td("**** **** Camera: OnCamera_Capture");

        // 保存图片数据
        Bitmap tp_Bitmap = BitmapFactory.decodeByteArray((byte[]) pa_ImgData, 0, pa_DataLen, new BitmapFactory.Options());
        // The file name comes from m_CameraPath as set by the latest StartCameraCapture; a second
        // capture started before this frame arrives replaces it. When CheckFile returns null,
        // nothing is saved, a tip is shown and the waiting panel closed.
        File tp_ImgFile = CMMainData.CheckFile("/EOChildMV/动图动画", m_CameraPath, true);
        if (tp_ImgFile == null) {
            m_FRMImages.m_FrameTips.ShowTips("FRAME_IMAGES_INFO3");
            m_FRMImages.m_FRMWaiting.ShowWaiting(false);
            return;
        }
        // 保存图片
        CMMainData.SaveImageJpeg(tp_Bitmap, tp_ImgFile);
        // 保证ok后, 发消息通知媒体库更新
        MediaScannerConnection.scanFile(m_FRMImages.getContext(), new String[]{tp_ImgFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            // Called once the scanner has handled the new file; the path and uri it passes are not
            // used.
            public void onScanCompleted(String path, Uri uri) {
                OnMediaScannerConnection_Completed();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    private void OnMediaScannerConnection_Completed() {
        // The scan listener may be called on another thread; posting through m_Handler, built in
        // the constructor on that thread's Looper, runs DoEditSaveImage_End back on the
        // constructing thread before views are touched.
        CDLog._td("**** **** Camera: OnMediaScannerConnection_Completed");
        // 完成, 切换
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // 完成了图册加入, 结束
                DoEditSaveImage_End();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 摄像结束
    private void DoEditSaveImage_End() {
        // Reloading the photo list is what makes the newly saved image appear in the frame.
        CDLog._td("**** **** Camera: DoEditSaveImage_End");
        // 停止等待
        m_WaitingTick = -1;
        m_FRMImages.m_FRMWaiting.ShowWaiting(false);

        // 更新栏目信息
        m_FRMImages.LoadEditPhotoList();
    }

    //----------------------------------------------------------------------------------------------
    // 事件: 摄像头开关
    private void OnClick_Button_Camera(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
        // 摄像头如果已经打开, 直接启动打开状态就行了
        if(m_CameraView.vIsOpen()){
            // An open camera needs no new permission request or vOpenCamera call, only the page
            // shown again; this happens when the page was hidden but the 30-tick auto-close has
            // not yet run.
            ShowCamera(true);
            return;
        }

        // 申请授权
        CRPermit.GHandle().vRequestPermit(Manifest.permission.CAMERA, null, new CRPermit.IRPermitDelegate() {
            @Override
            public void vOnRequestPermissionsResult(int pa_RequestCode, String pa_Permit, int pa_Result) {
                CDLog._td("%s = %d", pa_Permit, pa_Result);
                // Any result other than PERMISSION_DENIED counts as granted, so PERMISSION_GRANTED
                // (0) passes and PERMISSION_DENIED (-1) fails.
                OnPermit_Camera(pa_Result != PackageManager.PERMISSION_DENIED);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    private void OnPermit_Camera(boolean pa_Ok) {
        // When denied only a tip is shown; otherwise the camera is opened asking for 3264 x 2448
        // JPEG stills and the camera page is shown.
        if (!pa_Ok) {
            // 授权出错
            m_FRMImages.m_FrameTips.ShowTips("FRAME_IMAGES_INFO4");
            return;
        }

        // 启动摄像头
        m_CameraView.vOpenCamera(-1, STILL_WIDTH, STILL_HEIGHT, ImageFormat.JPEG, CVCamera2.VIEW_RECT_MODE_HEIGHT);

        // 显示摄像头
        ShowCamera(true);
    }

    //----------------------------------------------------------------------------------------------
    // 事件: 摄像头拍照
    private void OnClick_Button_Capture(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
        // The button and the volume-up key share StartCameraCapture, so both go through the same
        // visibility and open checks.
        StartCameraCapture();
    }

    /**
     * Runs when the 100 ms timer from StartCameraCapture fires; the still it requests comes back
     * through vOnCamera_Frame to OnCamera_Capture.
     */
    private void OnDo_CameraCapture(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
        CDLog._td("**** **** Camera: OnDo_CameraCapture");
        // 捕获图像
        m_CameraView.vCaptureStillImage();
    }

    //----------------------------------------------------------------------------------------------
    // 摄像
    private void StartCameraCapture() {
        // Captures are ignored unless the camera page is shown and the camera is open.
        if (!m_CameraView.vGetVisible())
            return;
        if (!m_CameraView.vIsOpen())
            return;

        // Builds "EOC" + a 17-digit timestamp from year to millisecond + eight hex digits +
        // ".jpg", giving 3 + 17 + 8 + 4 = 32 characters; two captures in the same millisecond are
        // told apart only by the random part.
        String tp_Path = "EOC";

        // 日期
        Date dt = new Date();
        tp_Path += CDInc.Date2String(dt, "yyyyMMddHHmmssSSS");

        // 随机数
        int tp_Rnd = (int) (Math.random() * 4.294967295E09);
        tp_Path += String.format("%08X.jpg", tp_Rnd);

        // Stored before the delayed capture, because OnCamera_Capture reads it when the frame
        // arrives.
        m_CameraPath = tp_Path;

        // 启动一个延时器, 延时100ms, 这样摄像机完全就位后再捕获
        CRMainTimer.vCreateTimer(100, new IDFrameEventHandler() {
            @Override
            public void onCallback(String tp_EventName, Object pa_EventSender, Object pa_EventParams) {
                OnDo_CameraCapture(tp_EventName, pa_EventSender, pa_EventParams);
            }
        }, null);

        // 显示等待
        m_FRMImages.m_FRMWaiting.ShowWaiting(true);
        // Starts the timeout count that OnTimer_Camera advances each tick.
        m_WaitingTick = 0;
    }

    //==============================================================================================
    // 事件: 摄像头初始化
    private void OnCamera_Init(Object pa_VCamera) {
    }

    //==============================================================================================
    // 消息: 按键
    @Override
    public boolean vOnKeyEvent(String pa_ActType, int pa_KeyCode, Object pa_Info) {
        // Only key-down actions are handled; any other action is passed on by returning false.
        if(pa_ActType != "key_down")
            return false;

        // 处理按键消息
        // 摄像头拍照
        if (pa_KeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up acts as a shutter and returns true to mark the key handled, even when
            // StartCameraCapture ignores it.
            StartCameraCapture();
            return true;
        }

        // Every other key is left for other handlers.
        return false;
    }

    //==============================================================================================
    // 成员: 编辑保存异步句柄
    private Handler m_Handler;
    // 编辑状态菜单面板
    private CVPanel m_VPanelEditMenu;
    // 拍照按钮
    private CVButton m_VButtonCapture;

    // 摄像头拍摄的文件名
    private String m_CameraPath;
}
