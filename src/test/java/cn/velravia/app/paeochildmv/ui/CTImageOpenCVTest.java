/*
 * Exercises the photo editor's page straightening, clockwise rotation, colour-to-alpha and colour
 * strength on synthetic bitmaps. Each test loads a photo with LoadPhoto and runs one or more Edit
 * calls. It then fetches the result with GetImageView or GetTempImageView, both of which fill the
 * m_BitmapView that Pixel reads.
 */
package cn.velravia.app.paeochildmv.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import cn.velravia.app.opencv.JNICOpenCVImages;
import cn.velravia.app.util.JNICInc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CTImageOpenCVTest
{
	/**
	 * One editor serves every step of a test, and each LoadPhoto replaces the photo it edits.
	 */
	private final CTImageOpenCV m_CV = new CTImageOpenCV();

	@Before
	public void LoadLibrary()
	{
		// The app loads EOChildMV at start (CMMainData.InitData), before any photo is edited.
		JNICInc.JNIVerTest();
	}

	/** Left part in vLeft, the rest in vRight. */
	private static Bitmap Photo(int w, int h, int vLeft, int vRight)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The right colour fills the whole bitmap first, and then the left half is painted over
		// it; for w = 1200 that covers columns 0 to 599.
		canvas.drawColor(vRight);
		Paint paint = new Paint();
		paint.setColor(vLeft);
		canvas.drawRect(0, 0, w / 2f, h, paint);
		return bmp;
	}

	private int Pixel(int x, int y)
	{
		// Reads whatever the last GetImageView or GetTempImageView call produced, so one of them
		// must run before it.
		return m_CV.m_BitmapView.getPixel(x, y);
	}

	private void AssertNear(int r, int g, int b, int vPixel)
	{
		// Allows one step per channel for rounding and ignores alpha; a failure message shows the
		// pixel in hex.
		assertTrue(Integer.toHexString(vPixel), Math.abs(Color.red(vPixel) - r) <= 1 && Math.abs(Color.green(vPixel) - g) <= 1 && Math.abs(Color.blue(vPixel) - b) <= 1);
	}

	@Test
	public void splitTransformStraightensPageOrWarns()
	{
		Bitmap bmp = Photo(1200, 900, Color.DKGRAY, Color.DKGRAY);
		Path page = new Path();
		// A white quadrilateral on dark grey, skewed so that straightening has to correct its
		// perspective.
		page.moveTo(200, 150); page.lineTo(1000, 100); page.lineTo(1050, 800); page.lineTo(150, 750); page.close();
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		new Canvas(bmp).drawPath(page, white);
		m_CV.LoadPhoto(bmp);
		assertEquals(4, m_CV.EditSplitTransform());
		m_CV.GetImageView();
		// The output is 864x480 whatever the photo's size, and pixels 21 in from opposite corners
		// are white, so the page fills the frame.
		assertEquals(864, m_CV.m_BitmapView.getWidth());
		assertEquals(480, m_CV.m_BitmapView.getHeight());
		assertTrue(Color.red(Pixel(20, 20)) > 200 && Color.red(Pixel(843, 459)) > 200);

		// no page: the middle is scaled to 864x480 with a warning
		m_CV.LoadPhoto(Photo(1200, 900, Color.RED, Color.BLUE));
		assertEquals(0, m_CV.EditSplitTransform());
		m_CV.GetImageView();
		// Red at the left edge and blue at the right show that the whole middle is kept, unwarped.
		assertEquals(Color.RED, Pixel(10, 240));
		assertEquals(Color.BLUE, Pixel(853, 240));
		// An empty Mat passed straight to the native call gives a negative result.
		assertTrue(JNICOpenCVImages.CSplitTransform(JNICOpenCVImages.CMatNew(0, 0), 864, 480) < 0);
	}

	@Test
	public void rotateTurnsClockwise()
	{
		m_CV.LoadPhoto(Photo(1000, 600, Color.RED, Color.BLUE));
		m_CV.EditRotate90();
		m_CV.GetImageView();
		assertTrue(m_CV.m_BitmapView.getHeight() > m_CV.m_BitmapView.getWidth());
		// A clockwise turn moves the red left half of the landscape photo to the top and the blue
		// right half to the bottom.
		assertEquals(Color.RED, Pixel(432, 5));
		assertEquals(Color.BLUE, Pixel(432, m_CV.m_BitmapView.getHeight() - 5));
	}

	@Test
	public void colourToAlphaByRangeAndByPoint()
	{
		m_CV.LoadPhoto(Photo(864, 480, Color.RED, Color.WHITE));
		// Type 1 clears the red half and leaves white opaque; the point is not used by this check.
		m_CV.EditColorAlpha(1, 0, 0);
		m_CV.GetImageView();
		assertEquals(0, Color.alpha(Pixel(100, 100)));
		assertEquals(Color.WHITE, Pixel(700, 100));
		// type 0: the colour at the point, here white
		m_CV.EditColorAlpha(0, 700, 100);
		m_CV.GetImageView();
		assertEquals(0, Color.alpha(Pixel(700, 100)));
	}

	@Test
	public void strengthEditsTempOnly()
	{
		m_CV.LoadPhoto(Photo(864, 480, Color.rgb(200, 50, 50), Color.rgb(200, 50, 50)));
		// The preview of a uniform rgb(200, 50, 50) with these arguments comes out a grey of about
		// 95.
		m_CV.EditColorStrength(0, -100);
		m_CV.GetTempImageView();
		AssertNear(95, 95, 95, Pixel(10, 10));
		// lightness from the photo, not from the previous preview
		m_CV.EditColorStrength(50, 0);
		m_CV.GetTempImageView();
		AssertNear(228, 153, 153, Pixel(10, 10));
		// The saved image keeps the photo's colours, so strength edits change only the preview.
		m_CV.GetImageView();
		assertEquals(Color.rgb(200, 50, 50), Pixel(10, 10));
	}
}
