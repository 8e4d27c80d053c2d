/*
 * Stand-in for a running RenderScript script (android.renderscript.Script) under Robolectric:
 * setVar keeps each exported global by its index, and forEach runs the root kernel of the
 * binding's script (its __rs_resource_name) on the CPU through RsKernels.
 */
package cn.velravia.app.stubs;

import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.FieldPacker;
import android.renderscript.Script;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Script.class)
public class ShadowRsScript
{
	@RealObject
	private Script					m_Real;
	private final Map<Integer, Object>	m_Vars	= new HashMap<>();

	@Implementation
	protected void setVar(int index, int v)
	{
		m_Vars.put(index, v);
	}

	@Implementation
	protected void setVar(int index, float v)
	{
		m_Vars.put(index, v);
	}

	@Implementation
	protected void setVar(int index, BaseObj o)
	{
		m_Vars.put(index, o);
	}

	/** The value last set at index; a global never set reads as 0, as in the script. */
	public Object vGetVar(int index)
	{
		Object v = m_Vars.get(index);
		return v == null ? Integer.valueOf(0) : v;
	}

	public int vGetInt(int index)
	{
		return ((Number) vGetVar(index)).intValue();
	}

	public float vGetFloat(int index)
	{
		return ((Number) vGetVar(index)).floatValue();
	}

	public Allocation vGetAllocation(int index)
	{
		return (Allocation) m_Vars.get(index);
	}

	@Implementation
	protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc)
	{
		String name = ReflectionHelpers.getStaticField(m_Real.getClass(), "__rs_resource_name");
		RsKernels.Run(name, slot, this, ain, aout);
	}
}
