/*
 * Converts bitmaps or raw pixel buffers of a fixed size to YUV 4:2:0 planar bytes with a compiled
 * RenderScript script. The constructor fixes width and height, builds the context, script and
 * allocations, and hands the script the plane offsets and size; each GetYUV420Planar overload
 * loads pixels as ints into m_BufferIn, runs forEach_root, copies the result to m_BufferOut and
 * logs elapsed time. RefRelease frees everything, after which no method can run.
 */
package cn.velravia.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import cn.velravia.app.inc.CDLog;

import java.nio.ByteBuffer;

public class CDRgbToYuvRs {
	// RenderScript
	private RenderScript		m_RenderScript		= null;
	// 编译得到的可执行类(算法)
	private ScriptC_EORSRgbToYuv	m_ScriptC			= null;
	// 内存的分配(输入)
	private Allocation			m_AllocInput		= null;
	// 内存的分配(输出)
	private Allocation			m_AllocOutput		= null;

	private int[]				m_BufferIn			= null;
	private byte[]				m_BufferOut			= null;

	// 宽
	private int					m_Width;
	// 高
	private int					m_Height;

	public CDRgbToYuvRs(Context aContext, int aWidth, int aHeight) {
		m_Width = aWidth;
		m_Height = aHeight;

		m_RenderScript = RenderScript.create(aContext);

		m_ScriptC = new ScriptC_EORSRgbToYuv(m_RenderScript);

		// For 640×480 this is 460800, used for both allocations and both arrays, though only the
		// first width×height ints of input are filled.
		int tSize = m_Width * m_Height * 3 / 2;
		m_AllocInput = Allocation.createSized(m_RenderScript, Element.U32(m_RenderScript), tSize);
		m_AllocOutput = Allocation.createSized(m_RenderScript, Element.U8(m_RenderScript), tSize);
		// The script also receives the input allocation as a global, beside the forEach argument.
		m_ScriptC.set_inputAllocation(m_AllocInput);

		m_ScriptC.set_Element_Width(m_Width);
		m_ScriptC.set_Element_Height(m_Height);
		m_ScriptC.set_Element_Size(tSize);

		int tYPos = 0;
		int tUPos = tYPos + m_Width * m_Height;
		// For 640×480 the U plane starts at 307200 and V at 384000.
		int tVPos = tUPos + m_Width * m_Height / 4;
		m_ScriptC.set_Element_IndexY(tYPos);
		m_ScriptC.set_Element_IndexU(tUPos);
		m_ScriptC.set_Element_IndexV(tVPos);

		m_BufferIn = new int[tSize];
		m_BufferOut = new byte[tSize];
	}

	public void RefRelease() {
		m_BufferIn = null;
		m_BufferOut = null;

		if (m_AllocInput != null) {
			m_AllocInput.destroy();
			m_AllocInput = null;
		}

		if (m_AllocOutput != null) {
			m_AllocOutput.destroy();
			m_AllocOutput = null;
		}

		if (m_ScriptC != null) {
			m_ScriptC.destroy();
			m_ScriptC = null;
		}

		if (m_RenderScript != null) {
			m_RenderScript.destroy();
			m_RenderScript = null;
		}
	}

	public byte[] GetYUV420Planar(Bitmap aBitmap) {
		long tTime = System.currentTimeMillis();

		int tWidth = aBitmap.getWidth();
		int tHeight = aBitmap.getHeight();
		if (m_Width != tWidth || m_Height != tHeight) {
			return null;
		}

		// The kernel takes the bitmap's bytes as the ByteBuffer overload gets them, not ARGB ints.
		ByteBuffer tBitBuf = ByteBuffer.allocate(tWidth * tHeight * 4);
		// copyPixelsToBuffer advances the buffer's position, and asIntBuffer starts from that
		// position, so it is reset to 0 before reading.
		aBitmap.copyPixelsToBuffer(tBitBuf);
		tBitBuf.position(0);
		tBitBuf.asIntBuffer().get(m_BufferIn, 0, tWidth * tHeight);

		// 关联到输入(内存)
		m_AllocInput.copyFrom(m_BufferIn);

		// 处理
		m_ScriptC.forEach_root(m_AllocInput, m_AllocOutput);

		// 把结果写回到输出(内存)
		m_AllocOutput.copyTo(m_BufferOut);

		CDLog._td("RenderScript: Time = %d", System.currentTimeMillis() - tTime);

		// The same array is returned each call and is overwritten by the next conversion.
		return m_BufferOut;
	}

	public byte[] GetYUV420Planar(ByteBuffer aBitBuf){
		long tTime = System.currentTimeMillis();
		
		// Reads limit()/4 ints from the buffer's current position in its byte order; the position
		// is not reset here, so the caller must set it, and more ints than m_BufferIn holds
		// throws.
		aBitBuf.asIntBuffer().get(m_BufferIn,0,aBitBuf.limit()/4);
		
		// 关联到输入(内存)
		m_AllocInput.copyFrom(m_BufferIn);

		// 处理
		m_ScriptC.forEach_root(m_AllocInput, m_AllocOutput);

		// 把结果写回到输出(内存)
		m_AllocOutput.copyTo(m_BufferOut);

		CDLog._td("RenderScript: Time = %d", System.currentTimeMillis() - tTime);

		return m_BufferOut;
	}
}
