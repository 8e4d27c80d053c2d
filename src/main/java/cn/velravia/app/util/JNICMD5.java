/*
 * Computes MD5 in native code: the constructor creates a native context, Update feeds it bytes,
 * and GetMD5String finalizes the context into m_Digest and returns that as a hex string.
 */
package cn.velravia.app.util;

import cn.velravia.app.inc.CDInc;

public class JNICMD5 {

    private long m_MD5Context = 0;

    public JNICMD5() {
	m_MD5Context = MD5Init();
    }

    public static native long MD5Init();

    public static native void MD5Update(long vContext, byte[] vBuffer, int vPos, int vLength);

    public static native void MD5Final(long vContext, byte[] vDigest);

    public final void Update(byte[] vBuffer, int vPos, int vLength) {
	MD5Update(m_MD5Context, vBuffer, vPos, vLength);
    }

    /**
     * Sixteen bytes, the size of an MD5 digest.
     */
    public byte[] m_Digest = new byte[16];

    public final String GetMD5String() {
	MD5Final(m_MD5Context, m_Digest);
	return CDInc.Hex2String(m_Digest, 0, m_Digest.length);
    }

    static
    {
	System.loadLibrary("EOChildMV");
    }

}
