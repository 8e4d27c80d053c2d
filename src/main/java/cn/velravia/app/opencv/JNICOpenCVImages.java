package cn.velravia.app.opencv;

/**
 * JNICOpenCVImages
 * OpenCV Android 图像接口
 */

public class JNICOpenCVImages {

    // 加载图片
    static public native long CLoadImage(final String path);

    // new Mat
    static public native long CMatNew(int width, int height);

    // Release Mat
    static public native void CMatRelease(long mt);

    // mt image buffer copy to byte[]
    static public native int CMat2Buffer(long mt, final byte[] data, int width, int height);

    // byte[] copy to mt image buffer
    static public native int CBuffer2Mat2(long mt, final byte[] data, int data_len);

    // rgb image byte buffer copy to mt
    static public native long CBuffer2Mat(final byte[] data, int width, int height);

    // mt resize, return new mt
    static public native long CMatResize(long mt, int width, int height);

    // mt color to alpha
    static public native int CColorAlpha(long mt, int channel,
                                            int x, int y,
                                            int hlow, int slow, int vlow,
                                            int hhigh, int shigh, int vhigh);

    // mt color to strength
    static public native int CColorStrength(long mt1, long mt2, int distance, int color);

    // mt transform
    static public native int CSplitTransform(long mt, int width, int height);

    // rotate 90 degree
    static public native int CRotate90(long mt);

    // opencv test
    static public native int OpenCVTest();
}
