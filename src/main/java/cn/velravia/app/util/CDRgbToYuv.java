/*
 * Converts ARGB bitmaps of one fixed size into YUV 4:2:0 bytes, either on the CPU with integer
 * coefficients or through a RenderScript color-matrix intrinsic. Start sizes the buffers and
 * allocations for a width and height and loads the matrix; RgbToYuv runs a bitmap through the
 * intrinsic into m_BufferOutput, which ToYUV420Planar or ToYUV420SemiPlanar repack into
 * m_BufferYuv. GetYUV420Planar packs straight from pixels without the intrinsic. Each packing
 * method reuses and returns the one m_BufferYuv array, whose valid length GetBufferSize reports.
 */
package cn.velravia.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix4f;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.Type;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class CDRgbToYuv {
	// 所有的浮点数(4个分量、一次性输入)
	private FloatBuffer					m_BufferInput			= null;
	// 所有的浮点数(4个分量、输出)
	private FloatBuffer					m_BufferOutput			= null;
	/**
	 * Holds one ARGB int per pixel from getPixels, reused on every call so no per-frame allocation
	 * happens.
	 */
	private IntBuffer					m_BufferBitmap			= null;

	// 矩阵处理
	private ScriptIntrinsicColorMatrix	m_ScriptIntrinsicColorMatrix	= null;

	// RenderScript
	private RenderScript				m_RenderScript			= null;
	// 内容描述
	private Type						m_Type					= null;
	// 内存的分配(输入)
	private Allocation					m_AllocInput			= null;
	// 内存的分配(输出)
	private Allocation					m_AllocOutput			= null;

	// 宽
	private int							m_Width					= 0;
	// 高
	private int							m_Height				= 0;
	// 个数
	private int							m_Count					= 0;

	// YUV值(YUV420系列)
	private ByteBuffer					m_BufferYuv				= null;
	// YUV值长度(YUV420系列)
	private int							m_BufferYuvSize			= 0;
	// YUV值(Y的位置)
	private int							m_BufferYPos			= 0;
	// YUV值(U的位置)
	private int							m_BufferUPos			= 0;
	// YUV值(V的位置)
	private int							m_BufferVPos			= 0;

	/**
	 * The intrinsic is created only on API 19 and above; below that the field stays null.
	 */
	public CDRgbToYuv(Context aContext) {
		m_RenderScript = RenderScript.create(aContext);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			m_ScriptIntrinsicColorMatrix = ScriptIntrinsicColorMatrix.create(m_RenderScript);
		}
	}

	/**
	 * Frees only the intrinsic and the context; the allocations made by Start are freed by Stop.
	 */
	public void Release() {
		if (m_ScriptIntrinsicColorMatrix != null) {
			m_ScriptIntrinsicColorMatrix.destroy();
			m_ScriptIntrinsicColorMatrix = null;
		}

		if (m_RenderScript != null) {
			m_RenderScript.destroy();
			m_RenderScript = null;
		}
	}
	
	/**
	 * Stays 0 until a packing method runs, then equals 1.5 × pixel count, e.g. 640×480 gives
	 * 460800 bytes.
	 */
	public final int GetBufferSize() {
		return m_BufferYuvSize;
	}
	
	public void Start(int aWidth, int aHeight) {
		m_Width = aWidth;
		m_Height = aHeight;
		m_Count = m_Width * m_Height;
		// Each element is four floats, one pixel with its R, G, B and alpha channels.
		m_AllocInput = Allocation.createSized(m_RenderScript, Element.F32_4(m_RenderScript), m_Count);
		m_AllocOutput = Allocation.createSized(m_RenderScript, Element.F32_4(m_RenderScript), m_Count);

		m_BufferBitmap = IntBuffer.allocate(m_Count);
		m_BufferInput = FloatBuffer.allocate(m_Count * 4);
		m_BufferOutput = FloatBuffer.allocate(m_Count * 4);
		// Four bytes per pixel is more than the 1.5 bytes per pixel that 4:2:0 packing fills, so
		// the extra tail of the array is never written.
		m_BufferYuv = ByteBuffer.allocate(m_Count * 4);

		// 提前计算好矩阵系数(Y、U、V)
		Matrix4f tMatrix = new Matrix4f();
		// Per the labels, the first index is the input channel (R, G, B, A) and the second the
		// output component, so output 0 is Y, 1 is U, 2 is V and 3 passes alpha through; the
		// biases here stay zero because setAdd supplies them. A white pixel gives Y = 220/256 ×
		// 255 ≈ 219.1, plus 16 ≈ 235.1.
		tMatrix.loadIdentity();
		tMatrix.set(0, 0, 66f / 256f); // R
		tMatrix.set(1, 0, 129f / 256f); // G
		tMatrix.set(2, 0, 25f / 256f); // B
		tMatrix.set(3, 0, 0f); // Y Bias
		tMatrix.set(0, 1, -38f / 256f); // R
		tMatrix.set(1, 1, -74f / 256f); // G
		tMatrix.set(2, 1, 112f / 256f); // B
		tMatrix.set(3, 1, 0f); // U Bias
		tMatrix.set(0, 2, 112f / 256f); // R
		tMatrix.set(1, 2, -94f / 256f); // G
		tMatrix.set(2, 2, -18f / 256f); // B
		tMatrix.set(3, 2, 0f); // V Bias
		tMatrix.set(0, 3, 0f); // R
		tMatrix.set(1, 3, 0f); // G
		tMatrix.set(2, 3, 0f); // B
		tMatrix.set(3, 3, 1f); // Alpha
		m_ScriptIntrinsicColorMatrix.setColorMatrix(tMatrix);

		// 系数(Y、U、V)的偏移
		m_ScriptIntrinsicColorMatrix.setAdd(16f, 128f, 128f, 0f);
	}
	
	public void Stop() {
		if (m_Type != null) {
			m_Type.destroy();
			m_Type = null;
		}
		
		if (m_AllocOutput != null) {
			m_AllocOutput.destroy();
			m_AllocOutput = null;
		}
		
		if (m_AllocInput != null) {
			m_AllocInput.destroy();
			m_AllocInput = null;
		}
	}

	/**
	 * Needs Start first; a bitmap whose size differs from Start's is ignored without error.
	 */
	public void RgbToYuv(Bitmap aBitmap) {
		int tWidth = aBitmap.getWidth();
		int tHeight = aBitmap.getHeight();
		if (m_Width != tWidth || m_Height != tHeight) {
			return;
		}

		// 复制图像元素
		aBitmap.getPixels(m_BufferBitmap.array(), 0, m_Width, 0, 0, m_Width, m_Height);

		int[] tPixels = m_BufferBitmap.array();
		float[] tBuffer = m_BufferInput.array();

		int tLength = tPixels.length;
		// Guards the four-floats-per-pixel layout the loop below writes.
		if (tLength * 4 != tBuffer.length) {
			return;
		}

		// 拆分
		int p = 0;
		// Channels are written R, G, B as the matrix rows expect, and the top byte (alpha) lands in
		// the fourth float.
		for (int i = 0; i < tLength; i++) {
			int ele = tPixels[i];

			tBuffer[p] = (ele >> 16) & 0xff;
			p++;

			tBuffer[p] = (ele >> 8) & 0xff;
			p++;

			tBuffer[p] = (ele & 0xff);
			p++;

			tBuffer[p] = (ele >> 24) & 0xff;
			p++;
		}

		// 关联到输入(内存)
		m_AllocInput.copyFrom(m_BufferInput.array());

		// 处理
		m_ScriptIntrinsicColorMatrix.forEach(m_AllocInput, m_AllocOutput);

		// 把结果写回到输入(内存)
		m_AllocInput.copyTo(m_BufferInput.array());
		// 把结果写回到输出(内存)
		m_AllocOutput.copyTo(m_BufferOutput.array());
	}

	// int -> YUV
	public int[] GetYuv420sp(int aElement) {
		// '+' binds tighter than '>>', so each sum gets +128 for rounding before the shift. White
		// (255,255,255) gives Y = (56100+128)>>8 = 219, +16 = 235, and U = V = 128; results are
		// not clamped.
		int[] tYuv = new int[3];

		int tR = aElement >> 16 & 0xff;
		int tG = aElement >> 8 & 0xff;
		int tB = aElement & 0xff;

		tYuv[0] = (66 * tR + 129 * tG + 25 * tB + 128 >> 8) + 16;
		tYuv[1] = (-38 * tR - 74 * tG + 112 * tB + 128 >> 8) + 128;
		tYuv[2] = (112 * tR - 94 * tG - 18 * tB + 128 >> 8) + 128;

		return tYuv;
	}

	// YUV420 Planar
	public byte[] GetYUV420Planar(Bitmap aBitmap) {
		// 大小变了，放弃
		int tWidth = aBitmap.getWidth();
		int tHeight = aBitmap.getHeight();
		if (m_Width != tWidth || m_Height != tHeight) {
			return null;
		}

		// 每次处理相同的Size、不重新创建对象
		aBitmap.getPixels(m_BufferBitmap.array(), 0, m_Width, 0, 0, m_Width, m_Height);

		int[] tPixels = m_BufferBitmap.array();
		byte[] tBuffer = m_BufferYuv.array();

		// For a 4×4 image: Y fills 0..15, U 16..19, V 20..23, total 24 bytes.
		m_BufferYPos = 0;
		m_BufferUPos = m_Count;
		m_BufferVPos = m_Count + m_Count / 4;
		m_BufferYuvSize = m_Count + m_Count / 2;

		// 目标位置
		int cy = m_BufferYPos;
		int cu = m_BufferUPos;
		int cv = m_BufferVPos;

		int p = 0;

		int Y = 0, U = 0, V = 0, R = 0, G = 0, B = 0;

		for (int j = 0; j < m_Height; j++) {

			for (int i = 0; i < m_Width; i++) {

				int ele = tPixels[p++];

				R = (ele >> 16) & 0xff;
				G = (ele >> 8) & 0xff;
				B = ele & 0xff;

				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				if (Y < 0)
					Y = 0;
				if (Y > 255)
					Y = 255;

				tBuffer[cy++] = (byte) Y;

				// Chroma is taken from the top-left pixel of each 2×2 block, not averaged.
				if (((j & 1) == 0) && ((i & 1) == 0)) {
					U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
					V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

					if (U < 0)
						U = 0;
					if (U > 255)
						U = 255;

					tBuffer[cu++] = (byte) U;

					if (V < 0)
						V = 0;
					if (V > 255)
						V = 255;

					tBuffer[cv++] = (byte) V;
				}
			}

		}

		return tBuffer;
	}

	public byte[] ToYUV420Planar() {
		float[] tBufferOutput = m_BufferOutput.array();
		byte[] tBufferYuv = m_BufferYuv.array();

		m_BufferYPos = 0;
		m_BufferUPos = m_Count;
		m_BufferVPos = m_Count + m_Count / 4;
		m_BufferYuvSize = m_Count + m_Count / 2;

		// 目标位置
		int tY = m_BufferYPos;
		int tU = m_BufferUPos;
		int tV = m_BufferVPos;

		int p = 0;

		for (int j = 0; j < m_Height; j++) {

			for (int i = 0; i < m_Width; i++) {

				// Each pixel holds four output floats (Y, U, V, A); p moves by four whether or not
				// chroma is kept.
				tBufferYuv[tY] = ClampFloatToByte(tBufferOutput[p++]);

				if (((j & 1) == 0) && ((i & 1) == 0)) {
					tBufferYuv[tU] = ClampFloatToByte(tBufferOutput[p++]);
					tBufferYuv[tV] = ClampFloatToByte(tBufferOutput[p++]);

					tU++;
					tV++;
				} else {
					p++;
					p++;
				}

				p++;
				tY++;
			}

		}

		return tBufferYuv;
	}

	public byte[] ToYUV420SemiPlanar() {
		float[] tBufferOutput = m_BufferOutput.array();
		byte[] tBufferYuv = m_BufferYuv.array();

		m_BufferYPos = 0;
		m_BufferUPos = m_Count;
		// U and V share one start because they are stored interleaved as U,V pairs after the Y
		// plane.
		m_BufferVPos = m_Count;
		m_BufferYuvSize = m_Count + m_Count / 2;

		// 目标位置(UV交错存放)
		int tY = m_BufferYPos;
		int tU = m_BufferUPos;

		int p = 0;

		for (int j = 0; j < m_Height; j++) {
			for (int i = 0; i < m_Width; i++) {

				tBufferYuv[tY] = ClampFloatToByte(tBufferOutput[p++]);

				if (((j & 1) == 0) && ((i & 1) == 0)) {
					tBufferYuv[tU] = ClampFloatToByte(tBufferOutput[p++]);
					tU++;
					tBufferYuv[tU] = ClampFloatToByte(tBufferOutput[p++]);
					tU++;
				} else {
					p++;
					p++;
				}

				p++;
				tY++;
			}
		}

		return tBufferYuv;
	}

	public byte[] ToYV12() {
		return null;
	}

	public byte[] ToNV21() {
		return null;
	}

	public byte[] ToYUV420PackedPlanar() {
		return null;
	}

	// 限制到无符号字节范围(0~255)
	private final byte ClampFloatToByte(float aFloat) {
		if (aFloat < 0) {
			return 0;
		}

		if (aFloat > 255) {
			return (byte) 255;
		}

		return (byte) (int) aFloat;
	}
}
