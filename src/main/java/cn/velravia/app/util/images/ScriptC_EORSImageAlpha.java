/*
 * Java binding for the RenderScript kernel in the raw resource eorsimagealpha. It holds two
 * Allocation globals, GTInput0 and GTInput1, in slots 0 and 1, and four int globals for width,
 * height and X/Y position in slots 2 to 5. The root kernel takes no input allocation and is
 * launched over the output only. Source pixels must therefore arrive through the Allocation
 * globals, which CDImageAlphaRs binds before launching. Each setter pushes its value to the script
 * and caches it for its getter.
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

public class ScriptC_EORSImageAlpha extends ScriptC
{
    private static final String __rs_resource_name = "eorsimagealpha";
    // Constructor
    public  ScriptC_EORSImageAlpha(RenderScript rs)
    {
        // Looks up the raw resource id by name in the application's package; getIdentifier returns
        // 0 when it is absent.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_EORSImageAlpha(RenderScript rs, Resources resources, int id)
    {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        mExportVar_GTWidth = 0;
        __I32 = Element.I32(rs);
        mExportVar_GTHeight = 0;
        mExportVar_GTPosX = 0;
        mExportVar_GTPosY = 0;
        __U32 = Element.U32(rs);
    }

    private Element __ALLOCATION;
    private Element __I32;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;

    private final static int mExportVarIdx_GTInput0 = 0;
    /**
     * Keeps the Java reference so get_GTInput0 can return the bound allocation. CDImageAlphaRs
     * sets it again after each reallocation.
     */
    private Allocation mExportVar_GTInput0;
    public synchronized void set_GTInput0(Allocation v)
    {
        // setVar with an Allocation binds it to the script global by reference. Later copyFrom
        // calls into that allocation are seen by the kernel without binding it again.
        setVar(mExportVarIdx_GTInput0, v);
        mExportVar_GTInput0 = v;
    }

    public Allocation get_GTInput0()
    {
        return mExportVar_GTInput0;
    }

    public Script.FieldID getFieldID_GTInput0()
    {
        return createFieldID(mExportVarIdx_GTInput0, null);
    }

    private final static int mExportVarIdx_GTInput1 = 1;
    private Allocation mExportVar_GTInput1;
    public synchronized void set_GTInput1(Allocation v)
    {
        setVar(mExportVarIdx_GTInput1, v);
        mExportVar_GTInput1 = v;
    }

    public Allocation get_GTInput1()
    {
        return mExportVar_GTInput1;
    }

    public Script.FieldID getFieldID_GTInput1()
    {
        return createFieldID(mExportVarIdx_GTInput1, null);
    }

    /**
     * Slots 2 to 5 are ints whose cached values start at 0, so get_GTWidth and the other getters
     * report only values set from Java.
     */
    private final static int mExportVarIdx_GTWidth = 2;
    private int mExportVar_GTWidth;
    public synchronized void set_GTWidth(int v)
    {
        setVar(mExportVarIdx_GTWidth, v);
        mExportVar_GTWidth = v;
    }

    public int get_GTWidth()
    {
        return mExportVar_GTWidth;
    }

    public Script.FieldID getFieldID_GTWidth()
    {
        return createFieldID(mExportVarIdx_GTWidth, null);
    }

    private final static int mExportVarIdx_GTHeight = 3;
    private int mExportVar_GTHeight;
    public synchronized void set_GTHeight(int v)
    {
        setVar(mExportVarIdx_GTHeight, v);
        mExportVar_GTHeight = v;
    }

    public int get_GTHeight()
    {
        return mExportVar_GTHeight;
    }

    public Script.FieldID getFieldID_GTHeight()
    {
        return createFieldID(mExportVarIdx_GTHeight, null);
    }

    private final static int mExportVarIdx_GTPosX = 4;
    private int mExportVar_GTPosX;
    public synchronized void set_GTPosX(int v)
    {
        setVar(mExportVarIdx_GTPosX, v);
        mExportVar_GTPosX = v;
    }

    public int get_GTPosX()
    {
        return mExportVar_GTPosX;
    }

    public Script.FieldID getFieldID_GTPosX()
    {
        return createFieldID(mExportVarIdx_GTPosX, null);
    }

    private final static int mExportVarIdx_GTPosY = 5;
    private int mExportVar_GTPosY;
    public synchronized void set_GTPosY(int v)
    {
        setVar(mExportVarIdx_GTPosY, v);
        mExportVar_GTPosY = v;
    }

    public int get_GTPosY()
    {
        return mExportVar_GTPosY;
    }

    public Script.FieldID getFieldID_GTPosY()
    {
        return createFieldID(mExportVarIdx_GTPosY, null);
    }

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 42, null, null);
    }

    /**
     * Without LaunchOptions the kernel visits every cell of aout.
     */
    public void forEach_root(Allocation aout) {
        forEach_root(aout, null);
    }

    public void forEach_root(Allocation aout, Script.LaunchOptions sc) {

        // Only the output element type is checked, because there is no input allocation to compare
        // dimensions against.
        if (!aout.getType().getElement().isCompatible(__U32))
        {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // The cast types the null as a single Allocation so that the one-input forEach overload is
        // chosen.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null, sc);
    }
}
