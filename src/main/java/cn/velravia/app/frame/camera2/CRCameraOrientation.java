package cn.velravia.app.frame.camera2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.EORInfo;

public class CRCameraOrientation
{
	/**
	 * Maps a display rotation to the degrees used by GetOrientation; a rotation with no entry
	 * reads as 0.
	 */
	public static final SparseIntArray ORIENTATIONS = new SparseIntArray();
	static
	{
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

	protected int m_WindowOrientation;
	protected int m_WindowRotation;
	protected int m_SensorOrientation;
	protected boolean m_SwapXY;
	public CRCameraOrientation(Context activity)
	{
		m_WindowRotation = CRAppInfo.gActivity.getWindowManager().getDefaultDisplay().getRotation();
		m_WindowOrientation = activity.getResources().getConfiguration().orientation;
	}

	protected int GetOrientation(int dRotation)
	{
		// Result is always in 0..359. Example: ROTATION_0 (90) with sensor 90 gives (90 + 90 +
		// 270) % 360 = 90.
		return (ORIENTATIONS.get(dRotation) + m_SensorOrientation + 270) % 360;
	}

	/**
	 * Must be called before UpdateLayout. Any other window rotation leaves m_SwapXY false.
	 */
	public void SetSensorOrientation(int dSensorOrientation)
	{
		m_SensorOrientation = dSensorOrientation;
		// Swap the camera width height if the sensor is rotated against the window.
		m_SwapXY = false;
		switch (m_WindowRotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			if (m_SensorOrientation == 90 || m_SensorOrientation == 270)
			{
				m_SwapXY = true;
			}
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			if (m_SensorOrientation == 0 || m_SensorOrientation == 180)
			{
				m_SwapXY = true;
			}
			break;
		}
	}

	/**
	 * dWindowWidth and dWindowHeight hold half sizes, so the rect is resized around its original
	 * center. A zero content height makes the float ratio infinite or NaN. VIEW_RECT_MODE_FREE and
	 * any unknown mode keep the window size.
	 */
	public void UpdateLayout(View vielayoutView, EORInfo vinfo, int dContentWidth, int dConentHeight, int dViewRectMode)
	{
		// Window
		RectF RectWindow = vinfo.v_Rect;

		// To the window center
		float centerX = RectWindow.centerX();
		float centerY = RectWindow.centerY();
		// Half of the window size
		float dWindowWidth = RectWindow.width() / 2;
		float dWindowHeight = RectWindow.height() / 2;
		// Resize rect
		// VIEW_RECT_MODE_FREE == dViewRectMode fill the window
		// VIEW_RECT_MODE_IN == dViewRectMode window fill the content
		if (CVCamera2.VIEW_RECT_MODE_IN == dViewRectMode)
		{
			// Example: half window 540x960 (ratio 0.5625) with 4:3 content (1.333) is not wider,
			// so the half height becomes 540 / 1.333 = 405 and the rect fits inside the window.
			float dRatioOfContent = (float) dContentWidth / dConentHeight;
			float dRatioOfWindow = dWindowWidth / dWindowHeight;

			// If the window is wider than the content, calculate the width
			// Otherwise calculate the height
			if (dRatioOfWindow > dRatioOfContent)
			{
				dWindowWidth = dWindowHeight * dRatioOfContent;
			}
			else
			{
				dWindowHeight = dWindowWidth / dRatioOfContent;
			}
		}
		// VIEW_RECT_MODE_WIDTH == dViewRectMode window fill the width of preview
		else if (CVCamera2.VIEW_RECT_MODE_WIDTH == dViewRectMode)
		{
			float ActSize = (float) dContentWidth / dConentHeight;
			// Calculate the height
			dWindowHeight = dWindowWidth / ActSize;
		}
		// VIEW_RECT_MODE_HEIGHT == dViewRectMode window fill the height of preview
		else if (CVCamera2.VIEW_RECT_MODE_HEIGHT == dViewRectMode)
		{
			float ActSize = (float) dContentWidth / dConentHeight;
			// Calculate the width
			dWindowWidth = dWindowHeight * ActSize;
		}
		// VIEW_RECT_MODE_OUT == dViewRectMode window in the preview but fill the width or height
		else if (CVCamera2.VIEW_RECT_MODE_OUT == dViewRectMode)
		{
			// The opposite of IN: the rect grows until it covers the window, so one side extends
			// past it.
			float dRatioOfContent = (float) dContentWidth / dConentHeight;
			float dRatioOfWindow = dWindowWidth / dWindowHeight;

			// If the window is narrower than the content, calculate the width
			// Otherwise calculate the height
			if (dRatioOfWindow < dRatioOfContent)
			{
				dWindowWidth = dWindowHeight * dRatioOfContent;
			}
			else
			{
				dWindowHeight = dWindowWidth / dRatioOfContent;
			}
		}

		// Set window
		if (Configuration.ORIENTATION_LANDSCAPE == m_WindowOrientation)
		{
			// In landscape the half width and half height are exchanged before the view is rotated
			// below.
			vinfo.v_Rect.set(centerX - dWindowHeight, centerY - dWindowWidth,
					centerX + dWindowHeight, centerY + dWindowWidth);
			vinfo.vSetLayout(vielayoutView);
			// Rotate
			float rotation = vielayoutView.getRotation();
			// Example: ROTATION_90 (1) gives -90, ROTATION_270 (3) gives 90 and ROTATION_0 gives
			// -180. setRotation is called only when the value changes.
			float rotationtarget = (m_WindowRotation - 2) * 90;
			if (rotation != rotationtarget)
			{
				vielayoutView.setRotation(rotationtarget);
			}
		}
		else
		{
			vinfo.v_Rect.set(centerX - dWindowWidth, centerY - dWindowHeight,
					centerX + dWindowWidth, centerY + dWindowHeight);
			vinfo.vSetLayout(vielayoutView);
		}
	}
}
