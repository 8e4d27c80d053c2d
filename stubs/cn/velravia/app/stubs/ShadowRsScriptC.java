/*
 * Stand-in for RenderScript's script loader (android.renderscript.ScriptC) under Robolectric: a
 * generated binding (ScriptC_xxx) is created without bitcode (its raw resource id is 0 here) and
 * gets a script id of its own; its kernel runs on the CPU in RsKernels, found by the binding's
 * __rs_resource_name. It extends ShadowRsScript, since a binding's shadow is this class.
 */
package cn.velravia.app.stubs;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptC.class)
public class ShadowRsScriptC extends ShadowRsScript
{
	private static final AtomicLong s_NextID = new AtomicLong(0x5C000000L);

	@Implementation
	protected static long internalCreate(RenderScript rs, Resources resources, int resourceID)
	{
		return s_NextID.incrementAndGet();
	}
}
