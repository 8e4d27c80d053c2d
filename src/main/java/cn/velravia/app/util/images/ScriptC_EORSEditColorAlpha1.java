/*
 * Java binding for the RenderScript kernel in the raw resource eorseditcoloralpha1. It exposes six
 * int globals in slots 0 to 5 and one root kernel in slot 0. Each set_ call pushes its value into
 * the script with setVar and caches it, so get_ returns the last value set from Java and never
 * reads the script back. forEach_root checks that both allocations hold U32 elements and have the
 * same shape, then launches the kernel over them. Globals must be set before forEach_root for the
 * launch to use them.
 */
package cn.velravia.app.util.images;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_EORSEditColorAlpha1 extends ScriptC {
    private static final String __rs_resource_name = "eorseditcoloralpha1";
    // Constructor
    public  ScriptC_EORSEditColorAlpha1(RenderScript rs) {
        // Looks up the resource id by name in the application's package; getIdentifier returns 0
        // when no such raw resource exists.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_EORSEditColorAlpha1(RenderScript rs, Resources resources, int id) {
        // Loads the script from that resource. The Element handles created below serve the type
        // checks in forEach_root.
        super(rs, resources, id);
        __I32 = Element.I32(rs);
        mExportVar_GTMin2 = 0;
        mExportVar_GTMin3 = 0;
        mExportVar_GTMax1 = 0;
        mExportVar_GTMax2 = 0;
        mExportVar_GTMax3 = 0;
        __U32 = Element.U32(rs);
    }

    private Element __I32;
    private Element __U32;
    private FieldPacker __rs_fp_I32;
    /**
     * Slot numbers must match the order of the script's globals, because setVar and createFieldID
     * address a global only by this index.
     */
    private final static int mExportVarIdx_GTMin1 = 0;
    /**
     * The cached value starts at 0 and is never read from the script, so get_GTMin1 reports 0
     * until set_GTMin1 is called.
     */
    private int mExportVar_GTMin1 = 0;
    /**
     * Synchronized so that one call's push to the script and cache update don't interleave with
     * another setter on the same object.
     */
    public synchronized void set_GTMin1(int v) {
        setVar(mExportVarIdx_GTMin1, v);
        mExportVar_GTMin1 = v;
    }

    public int get_GTMin1() {
        return mExportVar_GTMin1;
    }

    /**
     * Returns a FieldID handle for binding this global inside a ScriptGroup.
     */
    public Script.FieldID getFieldID_GTMin1() {
        return createFieldID(mExportVarIdx_GTMin1, null);
    }

    private final static int mExportVarIdx_GTMin2 = 1;
    private int mExportVar_GTMin2;
    public synchronized void set_GTMin2(int v) {
        setVar(mExportVarIdx_GTMin2, v);
        mExportVar_GTMin2 = v;
    }

    public int get_GTMin2() {
        return mExportVar_GTMin2;
    }

    public Script.FieldID getFieldID_GTMin2() {
        return createFieldID(mExportVarIdx_GTMin2, null);
    }

    private final static int mExportVarIdx_GTMin3 = 2;
    private int mExportVar_GTMin3;
    public synchronized void set_GTMin3(int v) {
        setVar(mExportVarIdx_GTMin3, v);
        mExportVar_GTMin3 = v;
    }

    public int get_GTMin3() {
        return mExportVar_GTMin3;
    }

    public Script.FieldID getFieldID_GTMin3() {
        return createFieldID(mExportVarIdx_GTMin3, null);
    }

    private final static int mExportVarIdx_GTMax1 = 3;
    private int mExportVar_GTMax1;
    public synchronized void set_GTMax1(int v) {
        setVar(mExportVarIdx_GTMax1, v);
        mExportVar_GTMax1 = v;
    }

    public int get_GTMax1() {
        return mExportVar_GTMax1;
    }

    public Script.FieldID getFieldID_GTMax1() {
        return createFieldID(mExportVarIdx_GTMax1, null);
    }

    private final static int mExportVarIdx_GTMax2 = 4;
    private int mExportVar_GTMax2;
    public synchronized void set_GTMax2(int v) {
        setVar(mExportVarIdx_GTMax2, v);
        mExportVar_GTMax2 = v;
    }

    public int get_GTMax2() {
        return mExportVar_GTMax2;
    }

    public Script.FieldID getFieldID_GTMax2() {
        return createFieldID(mExportVarIdx_GTMax2, null);
    }

    private final static int mExportVarIdx_GTMax3 = 5;
    private int mExportVar_GTMax3;
    public synchronized void set_GTMax3(int v) {
        setVar(mExportVarIdx_GTMax3, v);
        mExportVar_GTMax3 = v;
    }

    public int get_GTMax3() {
        return mExportVar_GTMax3;
    }

    public Script.FieldID getFieldID_GTMax3() {
        return createFieldID(mExportVarIdx_GTMax3, null);
    }

    /**
     * Kernel slot 0 is shared by getKernelID_root and both forEach_root overloads.
     */
    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 43, null, null);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        // With null LaunchOptions the kernel runs over every cell of the allocations.
        forEach_root(ain, aout, null);
    }

    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {

        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        if (!aout.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Example: an input of 100 U32 cells with an output of 99 fails here before any launch.
        // CDEditColorAlpha avoids this by sizing both from pixels.limit().
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        // The null argument means no FieldPacker of extra parameters is passed to the launch.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }
}
