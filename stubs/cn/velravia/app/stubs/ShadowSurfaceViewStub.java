package cn.velravia.app.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for a SurfaceView's surface (Robolectric's holder gives no canvas): once the view is
 * laid out, the holder's lockCanvas gives a canvas over a buffer of the view's size,
 * unlockCanvasAndPost shows that buffer, and the view draws the last frame posted, so screenshots
 * and tests see what the app drew there, as the compositor would show it on a device.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewStub extends ShadowSurfaceView
{
	@RealObject
	private SurfaceView m_View;
	private Bitmap m_Drawing;
	private Bitmap m_Shown;
	private final Holder m_Holder = new Holder();

	private class Holder extends FakeSurfaceHolder
	{
		@Override
		public Canvas lockCanvas()
		{
			if (m_View.getWidth() <= 0 || m_View.getHeight() <= 0)
			{
				return null;
			}
			m_Drawing = Bitmap.createBitmap(m_View.getWidth(), m_View.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(m_Drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			m_Shown = m_Drawing;
			m_View.postInvalidate();
		}

		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, m_View.getWidth(), m_View.getHeight());
		}
	}

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return m_Holder;
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas)
	{
		if (m_Shown != null)
		{
			canvas.drawBitmap(m_Shown, 0, 0, null);
		}
	}

	/** The last frame the app posted, or null. */
	public Bitmap frame()
	{
		return m_Shown;
	}
}
