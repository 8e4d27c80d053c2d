/*
 * Java side of a RenderScript script. The constructors load the compiled script from a raw
 * resource and keep U32 and U8 element descriptors. Each set_ method writes one exported global
 * into the script by its slot index and keeps a Java copy for the matching get_. forEach_root
 * checks the element types of both allocations before it launches the kernel. Globals reach the
 * script only through setVar, so they must be set before a launch for that launch to use them.
 */
package cn.velravia.app.util;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Binds the script stored as raw resource "eorsrgbtoyuv". Its kernel, root, reads U32 ARGB cells
 * and writes the U8 cells of an I420 frame.
 */
public class ScriptC_EORSRgbToYuv extends ScriptC {
    private static final String __rs_resource_name = "eorsrgbtoyuv";
    // Constructor
    public  ScriptC_EORSRgbToYuv(RenderScript rs) {
        // Resolves the resource id by name within the app's own package; getIdentifier returns 0
        // when no such raw resource exists.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     __rs_resource_name, "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_EORSRgbToYuv(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // These are built once here and reused by every type check in forEach_root.
        __U32 = Element.U32(rs);
        __U8 = Element.U8(rs);
    }

    private Element __U32;
    private Element __U8;

    /**
     * Slot indices follow the order of the exported globals in the compiled script, so setVar and
     * the script must agree on them.
     */
    private final static int mExportVarIdx_inputAllocation = 0;
    private Allocation mExportVar_inputAllocation;
    public synchronized void set_inputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        mExportVar_inputAllocation = v;
    }

    /**
     * Returns the value last passed to the setter, or null before any call; the script's copy is
     * never read back.
     */
    public Allocation get_inputAllocation() {
        return mExportVar_inputAllocation;
    }

    private final static int mExportVarIdx_Element_Width = 1;
    private int mExportVar_Element_Width;
    public synchronized void set_Element_Width(int v) {
        setVar(mExportVarIdx_Element_Width, v);
        mExportVar_Element_Width = v;
    }

    public int get_Element_Width() {
        return mExportVar_Element_Width;
    }

    private final static int mExportVarIdx_Element_Height = 2;
    private int mExportVar_Element_Height;
    public synchronized void set_Element_Height(int v) {
        setVar(mExportVarIdx_Element_Height, v);
        mExportVar_Element_Height = v;
    }

    public int get_Element_Height() {
        return mExportVar_Element_Height;
    }

    private final static int mExportVarIdx_Element_Size = 3;
    private int mExportVar_Element_Size;
    public synchronized void set_Element_Size(int v) {
        setVar(mExportVarIdx_Element_Size, v);
        mExportVar_Element_Size = v;
    }

    public int get_Element_Size() {
        return mExportVar_Element_Size;
    }

    private final static int mExportVarIdx_Element_IndexY = 4;
    private int mExportVar_Element_IndexY;
    public synchronized void set_Element_IndexY(int v) {
        setVar(mExportVarIdx_Element_IndexY, v);
        mExportVar_Element_IndexY = v;
    }

    public int get_Element_IndexY() {
        return mExportVar_Element_IndexY;
    }

    private final static int mExportVarIdx_Element_IndexU = 5;
    private int mExportVar_Element_IndexU;
    public synchronized void set_Element_IndexU(int v) {
        setVar(mExportVarIdx_Element_IndexU, v);
        mExportVar_Element_IndexU = v;
    }

    public int get_Element_IndexU() {
        return mExportVar_Element_IndexU;
    }

    private final static int mExportVarIdx_Element_IndexV = 6;
    private int mExportVar_Element_IndexV;
    public synchronized void set_Element_IndexV(int v) {
        setVar(mExportVarIdx_Element_IndexV, v);
        mExportVar_Element_IndexV = v;
    }

    public int get_Element_IndexV() {
        return mExportVar_Element_IndexV;
    }

    private final static int mExportForEachIdx_root = 0;
    public void forEach_root(Allocation ain, Allocation aout) {
        // Null launch options cover the whole of the allocations.
        forEach_root(ain, aout, null);
    }

    /**
     * Throws RSRuntimeException before any launch if either element fails isCompatible, which
     * requires the same size, data type and vector size. A 4-byte U8_4 RGBA input therefore fails
     * the U32 check.
     */
    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // The null passes no user data to the kernel.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }
}
