/*
 * Plain holder of one music entry's index, name, path, album, artist, size and duration.
 */
package cn.velravia.app.paeochildmv.data;

/**
 *
 * CMMusicURL
 *
 */

public class CMMusicURL {

    public int    m_Index;    // 当前分类的内容更新ID
    public String m_Name;     // 文件类名
    public String m_Path;     // 文件路径
    public String m_Album;    // 文件类名
    public String m_Artist;   // 艺术家
    public long   m_FileSize;
    public int    m_Duration;

}
