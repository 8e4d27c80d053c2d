/*
 * Wraps a RenderScript script loaded from an app raw resource and exposes six of its globals plus
 * one kernel. Allocation globals fill slots 0 and 1 and int globals fill slots 2 to 5. Each setter
 * writes into the script at its slot and stores a copy that the getter returns without reading
 * back. forEach_root runs kernel 0 over an output of U32 elements with no input allocation, so
 * both allocations and the four ints must be set before launching. Except for the class and
 * resource names, it matches ScriptC_EORSEditColorLightness slot for slot.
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

public class ScriptC_EORSEditColorSaturation extends ScriptC {
    /**
     * Looked up as a raw resource of the app package when the one-argument constructor runs. A
     * missing resource yields id 0 from getIdentifier.
     */
    private static final String __rs_resource_name = "eorseditcolorsaturation";
    // Constructor
    public  ScriptC_EORSEditColorSaturation(RenderScript rs) {
        // Takes resources and package from the RenderScript context's application, so the script
        // must be packaged there.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     __rs_resource_name, "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_EORSEditColorSaturation(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        // Only the Java copies are zeroed and no value is pushed, so each getter returns 0 until
        // its setter is called.
        mExportVar_GTWidth = 0;
        __I32 = Element.I32(rs);
        mExportVar_GTHeight = 0;
        mExportVar_GTPosX = 0;
        mExportVar_GTPosY = 0;
        __U32 = Element.U32(rs);
    }

    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    private Element __ALLOCATION;
    private Element __I32;
    private Element __U32;

    /**
     * These positional slots must follow the script's global order. Changing an index redirects
     * every setVar for that global.
     */
    private final static int mExportVarIdx_GTInput0 = 0;
    private android.renderscript.Allocation mExportVar_GTInput0;
    /**
     * Shares the object lock with the other setters, keeping the script write and the cached copy
     * in step. Getters read the copy unlocked.
     */
    public synchronized void set_GTInput0(android.renderscript.Allocation v) {
        setVar(mExportVarIdx_GTInput0, v);
        mExportVar_GTInput0 = v;
    }

    public android.renderscript.Allocation get_GTInput0() {
        return mExportVar_GTInput0;
    }

    /**
     * Identifies this global as a target when another kernel's output is connected to it, for
     * example in a ScriptGroup.
     */
    public Script.FieldID getFieldID_GTInput0() {
        return createFieldID(mExportVarIdx_GTInput0, null);
    }

    private final static int mExportVarIdx_GTInput1 = 1;
    private android.renderscript.Allocation mExportVar_GTInput1;
    public synchronized void set_GTInput1(android.renderscript.Allocation v) {
        setVar(mExportVarIdx_GTInput1, v);
        mExportVar_GTInput1 = v;
    }

    public android.renderscript.Allocation get_GTInput1() {
        return mExportVar_GTInput1;
    }

    public Script.FieldID getFieldID_GTInput1() {
        return createFieldID(mExportVarIdx_GTInput1, null);
    }

    private final static int mExportVarIdx_GTWidth = 2;
    private int mExportVar_GTWidth;
    public synchronized void set_GTWidth(int v) {
        setVar(mExportVarIdx_GTWidth, v);
        // The copy only tracks this setter. For example, after set_GTWidth(1080), get_GTWidth
        // returns 1080 even if the script changes the global later.
        mExportVar_GTWidth = v;
    }

    public int get_GTWidth() {
        return mExportVar_GTWidth;
    }

    public Script.FieldID getFieldID_GTWidth() {
        return createFieldID(mExportVarIdx_GTWidth, null);
    }

    private final static int mExportVarIdx_GTHeight = 3;
    private int mExportVar_GTHeight;
    public synchronized void set_GTHeight(int v) {
        setVar(mExportVarIdx_GTHeight, v);
        mExportVar_GTHeight = v;
    }

    public int get_GTHeight() {
        return mExportVar_GTHeight;
    }

    public Script.FieldID getFieldID_GTHeight() {
        return createFieldID(mExportVarIdx_GTHeight, null);
    }

    private final static int mExportVarIdx_GTPosX = 4;
    private int mExportVar_GTPosX;
    public synchronized void set_GTPosX(int v) {
        setVar(mExportVarIdx_GTPosX, v);
        mExportVar_GTPosX = v;
    }

    public int get_GTPosX() {
        return mExportVar_GTPosX;
    }

    public Script.FieldID getFieldID_GTPosX() {
        return createFieldID(mExportVarIdx_GTPosX, null);
    }

    private final static int mExportVarIdx_GTPosY = 5;
    private int mExportVar_GTPosY;
    public synchronized void set_GTPosY(int v) {
        setVar(mExportVarIdx_GTPosY, v);
        mExportVar_GTPosY = v;
    }

    public int get_GTPosY() {
        return mExportVar_GTPosY;
    }

    public Script.FieldID getFieldID_GTPosY() {
        return createFieldID(mExportVarIdx_GTPosY, null);
    }

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        // Kernel handle for root, used to add this kernel to a ScriptGroup.
        return createKernelID(mExportForEachIdx_root, 42, null, null);
    }

    public void forEach_root(Allocation aout) {
        // Null launch options process every cell of aout.
        forEach_root(aout, null);
    }

    public void forEach_root(Allocation aout, LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // With a null input and no user data, the kernel walks only aout's cells and depends on
        // the globals for everything else.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null, sc);
    }

}
