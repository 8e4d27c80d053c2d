/*
 * Shows a camera preview on a SurfaceView and passes each NV21 preview frame to a frame listener.
 * vOpenCamera stores the size and opens the camera. In auto mode InitCamera waits for
 * surfaceCreated; otherwise it runs at once. InitCamera sets parameters, orientation and focus,
 * hooks the preview callback and starts the preview on m_Holder. surfaceDestroyed and vCloseCamera
 * release the camera, and surfaceCreated reopens it only in auto mode.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRCameraDelegate;
import cn.velravia.app.inc.CDJson;

import java.io.IOException;

import org.json.JSONObject;

//****************************************************************************************
public class CVCamera1 extends SurfaceView implements SurfaceHolder.Callback {
	//------------------------------------------------------------------------------------
	public EORInfo v_Info = new EORInfo();
	public SurfaceHolder m_Holder;
	public Handler m_Handler;
	protected IRCameraDelegate m_EventCameraFrame = null;
	protected IRCameraDelegate m_EventCameraCapture = null;
	/**
	 * Requested camera size as given to vOpenCamera. The preview itself is sized from m_FrameWidth
	 * and m_FrameHeight, which receive the same values.
	 */
	public int m_CameraWidth,m_CameraHeight;
	/**
	 * Passed through unchanged to the frame listener; nothing in this class assigns it.
	 */
	public int m_FrameType;
	public int m_FrameWidth,m_FrameHeight;
	/**
	 * When true, InitCamera is deferred to surfaceCreated, so parameters and preview are applied
	 * only once the surface exists.
	 */
	public boolean m_CameraOpenAuto = false;

	public Camera m_Camera;
	
	//------------------------------------------------------------------------------------
	public CVCamera1(String name, JSONObject info, ViewGroup parent) {
		super(parent.getContext());
		vCreate(name,info,parent);
	}
	
	public CVCamera1(Context context) {
		super(context);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if ( m_CameraOpenAuto ) {
			// surfaceDestroyed released the camera, so it is opened again when the surface returns.
			if ( m_Camera == null ) m_Camera = Camera.open();
			InitCamera();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released whenever the surface goes away. In auto mode surfaceCreated opens
		// it again; otherwise a later preview needs vOpenCamera again.
		vCloseCamera();
	}
	
	//------------------------------------------------------------------------------------
	public void vSetCameraFrameListener(IRCameraDelegate action) {
		m_EventCameraFrame = action;
	}

	public void vSetCameraCaptureListener(IRCameraDelegate action) {
		m_EventCameraCapture = action;
	}

	@SuppressWarnings("deprecation")
	public void vCreate(String name, JSONObject info, ViewGroup parent) {
		if ( name == null ) name = EORInfo.vCreateName("camera1");
		//------------------------------------------------------------------
		this.setPadding(0, 0, 0, 0);
		v_Info.vLoadJson(name,info,parent);
		v_Info.vSetLayout(this);
		this.setBackgroundColor(CDJson.JIntHex(info, "back_color"));
		
		// The holder callback drives surfaceCreated and surfaceDestroyed, so both the auto-open
		// path and the release on surface loss depend on this registration.
		m_Holder = getHolder();
		m_Holder.addCallback(this);
		m_Handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				});
	}

	/**
	 * Requires m_Camera to be open. It needs the surface from m_Holder for a visible preview and
	 * ends by starting that preview.
	 */
	protected void InitCamera() {
		Camera.Parameters params = m_Camera.getParameters();
		params.setPreviewFormat(ImageFormat.NV21);
		params.setPreviewSize(m_FrameWidth,m_FrameHeight); //修改此处可以改变相机的分辨率
		params.set("orientation", "portrait");
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		m_Camera.setParameters(params);

		m_Camera.setDisplayOrientation(90); //预览旋转、拍照得到的图片也是相同方向 设为同样数值
		m_Camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				camera.cancelAutoFocus();
			}
		});
		
		// Registered only if a frame listener exists at this moment. A listener set after this
		// call gets no frames until the camera is initialised again.
		if (m_EventCameraFrame!=null) {
			m_Camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// Checked again because the listener field can change while frames arrive. An
					// NV21 frame holds width*height*3/2 bytes, for example 640x480 gives 460800,
					// and the frame width is also passed as the row stride.
					if (m_EventCameraFrame!=null)
						m_EventCameraFrame.vOnCamera_Frame(CVCamera1.this,camera,data,data.length,m_FrameWidth,m_FrameHeight,m_FrameWidth,m_FrameType,null);
				}
			});
		}
		
		// A failure to attach the display is only printed, and startPreview still runs.
		try {
			m_Camera.setPreviewDisplay(m_Holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_Camera.startPreview();
	}

	public void vOpenCamera(int cameratype,int width, int height, int frametype,boolean auto) {
		m_CameraWidth = width;
		m_CameraHeight = height;
		m_CameraOpenAuto = auto;

		m_FrameWidth = width;
		m_FrameHeight = height;
		m_CameraOpenAuto = auto;

		// Opened before the auto check so that surfaceCreated finds the camera already open and
		// skips its own Camera.open call.
		m_Camera = Camera.open();
			
		// in auto mode the camera is initialised once the surface exists
		if ( m_CameraOpenAuto ) {
			return;
		} 
		
		InitCamera();
	}

	public void vCloseCamera() {
		// Does nothing when no camera is open, so a call after surfaceDestroyed has already
		// released it is harmless. The preview callback is detached before the preview stops and
		// the camera is released.
		if (m_Camera != null) {
			m_Camera.setPreviewCallback(null);
			m_Camera.stopPreview();
			m_Camera.release();
			m_Camera = null;
		}
	}
	
	public void vCaptureStillImage() {
	}

	//------------------------------------------------------------------------------------
}
//****************************************************************************************
