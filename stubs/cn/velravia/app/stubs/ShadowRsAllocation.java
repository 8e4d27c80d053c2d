/*
 * Stand-in for the memory behind a RenderScript allocation (android.renderscript.Allocation)
 * under Robolectric, where the driver keeps nothing: the cells of a 1D allocation live here as
 * little-endian bytes, so copyFrom and copyTo of int[], short[], byte[] and float[] move real data
 * (the public methods still make their own type checks) and script kernels read and write them.
 */
package cn.velravia.app.stubs;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSInvalidStateException;
import android.renderscript.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Allocation.class)
public class ShadowRsAllocation
{
	@RealObject
	private Allocation	m_Real;
	private ByteBuffer	m_Data;

	/** The cells, little-endian, one element after another; position 0, limit the whole size. */
	public ByteBuffer vGetData()
	{
		if (ReflectionHelpers.<Boolean>getField(m_Real, "mDestroyed"))
		{
			throw new RSInvalidStateException("using a destroyed object.");
		}
		if (m_Data == null)
		{
			Type type = m_Real.getType();
			m_Data = ByteBuffer.allocate(type.getCount() * type.getElement().getBytesSize());
		}
		ByteBuffer data = m_Data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		data.clear();
		return data;
	}

	/** Where copyFrom of any primitive array ends for a 1D allocation. */
	@Implementation
	protected void copy1DRangeFromUnchecked(int off, int count, Object array, Element.DataType dt, int arrayLen)
	{
		int eSize = m_Real.getType().getElement().getBytesSize();
		if (arrayLen * sArrayItemSize(array) < count * eSize)
		{
			throw new RSIllegalArgumentException("Array too small for allocation type.");
		}
		if (off < 0 || count < 1 || off + count > m_Real.getType().getCount())
		{
			throw new RSIllegalArgumentException("Overflow, Available count " + m_Real.getType().getCount()
					+ ", got " + count + " at offset " + off + ".");
		}
		ByteBuffer data = vGetData();
		data.position(off * eSize);
		data.limit(off * eSize + count * eSize);
		sMove(array, data, true);
	}

	/** Where copyTo of any primitive array ends. */
	@Implementation
	protected void copyTo(Object array, Element.DataType dt, int arrayLen)
	{
		ByteBuffer data = vGetData();
		if (arrayLen * sArrayItemSize(array) < data.capacity())
		{
			throw new RSIllegalArgumentException("Size of output array cannot be smaller than size of allocation.");
		}
		sMove(array, data, false);
	}

	private static int sArrayItemSize(Object array)
	{
		if (array instanceof byte[])
			return 1;
		if (array instanceof short[])
			return 2;
		if (array instanceof int[] || array instanceof float[])
			return 4;
		throw new RSIllegalArgumentException("Object passed is not an array of primitives.");
	}

	/** Copies data.remaining() bytes between the array's first items and data. */
	private static void sMove(Object array, ByteBuffer data, boolean toData)
	{
		int n = data.remaining() / sArrayItemSize(array);
		if (array instanceof byte[])
		{
			if (toData) data.put((byte[]) array, 0, n); else data.get((byte[]) array, 0, n);
		}
		else if (array instanceof short[])
		{
			if (toData) data.asShortBuffer().put((short[]) array, 0, n); else data.asShortBuffer().get((short[]) array, 0, n);
		}
		else if (array instanceof int[])
		{
			if (toData) data.asIntBuffer().put((int[]) array, 0, n); else data.asIntBuffer().get((int[]) array, 0, n);
		}
		else
		{
			if (toData) data.asFloatBuffer().put((float[]) array, 0, n); else data.asFloatBuffer().get((float[]) array, 0, n);
		}
	}
}
