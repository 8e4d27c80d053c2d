/*
 * Converts a 4x2 frame of known colours to I420 with CDRgbToYuv. It checks eight Y bytes, then two
 * U bytes and two V bytes, one pair per 2x2 block.
 */
package cn.velravia.app.util;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class CDRgbToYuvTest
{
	/** The same 4x2 frame as CDRgbToYuvRsTest gives the same I420 planes, and red gives red's Y, U, V. */
	@Test
	public void knownColoursGiveBt601Planes()
	{
		Bitmap bmp = Bitmap.createBitmap(new int[] {
				0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF000000,
				0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000}, 4, 2, Bitmap.Config.ARGB_8888);
		CDRgbToYuv rgb = new CDRgbToYuv(RuntimeEnvironment.getApplication());
		rgb.Start(4, 2);
		// Keeps GetBufferSize bytes, 12 for 4x2: 8 Y, 2 U and 2 V.
		byte[] yuv = Arrays.copyOf(rgb.GetYUV420Planar(bmp), rgb.GetBufferSize());
		assertArrayEquals(new byte[] {82, (byte) 144, 41, 16, (byte) 235, (byte) 235, 16, 16,
				90, (byte) 240, (byte) 240, 110}, yuv);
		// For a single pixel the result is Y, U and V as ints.
		assertArrayEquals(new int[] {82, 90, 240}, rgb.GetYuv420sp(0xFFFF0000));
	}
}
