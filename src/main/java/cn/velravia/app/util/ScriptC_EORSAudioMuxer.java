/*
 * Wraps a RenderScript script loaded from an app raw resource and exposes three of its globals and
 * one kernel to Java. Each setter writes a value into the script global at a fixed slot index and
 * keeps a Java-side copy, which the matching getter returns without reading back from the script.
 * forEach_root launches kernel 0 with no input allocation and an output of U8 elements. Any data
 * the kernel needs besides that output can only reach it through these globals, so they must be
 * set before the launch.
 */
package cn.velravia.app.util;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_EORSAudioMuxer extends ScriptC {
    /**
     * Looked up at run time as a raw resource in the app package. If no raw resource of this name
     * exists, getIdentifier returns 0, which is not a valid resource id.
     */
    private static final String __rs_resource_name = "eorsaudiomuxer";
    // Constructor
    public  ScriptC_EORSAudioMuxer(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     __rs_resource_name, "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_EORSAudioMuxer(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        // Only the Java copy starts at 0 and nothing is sent to the script here, so get_Volume1
        // reports 0 until set_Volume1 is called, whatever the script itself holds.
        mExportVar_Volume1 = 0.000000f;
        __F32 = Element.F32(rs);
        __U8 = Element.U8(rs);
    }

    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_F32;
    /**
     * Slots 0 to 2 select script globals by position. Each index must match the global's place in
     * the script, or setVar writes a different global.
     */
    private final static int mExportVarIdx_inputAllocation0 = 0;
    private android.renderscript.Allocation mExportVar_inputAllocation0;
    /**
     * Synchronized with the other setters on this object, so the script write and the cached copy
     * change in one step. The unsynchronized getter can still see the older copy while this runs.
     */
    public synchronized void set_inputAllocation0(android.renderscript.Allocation v) {
        setVar(mExportVarIdx_inputAllocation0, v);
        mExportVar_inputAllocation0 = v;
    }

    public android.renderscript.Allocation get_inputAllocation0() {
        return mExportVar_inputAllocation0;
    }

    /**
     * A handle to this global that another script's kernel output can be connected to, for example
     * in a ScriptGroup, instead of setting it directly.
     */
    public Script.FieldID getFieldID_inputAllocation0() {
        return createFieldID(mExportVarIdx_inputAllocation0, null);
    }

    private final static int mExportVarIdx_inputAllocation1 = 1;
    private android.renderscript.Allocation mExportVar_inputAllocation1;
    public synchronized void set_inputAllocation1(android.renderscript.Allocation v) {
        setVar(mExportVarIdx_inputAllocation1, v);
        mExportVar_inputAllocation1 = v;
    }

    public android.renderscript.Allocation get_inputAllocation1() {
        return mExportVar_inputAllocation1;
    }

    public Script.FieldID getFieldID_inputAllocation1() {
        return createFieldID(mExportVarIdx_inputAllocation1, null);
    }

    private final static int mExportVarIdx_Volume1 = 2;
    private float mExportVar_Volume1;
    public synchronized void set_Volume1(float v) {
        setVar(mExportVarIdx_Volume1, v);
        mExportVar_Volume1 = v;
    }

    public float get_Volume1() {
        return mExportVar_Volume1;
    }

    public Script.FieldID getFieldID_Volume1() {
        return createFieldID(mExportVarIdx_Volume1, null);
    }

    private Element __ALLOCATION;
    private Element __F32;
    /**
     * Of the three elements, only this one is used: forEach_root checks the output against it.
     */
    private Element __U8;

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        // Kernel handle for root, used when chaining this kernel with other scripts in a
        // ScriptGroup.
        return createKernelID(mExportForEachIdx_root, 42, null, null);
    }

    public void forEach_root(Allocation aout) {
        // Null launch options run the kernel over the whole output allocation.
        forEach_root(aout, null);
    }

    public void forEach_root(Allocation aout, LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // Passes no input allocation and no user data, so the kernel iterates only over aout's
        // cells.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null, sc);
    }

}
