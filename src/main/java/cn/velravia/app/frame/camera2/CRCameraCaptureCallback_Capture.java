/*
 * Passes the results of a camera2 capture to one CVCamera2. Partial results arriving during the
 * capture and the final total result both go to DoCapture, so one request can call it several
 * times. TotalCaptureResult is a CaptureResult, so a single DoCapture signature accepts both
 * kinds.
 */
package cn.velravia.app.frame.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * 拍照回调: 把进行中和完成的结果交给 CVCamera2.DoCapture
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CRCameraCaptureCallback_Capture extends CameraCaptureSession.CaptureCallback
{
    /**
     * The camera that receives every result; it is set once, in the constructor.
     */
    private final CVCamera2 m_Camera;

    public CRCameraCaptureCallback_Capture(CVCamera2 _Camera)
    {
        m_Camera = _Camera;
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult)
    {
        m_Camera.DoCapture(partialResult);
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
    {
        m_Camera.DoCapture(result);
    }
}
