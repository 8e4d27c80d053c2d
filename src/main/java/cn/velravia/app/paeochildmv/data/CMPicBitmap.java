/*
 * Turns source bitmaps into CAMERA_WIDTH by CAMERA_HEIGHT frames and stores them as raw files.
 * CreatePicBitmap crops and scales to that size. SaveImageBufferYuv stamps a faint watermark and
 * writes YUV420 planar bytes made by the converter. The RGB save and load methods move raw
 * 4-byte-per-pixel data through one reused ByteBuffer. The converter is created in the constructor
 * and set to null by ReleaseBuffer, so the YUV save must not run after a release.
 */
package cn.velravia.app.paeochildmv.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CRImageLoader;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.util.CDRgbToYuvRs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *
 * CMPicBitmap
 */

// 图片
public class CMPicBitmap {

    /**
     * The watermark is loaded once for each instance, from the "logo_mark" image, when the object
     * is built.
     */
    private Bitmap		m_BitmapMark = CRImageAssets.GHandle().vCreateBitmap("logo_mark", CDInc.IMAGE_ID, null);
    private CDRgbToYuvRs m_CDRgbToYuv;
    private ByteBuffer  m_BitmapByteBuffer;

    public CMPicBitmap(Context _context) {
        // The converter is sized to the camera dimensions, which match the output of
        // CreatePicBitmap.
        m_CDRgbToYuv = new CDRgbToYuvRs( _context, CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT);
    }

    public void ReleaseBuffer() {
        m_CDRgbToYuv.RefRelease();
        m_CDRgbToYuv = null;
    }

    // 水印图片
    private Bitmap CreateMarkBitmap(Bitmap bitmap, Bitmap mark, int x, int y)
    {
        // The watermark is drawn on a mutable copy, so the caller's bitmap is left unchanged.
        Bitmap dst = bitmap.copy(bitmap.getConfig(), true);

        // 画笔
        Paint paint = new Paint();

        // Alpha 30 of 255 draws the mark at about 12 percent opacity.
        paint.setAlpha(30); //透明度

        // 画布
        Canvas canvas = new Canvas(dst);

        Rect rectSrc = new Rect(0, 0, mark.getWidth() , mark.getHeight());
        Rect rectDst = new Rect(rectSrc);
        // The mark keeps its own size, and its top-left corner is moved to (x, y).
        rectDst.offset(x, y);
        canvas.drawBitmap(mark, rectSrc, rectDst, paint);

        canvas.save();

        return dst;
    }

    public Bitmap ClipToAspect( Bitmap bitmap, int width, int height) {
        return null;
    }

    // 截取图片
    public Bitmap CreatePicBitmap(Bitmap bitmap) {
        // The returned rectangle is the source region inside the input bitmap; it is cast to int,
        // which truncates, and stretched over the full target.
        RectF rectF = CRImageLoader.vGetFillAspectRectF(CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT, bitmap.getWidth(), bitmap.getHeight());

        Bitmap btm_ret = Bitmap.createBitmap(CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);

        Rect rectSrc = new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
        Rect rectDst = new Rect(0, 0, CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT);

        Canvas canvas = new Canvas(btm_ret);
        canvas.drawBitmap(bitmap, rectSrc, rectDst, null);
        canvas.save();

        return btm_ret;
    }

    public void SaveImageBufferYuv( Bitmap _btm_src, String path ) {
        // The mark is placed 10 pixels in from the top and left before conversion.
        Bitmap btm_file = CreateMarkBitmap( _btm_src, m_BitmapMark, 10, 10 ); // create bitmap
        byte [] yuv_bytes = m_CDRgbToYuv.GetYUV420Planar(btm_file); // create yuv

        int yuv_len = yuv_bytes.length;
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening a FileOutputStream truncates an existing file, so each save replaces the
            // previous contents.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(yuv_bytes, 0, yuv_len);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void SaveImageBufferRgb(Bitmap _btm_src, String _path) {
        // ARGB_8888 uses 4 bytes per pixel, so an 864 by 480 bitmap needs 1,658,880 bytes.
        final int n_size = _btm_src.getWidth() * _btm_src.getHeight() * 4;

        if(m_BitmapByteBuffer == null) {
            m_BitmapByteBuffer = ByteBuffer.allocate(n_size);
        }
        else {
            // The buffer is replaced only when it is too small; otherwise clear resets the
            // position to 0 so that the pixel copy starts at the front.
            if( m_BitmapByteBuffer.limit() < n_size ) {
                m_BitmapByteBuffer = ByteBuffer.allocate(n_size);
            }
            else {
                m_BitmapByteBuffer.clear();
            }
        }

        _btm_src.copyPixelsToBuffer(m_BitmapByteBuffer);

        File file = new File(_path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(m_BitmapByteBuffer.array());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the given bitmap in place from a raw file; if the file does not exist, it returns
     * without changing the bitmap.
     */
    public void LoadImageBufferRgb( Bitmap _btm_src, String _path) {
        final int n_size = _btm_src.getWidth() * _btm_src.getHeight() * 4;

        if(m_BitmapByteBuffer == null) {
            m_BitmapByteBuffer = ByteBuffer.allocate(n_size);
        }
        else {
            if( m_BitmapByteBuffer.limit() < n_size ) {
                m_BitmapByteBuffer = ByteBuffer.allocate(n_size);
            }
            else {
                m_BitmapByteBuffer.clear();
            }
        }

        File file = new File(_path);
        try {
            if (!file.exists()) {
                return;
            }
            FileInputStream inputStream = new FileInputStream(file);
            inputStream.read(m_BitmapByteBuffer.array());
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The buffer's position is still 0 after the read into its backing array, so the pixels
        // are copied starting from the first byte.
        _btm_src.copyPixelsFromBuffer(m_BitmapByteBuffer);
    }

}
