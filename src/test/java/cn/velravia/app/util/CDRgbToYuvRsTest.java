package cn.velravia.app.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class CDRgbToYuvRsTest
{
	private final Bitmap bmp = Bitmap.createBitmap(new int[] {
			0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF000000,
			0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000}, 4, 2, Bitmap.Config.ARGB_8888);

	/** The bitmap's bytes, rewound, as FRMMovie hands a frame over. */
	private ByteBuffer bytes()
	{
		ByteBuffer buf = ByteBuffer.allocate(4 * 2 * 4);
		bmp.copyPixelsToBuffer(buf);
		buf.position(0);
		return buf;
	}

	/** A 4x2 frame handed over as FRMMovie does (the bitmap's bytes) becomes I420: Y, then U, then V. */
	@Test
	public void knownColoursGiveBt601Planes()
	{
		CDRgbToYuvRs rs = new CDRgbToYuvRs(RuntimeEnvironment.getApplication(), 4, 2);
		byte[] yuv = rs.GetYUV420Planar(bytes());
		rs.RefRelease();
		// Y: red 82, green 144, blue 41, black 16, white 235; U, V of the red and the blue block.
		assertArrayEquals(new byte[] {82, (byte) 144, 41, 16, (byte) 235, (byte) 235, 16, 16,
				90, (byte) 240, (byte) 240, 110}, yuv);
	}

	/** Handed over as the Bitmap itself (as CMPicBitmap does), the frame gives the same planes. */
	@Test
	public void bitmapGivesSamePlanesAsItsBytes()
	{
		CDRgbToYuvRs rs = new CDRgbToYuvRs(RuntimeEnvironment.getApplication(), 4, 2);
		byte[] yuv = rs.GetYUV420Planar(bytes()).clone();
		assertArrayEquals(yuv, rs.GetYUV420Planar(bmp));
		rs.RefRelease();
	}
}
