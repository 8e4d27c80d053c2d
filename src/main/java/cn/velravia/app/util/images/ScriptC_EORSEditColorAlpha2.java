/*
 * Java binding for the RenderScript kernel in the raw resource eorseditcoloralpha2. It has two int
 * globals, GTType in slot 0 and GTValue in slot 1, and one root kernel in slot 0. Setters push
 * each value to the script and cache it for the getters. forEach_root checks that both allocations
 * are U32 with the same shape, then launches over them.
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

public class ScriptC_EORSEditColorAlpha2 extends ScriptC {
    private static final String __rs_resource_name = "eorseditcoloralpha2";
    // Constructor
    public  ScriptC_EORSEditColorAlpha2(RenderScript rs) {
        // getIdentifier returns 0 when the raw resource is missing from the application's package.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_EORSEditColorAlpha2(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __I32 = Element.I32(rs);
        mExportVar_GTValue = 0;
        __U32 = Element.U32(rs);
    }

    private Element __I32;
    private Element __U32;
    private FieldPacker __rs_fp_I32;
    private final static int mExportVarIdx_GTType = 0;
    /**
     * Java-side cache only: get_GTType returns what was last set from Java, or 0 before any
     * set_GTType call.
     */
    private int mExportVar_GTType = 0;
    /**
     * setVar copies the value into script global slot 0, where a later launch reads it.
     */
    public synchronized void set_GTType(int v) {
        setVar(mExportVarIdx_GTType, v);
        mExportVar_GTType = v;
    }

    public int get_GTType() {
        return mExportVar_GTType;
    }

    public Script.FieldID getFieldID_GTType() {
        return createFieldID(mExportVarIdx_GTType, null);
    }

    private final static int mExportVarIdx_GTValue = 1;
    private int mExportVar_GTValue;
    public synchronized void set_GTValue(int v) {
        setVar(mExportVarIdx_GTValue, v);
        mExportVar_GTValue = v;
    }

    public int get_GTValue() {
        return mExportVar_GTValue;
    }

    public Script.FieldID getFieldID_GTValue() {
        return createFieldID(mExportVarIdx_GTValue, null);
    }

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        // Returns a KernelID handle for placing the root kernel in a ScriptGroup.
        return createKernelID(mExportForEachIdx_root, 43, null, null);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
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
        // Any difference between input and output in count, X, Y, Z, faces or mipmaps throws
        // before the launch.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        // No FieldPacker of extra parameters is passed, and sc may be null to cover every cell.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }
}
