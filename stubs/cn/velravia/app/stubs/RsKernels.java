/*
 * Stand-in for the compiled RenderScript kernels the app ships as raw resources (there is no
 * bitcode, and no RenderScript driver, under Robolectric): the root kernel of each script the
 * jobs use, run on the CPU over every cell of the output allocation, reading the script's globals
 * as ShadowRsScript keeps them (indices as in the generated ScriptC_ bindings).
 *
 * Pixels are U32 cells as the callers make them: a Bitmap's bytes (copyPixelsToBuffer, alpha
 * premultiplied) read through ByteBuffer.asIntBuffer, big-endian. On a device those bytes are
 * R, G, B, A, so a cell is R << 24 | G << 16 | B << 8 | A; Robolectric's native graphics stores
 * B, G, R, A instead, so the place of red and blue is read off this host's Bitmap once.
 */
package cn.velravia.app.stubs;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.robolectric.shadow.api.Shadow;

public final class RsKernels
{
	private RsKernels()
	{
	}

	public static void Run(String script, int slot, ShadowRsScript vars, Allocation ain, Allocation aout)
	{
		if (slot != 0)
		{
			throw new RSRuntimeException("No kernel " + slot + " in script " + script);
		}
		switch (String.valueOf(script))
		{
			case "eorsrgbtoyuv":
				RgbToYuv(vars, aout);
				break;
			case "eorsimagealpha":
				ImageAlpha(vars, aout);
				break;
			case "eorsaudiomuxer":
				AudioMuxer(vars, aout);
				break;
			default:
				throw new RSRuntimeException("No CPU kernel for script " + script);
		}
	}

	/** Shift of red in a cell: 24 where a Bitmap's bytes start with red, else 8; blue has the other. */
	private static int s_RedShift = -1;

	private static int sRedShift()
	{
		if (s_RedShift < 0)
		{
			ByteBuffer buf = ByteBuffer.allocate(4);
			Bitmap.createBitmap(new int[] {0xFFFF0000}, 1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(buf);
			s_RedShift = buf.get(0) == (byte) 0xff ? 24 : 8;
		}
		return s_RedShift;
	}

	private static ByteBuffer sData(Allocation a)
	{
		return ((ShadowRsAllocation) Shadow.extract(a)).vGetData();
	}

	private static int sClamp(int v, int min, int max)
	{
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * eorsrgbtoyuv: globals inputAllocation(0, U32 pixels), Element_Width(1), Element_Height(2),
	 * Element_IndexY(4), Element_IndexU(5), Element_IndexV(6). Output cell x is a byte of an I420
	 * frame: Y for every pixel, U and V from the top-left pixel of each 2x2 block, with the BT.601
	 * integer formula of CDRgbToYuv.GetYUV420Planar, clamped to 0..255.
	 */
	private static void RgbToYuv(ShadowRsScript vars, Allocation aout)
	{
		IntBuffer in = sData(vars.vGetAllocation(0)).asIntBuffer();
		ByteBuffer out = sData(aout);
		int w = vars.vGetInt(1);
		int h = vars.vGetInt(2);
		int posY = vars.vGetInt(4);
		int posU = vars.vGetInt(5);
		int posV = vars.vGetInt(6);
		int cw = w / 2;
		int redShift = sRedShift();
		for (int x = 0; x < out.capacity(); x++)
		{
			int p;
			int plane;
			if (x >= posY && x < posY + w * h)
			{
				p = x - posY;
				plane = 0;
			}
			else if (x >= posU && x < posU + cw * (h / 2))
			{
				p = (x - posU) / cw * 2 * w + (x - posU) % cw * 2;
				plane = 1;
			}
			else if (x >= posV && x < posV + cw * (h / 2))
			{
				p = (x - posV) / cw * 2 * w + (x - posV) % cw * 2;
				plane = 2;
			}
			else
			{
				continue;
			}
			int c = in.get(p);
			int r = (c >>> redShift) & 0xff;
			int g = (c >> 16) & 0xff;
			int b = (c >>> (32 - redShift)) & 0xff;
			int v;
			if (plane == 0)
				v = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
			else if (plane == 1)
				v = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
			else
				v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
			out.put(x, (byte) sClamp(v, 0, 255));
		}
	}

	/**
	 * eorsimagealpha: globals GTInput0(0, background), GTInput1(1, overlay), both GTWidth(2) x
	 * GTHeight(3) pixels, and GTPosX(4), GTPosY(5). Output pixel (x, y) is the overlay's pixel
	 * (x + GTPosX, y + GTPosY) drawn over the background's pixel (x, y) (source-over on the
	 * premultiplied channels); where that overlay pixel lies outside the overlay, the background.
	 * So CMPrjInfo.MergePicImage, passing -m_PosX and -m_PosY, puts the overlay's top-left corner
	 * at (m_PosX, m_PosY), where the editor draws it.
	 */
	private static void ImageAlpha(ShadowRsScript vars, Allocation aout)
	{
		IntBuffer bg = sData(vars.vGetAllocation(0)).asIntBuffer();
		IntBuffer ov = sData(vars.vGetAllocation(1)).asIntBuffer();
		IntBuffer out = sData(aout).asIntBuffer();
		int w = vars.vGetInt(2);
		int h = vars.vGetInt(3);
		int posX = vars.vGetInt(4);
		int posY = vars.vGetInt(5);
		int n = Math.min(w * h, out.capacity());
		for (int i = 0; i < n; i++)
		{
			int c = bg.get(i);
			int sx = i % w + posX;
			int sy = i / w + posY;
			if (sx >= 0 && sx < w && sy >= 0 && sy < h)
			{
				int o = ov.get(sy * w + sx);
				int keep = 255 - (o & 0xff);
				int m = 0;
				for (int shift = 0; shift < 32; shift += 8)
				{
					int ch = ((o >>> shift) & 0xff) + (((c >>> shift) & 0xff) * keep + 127) / 255;
					m |= sClamp(ch, 0, 255) << shift;
				}
				c = m;
			}
			out.put(i, c);
		}
	}

	/**
	 * eorsaudiomuxer: globals inputAllocation0(0, the mix so far), inputAllocation1(1, the next
	 * wave), Volume1(2). The U8 cells hold 16-bit little-endian samples (stereo interleaved); each
	 * output sample is mix + wave * Volume1, truncated and clamped to 16 bits.
	 */
	private static void AudioMuxer(ShadowRsScript vars, Allocation aout)
	{
		ByteBuffer in0 = sData(vars.vGetAllocation(0));
		ByteBuffer in1 = sData(vars.vGetAllocation(1));
		ByteBuffer out = sData(aout);
		float volume = vars.vGetFloat(2);
		for (int x = 0; x + 1 < out.capacity(); x += 2)
		{
			int m = (int) (in0.getShort(x) + in1.getShort(x) * volume);
			out.putShort(x, (short) sClamp(m, Short.MIN_VALUE, Short.MAX_VALUE));
		}
	}
}
