/*
 * Wraps one of two camera views chosen by the device's API level: CVCamera1 below Lollipop (API
 * 21) and CVCamera2 from Lollipop on. Construction builds only the matching view, and each method
 * repeats the same version check to forward to it, leaving the other field null. The static
 * factories build from JSON and either return the view itself or add it to a CVPanel and return
 * the wrapper. Opening, capturing and closing all go through the chosen view.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.camera2.CVCamera2;
import cn.velravia.app.frame.delegate.IRCameraDelegate;
import cn.velravia.app.frame.delegate.IRView;

import org.json.JSONException;
import org.json.JSONObject;

public class CVCamera implements IRView
{
	/**
	 * Read by every dispatch in this class; only the field matching its value at construction is
	 * built, so calls go to that one.
	 */
	public static int v_CameraBuildVersion = Build.VERSION.SDK_INT;

	/**
	 * Lens codes for the camera views' vOpenCamera; this wrapper opens only LENS_FACING_BACK.
	 */
	public static final int LENS_FACING_FRONT = 0;
	public static final int LENS_FACING_BACK = 1;
	public static final int LENS_FACING_EXTERNAL = 2;

	/**
	 * Returns only the chosen view and drops the wrapper; any attaching to the parent is left to
	 * the CVCamera1 or CVCamera2 constructor.
	 */
	public static View vCreateCamera(String v_Name, JSONObject v_Json, ViewGroup v_Parent)
	{
		CVCamera mcamera = new CVCamera(v_Name, v_Json, v_Parent);
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			return mcamera.m_Camera1;
		}
		else
		{
			return mcamera.m_Camera2;
		}
	}
	/**
	 * Returns null when the string is not valid JSON.
	 */
	public static View vCreateCamera(String v_Name, String v_Json, ViewGroup v_Parent)
	{
		try
		{
			return vCreateCamera(v_Name, new JSONObject(v_Json), v_Parent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the string is not valid JSON, and nothing is added to the panel.
	 */
	public static CVCamera vCreateCameraPanel(CVPanel v_Panel, String v_Name, String v_Json)
	{
		try
		{
			return vCreateCameraPanel(v_Panel, v_Name, new JSONObject(v_Json));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null name is replaced by one from EORInfo.vCreateName("camera"). The panel is both the
	 * view's parent and the registry it is added to under that name, and the wrapper is returned
	 * so the caller can open, capture and close.
	 */
	public static CVCamera vCreateCameraPanel(CVPanel v_Panel, String v_Name, JSONObject v_Json)
	{
		// 设置默认
		String v_CameraName = v_Name;
		if(v_CameraName == null) v_CameraName = EORInfo.vCreateName("camera");
		View ret = null;
		CVCamera mcamera = new CVCamera(v_CameraName, v_Json, v_Panel);

		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			ret = mcamera.m_Camera1;
		}
		else
		{
			ret = mcamera.m_Camera2;
		}

		if(ret != null) v_Panel.vAddChild(v_CameraName, ret);
		return mcamera;
	}

	public CVCamera1					m_Camera1;
	public CVCamera2					m_Camera2;

	/**
	 * Builds an unconfigured view from the context alone.
	 */
	public CVCamera(Context context)
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			m_Camera1 = new CVCamera1(context);
		}
		else
		{
			m_Camera2 = new CVCamera2(context);
		}
	}

	/**
	 * A parse failure leaves both camera fields null.
	 */
	public CVCamera(String v_Name, String v_Json, ViewGroup v_Parent)
	{
		vCreate(v_Name, v_Json, v_Parent);
	}

	public CVCamera(String v_Name, JSONObject v_Json, ViewGroup v_Parent)
	{
		vCreate(v_Name, v_Json, v_Parent);
	}

	public void vCreate(String v_Name, String v_Json, ViewGroup v_Parent)
	{
		try
		{
			vCreate(v_Name, new JSONObject(v_Json), v_Parent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void vCreate(String v_Name, JSONObject v_Json, ViewGroup v_Parent)
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			m_Camera1 = new CVCamera1(v_Name, v_Json, v_Parent);
		}
		else
		{
			m_Camera2 = new CVCamera2(v_Name, v_Json, v_Parent);
		}
	}

	public void vOpenCamera(int w, int h, int format, boolean mirror)
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			// Camera2 takes format as its still format and 0 as its view mode. Neither view mirrors,
			// so mirror is unused. Camera1 waits for its surface when it does not exist yet. Both
			// open the back lens.
			m_Camera1.vOpenCamera(LENS_FACING_BACK, w, h, format, !m_Camera1.getHolder().getSurface().isValid());
		}
		else
		{
			m_Camera2.vOpenCamera(LENS_FACING_BACK, w, h, format, 0);
		}
	}

	public void vOpenCamera(int w, int h, boolean mirror)
	{
		// The default format is JPEG.
		vOpenCamera(w, h, ImageFormat.JPEG, mirror);
	}

	public void vCloseCamera()
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			m_Camera1.vCloseCamera();
		}
		else
		{
			m_Camera2.vCloseCamera();
		}
	}

	public void vPause()
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{

		}
		else
		{

		}
	}

	/**
	 * The two views name this setter differently; both get the same delegate.
	 */
	public void vSetCameraFrameListener(IRCameraDelegate v_Delegate)
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			m_Camera1.vSetCameraFrameListener(v_Delegate);
		}
		else
		{
			m_Camera2.vSetCameraSurfaceDelegare(v_Delegate);
		}
	}

	public void vSetCameraCaptureListener(IRCameraDelegate v_Delegate)
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			m_Camera1.vSetCameraCaptureListener(v_Delegate);
		}
		else
		{
			m_Camera2.vSetCameraCaptureListener(v_Delegate);
		}
	}

	public void vCaptureStillImage()
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP)
		{
			m_Camera1.vCaptureStillImage();
		}
		else
		{
			m_Camera2.vCaptureStillImage();
		}
	}

	//////////////////////////////////////////////////////////////
	/// Frame IView
	//////////////////////////////////////////////////////////////

	@Override
	public String vGetName()
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP) return this.m_Camera1.v_Info.v_Name;
		else return this.m_Camera2.v_Info.v_Name;

	}

	@Override
	public EORInfo vGetInfo()
	{
		if(v_CameraBuildVersion < Build.VERSION_CODES.LOLLIPOP) return this.m_Camera1.v_Info;
		else return this.m_Camera2.v_Info;
	}

	/**
	 * Geometry calls reach only the Camera2 view; below Lollipop, these three methods do nothing.
	 */
	@Override
	public void vSetRect(float v_LX, float v_TY, float v_DX, float v_DY)
	{
		if(v_CameraBuildVersion >= Build.VERSION_CODES.LOLLIPOP) this.m_Camera2.vSetRect(v_LX, v_TY, v_DX, v_DY);
	}

	@Override
	public void vSetSize(float v_DX, float v_DY)
	{
		if(v_CameraBuildVersion >= Build.VERSION_CODES.LOLLIPOP) this.m_Camera2.vSetSize(v_DX, v_DY);
	}

	@Override
	public void vSetPos(float v_LX, float v_TY)
	{
		if(v_CameraBuildVersion >= Build.VERSION_CODES.LOLLIPOP) this.m_Camera2.vSetPos(v_LX, v_TY);
	}

	/**
	 * Visibility and enablement are fixed: the getters report true and the setters ignore their
	 * argument.
	 */
	@Override
	public boolean vGetVisible()
	{
		return true;
	}

	@Override
	public void vSetVisible(boolean v_Visible)
	{
	}

	@Override
	public boolean vGetEnable()
	{
		return true;
	}

	@Override
	public void vSetEnable(boolean v_Enable)
	{
	}
}
