package cn.velravia.app.paeochildmv.data;

/**
 *
 * CMAlbumURL
 */

public class CMAlbumURL {

    /**
     * Public fields with no defaults, so m_Name starts null.
     */
    public long    m_ID;    // album id
    public int     m_Count; // 文件数量
    public String  m_Name;  // album name
    public int     m_Index; // 当前分类的内容更新ID

}
