/*
 * Opens the camera with the requested lens facing, shows its preview on this view's surface
 * texture, and takes still images whose first image plane is handed to a delegate. vOpenCamera
 * only records the request and the view's surface callbacks decide when setup runs. Once both the
 * request and the surface exist, StartInitCamera asks for the camera grant if needed, looks up the
 * camera id and its sizes, and builds an ImageReader before opening the device. onOpened builds a
 * session over the preview and reader surfaces, starts the repeating preview and tells the
 * delegate the camera is ready. vCaptureStillImage locks focus, and DoCapture reads capture
 * results to step m_CaptureState until a still shot is taken and the preview is restored.
 */
package cn.velravia.app.frame.camera2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;

import cn.velravia.app.frame.CDFixedRect;
import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRPermit;
import cn.velravia.app.frame.delegate.IRCameraDelegate;
import cn.velravia.app.inc.CDByteBuffer;
import cn.velravia.app.inc.CDLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CVCamera2 extends CVCameraTexture
{
    // View Rect Mode
    //@J-
    public static final int VIEW_RECT_MODE_FREE = 0;
    /**
     * The view is shrunk to the content's aspect ratio inside the window rect. For a 1080x1920
     * window and 1920x1080 content, the half sizes are 540x960 with a ratio of 0.5625, which is
     * below 1.777, so the half height becomes 540 / 1.777 = 303.75, giving 1080x607.5.
     */
    public static final int VIEW_RECT_MODE_IN = 1;
    /**
     * The window width is kept and the height follows the content ratio.
     */
    public static final int VIEW_RECT_MODE_WIDTH = 2;
    /**
     * The window height is kept and the width follows the content ratio.
     */
    public static final int VIEW_RECT_MODE_HEIGHT = 3;
    /**
     * The view grows to cover the window. With the same 1080x1920 window and 1920x1080 content,
     * 0.5625 is below 1.777, so the half width becomes 960 * 1.777 = 1706.7, giving about
     * 3413x1920.
     */
    public static final int VIEW_RECT_MODE_OUT = 8;
    //@J+
    public static final int REQUEST_CAMERA_PERMISSION = 1;
    
    /**
     * A CameraCharacteristics LENS_FACING value that is matched against each camera in
     * GetCameraInfo.
     */
    protected int m_Facing;
    protected String m_CameraId = null;
    /**
     * The maximum number of images the reader holds, so each image must be closed before a further
     * one can be acquired.
     */
    protected int m_ImageCount = 1;
    protected Handler m_HandlerBackgroud;

    /**
     * Set to zero when a still capture starts and raised once for each image the reader reports
     * while a delegate is set.
     */
    protected int m_CaptureLockFlag;
    /**
     * The number of results in which autofocus stays passive or inactive, while a lock is awaited,
     * before the shot is taken anyway.
     */
    public static final int LOCK_FOCUS_MAX = 100;
    /**
     * Starts at zero after LockFocus. It is set to -1 once a still shot has been sent, which stops
     * further counting.
     */
    private int m_LockFocusCount = 0;
    private CRCameraCaptureCallback_Capture m_CaptureCallback_Capture;
    /**
     * One of the STATE_ values, read and advanced by DoCapture on each capture result.
     */
    protected int m_CaptureState;
    //@J-
    public static final int STATE_PREVIEW = 0;
    public static final int STATE_WAITING_LOCK = 1;
    public static final int STATE_WAITING_PRECAPTURE = 2;
    public static final int STATE_WAITING_NON_PRECAPTURE = 3;
    public static final int STATE_PICTURE_TAKEN = 4;
    public static final int MESSAGE_CAMERA_INIT = 1;
    //@J+
    protected ImageReader m_ImageReader;
    protected CameraDevice m_Device;
    protected CameraCaptureSession m_Session;
    protected CaptureRequest.Builder m_BuilderPreview;
    protected CaptureRequest.Builder m_BuilderStillImage;
    protected IRCameraDelegate m_EventCameraCapture = null;
    protected boolean m_FlashSupported;
    /**
     * FREE leaves the window rect at its own size in UpdateLayout.
     */
    protected int m_ViewRectMode = VIEW_RECT_MODE_FREE;  // View Rect Mode
    protected CRCameraOrientation m_CameraOrientation;
    /**
     * Records the open request, not the device state. It is true from vOpenCamera onward, even
     * while the grant or the device is still pending.
     */
    private boolean m_IsOpenCamera = false;
    /**
     * Holds each image's bytes, and the delegate receives this same array each time, so its
     * contents are replaced by the next image.
     */
    protected CDByteBuffer m_CaptureBuffer;

    /**
     * Can be true before any device exists, since only the request flag is read.
     */
    public final boolean vIsOpen()
    {
        return m_IsOpenCamera;
    }

    /**
     * Returns true only when the grant is already held. Otherwise it asks for the permission only
     * when no rationale should be shown, and it returns false in both cases; the answer arrives
     * later under REQUEST_CAMERA_PERMISSION.
     */
    public static boolean vRequestPermit2()
    {
        // Runs before the check, whether or not the camera grant is already held.
        CRPermit.GHandle().vRequestNextPermit();
        if (ActivityCompat.checkSelfPermission(CRAppInfo.gActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(CRAppInfo.gActivity, android.Manifest.permission.CAMERA))
            {
                ActivityCompat.requestPermissions(CRAppInfo.gActivity, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
            }
            return false;
        }
        return true;
    }

    @Override
    public void rOnCreate()
    {
        // The window rotation and configuration orientation are read once here, so a later
        // rotation is not seen by the layout code.
        m_CameraOrientation = new CRCameraOrientation(getContext());
        m_CaptureCallback_Capture = new CRCameraCaptureCallback_Capture(this);
    }

    @Override
    public void rOnSurfaceCreate()
    {
        // The surface may appear after vOpenCamera, and this resumes the pending open.
        if (m_IsOpenCamera)
        {
            StartInitCamera();
        }
    }

    @Override
    public void rOnSurfaceDestory()
    {
        // Closing also clears the open request, so a new surface does not reopen the camera unless
        // vOpenCamera is called again.
        vCloseCamera();
    }

    public CVCamera2(Context context)
    {
        super(context);
        m_CaptureBuffer = new CDByteBuffer(10);
    }

    //@J-
    public CVCamera2(String viewClass, JSONObject info, ViewGroup viewParent)
    //@J+
    {
        super(viewClass, info, viewParent);
        m_CaptureBuffer = new CDByteBuffer(10);
    }

    public void vSetCameraCaptureListener(IRCameraDelegate listener)
    {
        m_EventCameraCapture = listener;
    }

    /**
     * Orders sizes by pixel area, smallest first when used to sort.
     */
    public static class CompareSizesByArea implements Comparator<Size>
    {
        @Override
        public int compare(Size lhs, Size rhs)
        {
            // Both products are widened to long before subtracting so large sizes cannot overflow
            // int, and signum reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

        @Override
        public boolean equals(Object o)
        {
            return false;
        }
    }

    /**
     * Reads the sensor orientation, preview size, still size and flash support for the chosen
     * camera, then lays out the view. An early return keeps the previous sizes and skips the
     * layout step.
     */
    protected void GetCameraParams(CameraCharacteristics characteristics)
    {
        //@J-
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        //@J+
        if (map == null)
        {
            return;
        }

        // Find out if we need to swap dimension to get the preview size relative to sensor
        // coordinate.
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Without a sensor orientation no sizes are picked, so the preview and still sizes stay as
        // they were.
        if (null == orientation)
        {
            return;
        }
        int sensorOrientation = orientation;
        m_CameraOrientation.SetSensorOrientation(sensorOrientation);

        // Preview Size
        //@J-
        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        //@J+
        if (null == outputSizes)
        {
            CDLog._td("CVCamera2 OutputSizes null");
            return;
        }
        // The preview size is picked from the sizes a SurfaceTexture can receive, measured against
        // the current surface size.
        CDFixedRect rect = new CDFixedRect(outputSizes, m_SurfaceWidth, m_SurfaceHeight);
        Size size = rect.GetFixedSize(false, 0);
        m_PreviewWidth = size.getWidth();
        m_PreviewHeight = size.getHeight();

        // Still Image Size
        //@J-
        outputSizes = map.getOutputSizes(m_StillFormat);
        //@J+
        if (null == outputSizes)
        {
            CDLog._td("CVCamera2 OutputSizes null");
            return;
        }
        // The requested still size is the input here and is replaced by the picked size.
        // vOpenCamera sets the request again on each open.
        rect = new CDFixedRect(outputSizes, m_StillWidth, m_StillHeight);
        size = rect.GetFixedSize(false, 1);
        m_StillWidth = size.getWidth();
        m_StillHeight = size.getHeight();

        // Flash
        //@J-
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        //@J+
        if (available == null)
        {
            // A missing flash key counts as no flash.
            m_FlashSupported = false;
        }
        else
        {
            m_FlashSupported = available;
        }

        // View Rect 
        m_CameraOrientation.UpdateLayout(this, v_Info, m_PreviewWidth, m_PreviewHeight, m_ViewRectMode);
    }

    /**
     * Returns the first camera id whose facing matches, running GetCameraParams for that camera
     * only. A NullPointerException thrown inside GetCameraParams is caught, and the id already
     * found is still returned.
     */
    protected String GetCameraInfo(CameraManager manager, int facing)
    {
        String cameraId = null;
        try
        {
            //@J-
            for (String id : manager.getCameraIdList())
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                //@J-
                Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                //@J+
                if (cameraFacing != null && cameraFacing == facing)
                {
                    cameraId = id;
                    GetCameraParams(characteristics);
                    break;
                }
            }
        }
        catch (CameraAccessException | NullPointerException e)
        {
            e.printStackTrace();
        }

        return cameraId;
    }

    /**
     * A negative facing, such as -1, selects the back camera. Setup waits for the surface if it is
     * not yet created.
     */
    public void vOpenCamera(int nFacing, int nStillWidth, int nStillHeight, int nStillImageFormat, int nViewRectMode)
    {
        m_Facing = nFacing;
        if (m_Facing < 0)
        {
            m_Facing = CameraCharacteristics.LENS_FACING_BACK;
        }
        m_StillWidth = nStillWidth;
        m_StillHeight = nStillHeight;
        m_StillFormat = nStillImageFormat;
        m_ViewRectMode = nViewRectMode;
        // The camera is looked up again for this facing and still size.
        m_CameraId = null;

        m_IsOpenCamera = true;
        // When the surface is not ready, rOnSurfaceCreate starts setup later because
        // m_IsOpenCamera is now set.
        if (m_IsSurfaceCreate) 
        {
            StartInitCamera();
        }
    }

    /**
     * All paths that begin setup go through here: open, surface creation and the permission
     * answer.
     */
    protected void StartInitCamera()
    {
        DoInitCamera();
    }

    protected void DoInitCamera()
    {
        // An existing session or device means setup already ran, so repeated calls do nothing
        // until vCloseCamera clears them.
        if (m_Session != null || m_Device != null)
        {
            return;
        }
        // Without the grant, the open waits for the answer and starts again once it is granted.
        if (!CRPermit.GHandle().vCheckPermit(Manifest.permission.CAMERA))
        {
            CRPermit.GHandle().vRequestPermit(Manifest.permission.CAMERA, null, new CRPermit.IRPermitDelegate()
            {
                @Override
                public void vOnRequestPermissionsResult(int requestCode, String permissions, int grantResult)
                {
                    // A denial clears the open request. A grant resumes setup only if the open is
                    // still requested and the surface exists.
                    m_IsOpenCamera = m_IsOpenCamera && grantResult == CRPermit.PERMIT_GRANTED;
                    if (m_IsOpenCamera && m_IsSurfaceCreate)
                    {
                        StartInitCamera();
                    }
                }
            });
            return;
        }

        //@J-
        CameraManager manager = (CameraManager) CRAppInfo.gActivity.getSystemService(Context.CAMERA_SERVICE);
        //@J+
        if (manager == null)
        {
            return;
        }

        // The id is cleared by vOpenCamera, so camera parameters and layout are computed on the
        // first successful lookup after each open.
        if (m_CameraId == null)
        {
            // If no camera matches, the id stays null and the next attempt repeats the lookup.
            m_CameraId = GetCameraInfo(manager, m_Facing);
            if (m_CameraId == null)
            {
                return;
            }
        }

        int count = m_ImageCount;
        if (m_ImageReader != null)
        {
            // The reader is rebuilt on each setup because the still size or format may have
            // changed since the last open.
            m_ImageReader.close();
        }
        // Uses the still size that GetCameraParams just chose.
        m_ImageReader = ImageReader.newInstance(m_StillWidth, m_StillHeight, m_StillFormat, count);
        // With a null handler the listener runs on the looper of the thread that calls this.
        m_ImageReader.setOnImageAvailableListener(m_OnImageAvailableListener, null);

        // openCamera returns at once, and the device arrives later through the callbacks below.
        try
        {
            //@J-
            manager.openCamera(m_CameraId, new CameraDevice.StateCallback()
            {
                @Override
                public void onOpened(@NonNull CameraDevice camera)
                {
                    // The session can only be built once the device exists. These callbacks run on
                    // m_HandlerBackgroud. A camera closed while the open was pending has no reader;
                    // the device is then closed at once.
                    if (m_ImageReader == null)
                    {
                        camera.close();
                        return;
                    }
                    // The device must be stored before InitSession, which builds requests and the
                    // session from it.
                    m_Device = camera;
                    InitSession();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera)
                {
                    CDLog._td("CVCamera2.onDisconnected");
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error)
                {
                    // Errors are only logged, and the device field is left as it is.
                    CDLog._td("CVCamera2.onError = %d", error);
                    switch (error)
                    {
                    default:
                        break;
                    }
                }
            }, m_HandlerBackgroud);
            //@J+
        }
        catch (SecurityException | CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Releases the session, then the device, then the reader, and each is cleared. Nulling the
     * reader is what makes a late onOpened close its device. It is harmless to call when nothing
     * is open.
     */
    public void vCloseCamera()
    {
        m_IsOpenCamera = false;
        if (null != m_Session)
        {
            m_Session.close();
            m_Session = null;
        }
        if (null != m_Device)
        {
            m_Device.close();
            m_Device = null;
        }
        if (null != m_ImageReader)
        {
            m_ImageReader.close();
            m_ImageReader = null;
        }
    }

    /**
     * Both output surfaces must be passed when the session is built, since capture requests may
     * only target surfaces the session was configured with.
     */
    protected void InitSession()
    {
        // We set up a CaptureRequest.Builder with the output Surface.
        SurfaceTexture texture = getSurfaceTexture();
        // The buffer size is set before the Surface is made, so preview frames arrive at the
        // chosen preview size.
        texture.setDefaultBufferSize(m_PreviewWidth, m_PreviewHeight);
        Surface surfacePreview = new Surface(texture);
        try
        {
            m_BuilderPreview = m_Device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            m_BuilderPreview.addTarget(surfacePreview);

            Surface surfaceStillImage = m_ImageReader.getSurface();
            if (surfaceStillImage == null)
            {
                // Without a reader surface no session is built, and the device stays open without
                // a preview.
                return;
            }

            List<Surface> listSurface = Arrays.asList(surfacePreview, surfaceStillImage);
            m_Device.createCaptureSession(listSurface, new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    // A vCloseCamera that runs before configuration finishes nulls the device, and
                    // the new session is then left unused.
                    if (m_Device == null)
                    {
                        return;
                    }
                    m_Session = session;
                    try
                    {
                        // Auto focus should be continuous for camera preview.
                        m_BuilderPreview.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                        CaptureRequest request = m_BuilderPreview.build();
                        // The repeating preview reports every result to m_CaptureCallback_Capture.
                        // In STATE_PREVIEW those results change nothing.
                        m_Session.setRepeatingRequest(request, m_CaptureCallback_Capture, null);

                        // Called directly, so vSetCameraCaptureListener must have set a delegate
                        // before the session is configured.
                        m_EventCameraCapture.vOnCamera_Init(CVCamera2.this);
                    }
                    catch (CameraAccessException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session)
                {

                }
            }, null);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    //@J+
    protected void LockFocus()
    {
        // The state is set before the trigger goes out so the first result is read as waiting for
        // the lock. The trigger rides on a single capture, and the builder is then set back to
        // idle so the repeating preview does not send it again.
        try
        {
            // Tell the camera to lock focus.
            m_BuilderPreview.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell m_CaptureCallback_Capture to wait for the lock.
            m_CaptureState = STATE_WAITING_LOCK;

            //@J-
            CaptureRequest request = m_BuilderPreview.build();
            //@J+
            m_Session.capture(request, m_CaptureCallback_Capture, null);
            m_BuilderPreview.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // Starts the count of passive focus results that DoCapture compares with
            // LOCK_FOCUS_MAX.
            m_LockFocusCount = 0;
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a one-off focus cancel, then restarts the repeating preview that DoCaptureStillImage
     * stopped, with the state back in STATE_PREVIEW.
     */
    protected void UnlockFocus()
    {
        //@J+  
        CDLog._td("CVCamera2.UnlockFocus = %d", m_CaptureState);
        //@J-  
        try
        {
            // Reset the auto-focus trigger
            m_BuilderPreview.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            //@J-
            m_Session.capture(m_BuilderPreview.build(), m_CaptureCallback_Capture, null);
            //@J+
            // After this, the camera will go back to the normal state of preview, whose repeating
            // request carries no trigger.
            m_BuilderPreview.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

            // Set before the repeating request, so results from the new preview are ignored by
            // DoCapture.
            m_CaptureState = STATE_PREVIEW;
            //@J-
            CaptureRequest request = m_BuilderPreview.build();
            //@J+
            m_Session.setRepeatingRequest(request, m_CaptureCallback_Capture, null);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Steps the still capture on each result. From WAITING_LOCK, a locked focus with converged or
     * absent exposure shoots at once, and otherwise a precapture starts. WAITING_PRECAPTURE moves
     * on once exposure reports PRECAPTURE or FLASH_REQUIRED, and WAITING_NON_PRECAPTURE shoots
     * once exposure leaves PRECAPTURE.
     */
    protected void DoCapture(CaptureResult result)
    {
        //@J-  
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        //@J+

        switch (m_CaptureState)
        {
        case STATE_PREVIEW:
        {
            // We have nothing to do when the camera preview is working normally.
            break;
        }
        case STATE_WAITING_LOCK:
        {
            //@J+  
            CDLog._td("CVCamera2.DoCapture: STATE_WAITING_LOCK = %d", afState);
            //@J-  
            if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE || CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState
                    || CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState)
            {
                // A count of zero or more means no shot has been sent. The 101st passive or
                // inactive result sends one, and DoCaptureStillImage then sets the count to -1 so
                // no second shot follows.
                if (m_LockFocusCount >= 0)
                {
                    m_LockFocusCount++;
                    if (m_LockFocusCount > LOCK_FOCUS_MAX)
                    {
                        CDLog._td("CVCamera2.DoCapture: %d > %d", m_LockFocusCount, LOCK_FOCUS_MAX);
                        DoCaptureStillImage();
                    }
                }
            }
            else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)
            {

                // An absent exposure state counts as converged.
                if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED)
                {
                    m_CaptureState = STATE_PICTURE_TAKEN;
                    DoCaptureStillImage();
                }
                else
                {
                    DoPreCaptureStillImage();
                }
            }
            break;
        }
        case STATE_WAITING_PRECAPTURE:
        {
            // CONTROL_AE_STATE can be null on some devices
            if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED)
            {
                // The precapture sequence has started, and the next step waits for it to end.
                m_CaptureState = STATE_WAITING_NON_PRECAPTURE;
            }
            break;
        }
        case STATE_WAITING_NON_PRECAPTURE:
        {
            // CONTROL_AE_STATE can be null on some devices
            if (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE)
            {
                // Exposure has left precapture, or reports nothing, so the shot is taken.
                m_CaptureState = STATE_PICTURE_TAKEN;
                DoCaptureStillImage();
            }
            break;
        }
        // Results are ignored here until UnlockFocus returns the state to STATE_PREVIEW.
        case STATE_PICTURE_TAKEN:
        {
            break;
        }
        }
    }

    /**
     * Starts the exposure precapture with a single triggered capture, after a focus lock whose
     * exposure has not yet converged.
     */
    protected void DoPreCaptureStillImage()
    {
        try
        {
            // This is how to tell the camera to trigger.
            m_BuilderPreview.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell m_CaptureCallback_Capture to wait for the precapture sequence to be set.
            m_CaptureState = STATE_WAITING_PRECAPTURE;
            //@J-
            m_Session.capture(m_BuilderPreview.build(), m_CaptureCallback_Capture, null);
            //@J+
            // The trigger is sent once; the preview builder goes back to idle.
            m_BuilderPreview.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a still request aimed only at the reader, stops the repeating preview, and sends the
     * shot. When the shot completes, UnlockFocus restarts the preview.
     */
    protected void DoCaptureStillImage()
    {
        if (m_Device == null)
        {
            return;
        }
        // Marks the shot as sent so the focus timeout in DoCapture cannot send it again.
        m_LockFocusCount = -1;
        //@J+  
        CDLog._td("CVCamera2.DoCaptureStillImage = %d", m_CaptureState);
        //@J-    
        try
        {
            // This is the CaptureRequest.Builder that we use to take a picture.
            m_BuilderStillImage = m_Device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader surface is targeted, so the still frame reaches onImageAvailable and
            // not the preview.
            m_BuilderStillImage.addTarget(m_ImageReader.getSurface());

            // Use the same AF mode as the preview.
            m_BuilderStillImage.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            //@J-
            CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback()
            {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
                {
                    UnlockFocus();
                }
            };
            //@J+

            m_Session.stopRepeating();
            // The preview is stopped first so the still request is not queued behind repeating
            // preview frames.
            m_Session.capture(m_BuilderStillImage.build(), CaptureCallback, null);
            //@J+   
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ignored unless vOpenCamera has been called and its session is configured. m_CaptureLockFlag
     * counts images that arrive after this call.
     */
    public void vCaptureStillImage()
    {
        if (!m_IsOpenCamera || m_Session == null)
        {
            return;
        }

        m_CaptureLockFlag = 0;
        LockFocus();
    }

    /**
     * Runs once for each image the reader produces. With no delegate set the image is neither
     * acquired nor closed.
     */
    public ImageReader.OnImageAvailableListener m_OnImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            if (m_EventCameraCapture == null)
            {
                return;
            }
            CDLog._td("CVCamera2.OnImageAvailableListener = %s", reader.toString());
            //@J+
            m_CaptureLockFlag++;
            // acquireNextImage returns null when no image is waiting.
            Image image = reader.acquireNextImage();
            if (image == null)
            {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int format = image.getFormat();

            Image.Plane[] a_Plane = image.getPlanes();
            // Only plane 0 is used. For formats with several planes, the others are not passed on.
            if (a_Plane.length <= 0)
            {
                return;
            }
            Image.Plane plane = a_Plane[0];
            ByteBuffer buffer = plane.getBuffer();
            // The buffer length is set to the plane's limit before copying, so the whole plane, up
            // to its limit, fits into the shared array.
            m_CaptureBuffer.SetLength(buffer.limit());
            buffer.get(m_CaptureBuffer.GetBuffer(), 0, m_CaptureBuffer.GetLength());
            // The row stride is passed so the delegate can step through rows that may be padded
            // beyond the width.
            int Stride = plane.getRowStride();

            //@J-
            m_EventCameraCapture.vOnCamera_Frame(this, null, m_CaptureBuffer.GetBuffer(), m_CaptureBuffer.GetLength(), width, height, Stride, format, null);
            //@J+

            image.close();
        }
    };
}
