/*
 * Holds one picture's place in a project: its ids, layer, random name, time and position in the
 * order. The random name is the base of three files in the project folder: thumbnail TB*.jpg,
 * image PE*.byt and view PV*.bvt. The thumbnail and image paths are stored on first use, so later
 * calls return them even if the project path changes. LoadPicView reads the view file into a
 * caller's buffer. The image loader callbacks do nothing.
 */
package cn.velravia.app.paeochildmv.data;

import cn.velravia.app.frame.CRImageLoader;
import cn.velravia.app.frame.delegate.IRImageDelegate;
import cn.velravia.app.inc.CDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 *
 * CMPicInfo
 */

public class CMPicInfo implements IRImageDelegate {

    public int    m_PrjID;
    public int    m_PicID;

    public int    m_LayerID;  // 层ID
    public String m_PicName;  // 随机生成
    public Date   m_PicTime;  // 拍摄时间

    public int    m_OrderIndex; // 顺序ID
    public int    m_OrderTime;  // 顺序时间
    public int    m_TimeSpan;   // 时间间隔
    public int    m_PosX;
    public int    m_PosY;

    // -- 创建图片
    public void Create(CMPrjInfo _prj_info, int layerID)
    {
        Date date = new Date();

        // A new picture starts with id 0 and order index 0; a time span of 0 makes
        // CMLayerInfo.UpdateDuration use its default span.
        this.m_PicID    = 0;
        this.m_PrjID    = _prj_info.m_PrjID;
        this.m_LayerID  = layerID;

        // A UUID string has 36 characters; removing its 4 hyphens and upper-casing it leaves a
        // 32-character hex name used in every file path.
        this.m_PicName  = UUID.randomUUID().toString();
        this.m_PicName  = this.m_PicName.replace("-","");
        this.m_PicName  = this.m_PicName.toUpperCase();

        this.m_PicTime   = date;
        this.m_OrderIndex= 0;
        this.m_TimeSpan  = 0;
        this.m_PosX      = 0;
        this.m_PosY      = 0;
    }

    // 封面文件名生成函数
    private String m_PathThumb;
    public final String GetThumbPath(CMPrjInfo _prj_info)
    {
        // Once the path is stored, the _prj_info argument is ignored.
        if(m_PathThumb != null) return m_PathThumb;
        m_PathThumb = String.format(Locale.CHINA,"%s/TB%s.jpg",_prj_info.GetPrjPath(), this.m_PicName);
        return m_PathThumb;
    }

    // 影集文件名
    private String m_PathImage;
    public final String GetImagePath(CMPrjInfo _prj_info)
    {
        if(m_PathImage != null) return m_PathImage;
        m_PathImage= String.format("%s/PE%s.byt",_prj_info.GetPrjPath(), this.m_PicName);
        return m_PathImage;
    }

    // 影集文件名
    public final String GetViewPath(CMPrjInfo _prj_info)
    {
        // Unlike the other two paths, this one is built again on every call.
        return String.format("%s/PV%s.bvt",_prj_info.GetPrjPath(), this.m_PicName);
    }

    // -- 加载图片缓存,成功则返回实际读取的数据大小，失败返回-1
    public int LoadPicView(CMPrjInfo _prj_info, ByteBuffer _pic_buf) {
        String pic_path = GetViewPath(_prj_info);

        String pic_path_ext = CMMainData.GetExternalStoragePath(pic_path);
        // CheckFile returning null for a missing file makes the method return -1.
        File file_loader = CMMainData.CheckFile("", pic_path_ext ,false);
        if(file_loader == null) {
            return -1;
        }

        int _roffset = -1;
        try {
            FileInputStream fileInputStream = new FileInputStream(file_loader);
            int _rdata_len_total = fileInputStream.available();
            _pic_buf.position(0);
            // The file is read into the buffer's backing array from index 0, so the buffer must be
            // array-backed and at least as large as the file.
            _roffset = fileInputStream.read(_pic_buf.array());
            fileInputStream.close();

            // A short read counts as failure: a 2000-byte file read into a 1500-byte array returns
            // 1500, which is not 2000, so the result is -1.
            if(_roffset != _rdata_len_total) {
                CDLog._td("CMPicInfo.LoadPicView Failed");
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return _roffset;
    }

    // -- 图片层最大数量
    public static final int MAX_LAYER = 4;

    // -- 缩略图宽高
    public static final int THUMBNAIL_WIDTH		= 320;
    public static final int THUMBNAIL_HEIGHT	= 180;

    // -- 默认摄像头宽高
    public static final int CAMERA_WIDTH    	= 864;
    /**
     * CMPicBitmap uses these dimensions as its crop target and to size its YUV converter.
     */
    public static final int CAMERA_HEIGHT   	= 480;

    /**
     * These loader callbacks are empty, so load events for this object have no effect.
     */
    @Override
    public void vOnLoader_Begin(CRImageLoader loader) {}

    @Override
    public void vOnLoader_Complete(CRImageLoader loader) {}

    @Override
    public void vOnLoader_Error(CRImageLoader loader) {}

    @Override
    public void vOnLoader_Progress(CRImageLoader loader, int progress) {}

}
