/*
 * Checks that CDImageAlphaRs blends an overlay's pixel ints over a background's into an output
 * array, placed at an offset. The cells helper reads a bitmap's bytes as ints in memory order, and
 * the output ints go back into a bitmap in the same order so they can be compared as ARGB. The
 * second test reuses one instance for a smaller image.
 */
package cn.velravia.app.util.images;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class CDImageAlphaRsTest
{
	private static int[] cells(Bitmap bmp)
	{
		ByteBuffer buf = ByteBuffer.allocate(bmp.getByteCount());
		bmp.copyPixelsToBuffer(buf);
		buf.position(0);
		int[] cells = new int[bmp.getWidth() * bmp.getHeight()];
		// A ByteBuffer is big-endian by default, so each int holds four pixel bytes in memory
		// order, not a Color int.
		buf.asIntBuffer().get(cells);
		return cells;
	}

	/** An overlay at (2, 1), as CMPrjInfo.MergePicImage passes it: opaque red, then half green, over blue. */
	@Test
	public void overlayBlendsAtItsPosition()
	{
		int b = 0xFF0000FF;
		Bitmap bg = Bitmap.createBitmap(new int[] {b, b, b, b, b, b, b, b}, 4, 2, Bitmap.Config.ARGB_8888);
		Bitmap ov = Bitmap.createBitmap(new int[] {0xFFFF0000, 0x8000FF00, 0, 0, 0, 0, 0, 0}, 4, 2, Bitmap.Config.ARGB_8888);
		int[] out = new int[8];
		CDImageAlphaRs rs = new CDImageAlphaRs(RuntimeEnvironment.getApplication());
		// Offsets -2 and -1 put the overlay's top-left at column 2, row 1, so its two coloured
		// pixels land at indices 6 and 7.
		rs.StartRs(4, 2, cells(bg), cells(ov), -2, -1, out);
		rs.RefRelease();
		ByteBuffer buf = ByteBuffer.allocate(32);
		buf.asIntBuffer().put(out);
		Bitmap merged = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		merged.copyPixelsFromBuffer(buf);
		int[] px = new int[8];
		merged.getPixels(px, 0, 4, 0, 0, 4, 2);
		// Green at alpha 0x80 over blue gives green 255 * 128 / 255 = 0x80 and blue 255 - 128 =
		// 0x7F.
		assertArrayEquals(new int[] {b, b, b, b, b, b, 0xFFFF0000, 0xFF00807F}, px);
	}

	/** A smaller image after a larger one, with arrays of its own size. */
	@Test
	public void smallerImageAfterLargerOne()
	{
		CDImageAlphaRs rs = new CDImageAlphaRs(RuntimeEnvironment.getApplication());
		rs.StartRs(4, 2, new int[8], new int[8], 0, 0, new int[8]);
		int[] out = new int[2];
		// With a transparent overlay, the 2x1 output equals its blue background after the larger
		// call.
		rs.StartRs(2, 1, new int[] {0xFF0000FF, 0xFF0000FF}, new int[2], 0, 0, out);
		rs.RefRelease();
		assertArrayEquals(new int[] {0xFF0000FF, 0xFF0000FF}, out);
	}
}
