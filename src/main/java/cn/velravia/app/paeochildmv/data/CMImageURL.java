package cn.velravia.app.paeochildmv.data;

import android.graphics.Bitmap;

/**
 *
 * CMImageURL
 *
 */

public class CMImageURL {

    public int    m_ID;       // file id
    public int    m_Width;    // 图片宽度
    public int    m_Height;   // 图片高度
    public int    m_Index;    // 当前分类的内容更新ID
    public String m_Album;    // 文件类名
    public String m_Thumbail; // 文件缩略图
    public String m_Path;     // 文件路径
    /**
     * Temporary cache only; it stays null until a caller fills it.
     */
    public Bitmap m_Bitmap;   // 图片临时缓存

}
