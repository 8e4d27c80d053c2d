/*
 * Declares native buffer helpers and test calls; the static block loads their native library when
 * the class initializes, before any of them can run.
 */
package cn.velravia.app.util;

public class JNICInc {

    public static native void CResetBuffer(byte[] vBuffer, int vPos, int vLength, int vOp);

    public static native void CXorBuffer(byte[] vDstBuffer, int vDstPos, byte[] vSrcBuffer, int vSrcPos, int vLength);

    public static native String JNITest();

    public static native int JNIVerTest();

    static
    {
	System.loadLibrary("EOChildMV");
    }

}
