/*
 * Holds one animation project: timing settings, music and voice paths, and a fixed array of
 * picture layers in which layer 0 is the background whose picture list sets the picture count and
 * timing for the others. CreateLayerList and AddPicBlank keep the upper layers in step with layer
 * 0, and UpdateDuration recomputes timing and copies it onto them. GetPrjPath derives and caches a
 * storage folder from the project time and ID, and the splash, merged-image and media paths are
 * built under it. MergePicImage blends every layer at one index into a raw pixel file that
 * LoadPicImage reads back.
 */
package cn.velravia.app.paeochildmv.data;

import android.graphics.Bitmap;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.util.images.CDImageAlphaRs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CMPrjInfo {
	/** 编辑标志1=信息修改，2=图像修改，512-音乐，1024=语音 */
	public static final int EDIT_FLAG_INFO = 1, EDIT_FLAG_PIC = 2,
			EDIT_FLAG_MUSIC = 512, EDIT_FLAG_VOICE = 1024;
	/** 工程ID和名称标识 */
	public int m_PrjID;
	public String m_PrjName;
	public Date m_PrjTime;
	/** 编辑标识 */
	public int m_EditFlag;
	/** 动画时长(毫秒) */
	public int m_Duration;
	/** 总图片数 */
	public int m_PicCount;
	/** 动画播放帧率(毫秒) */
	public int m_FrameRate;
	/** 动画循环次数 */
	public int m_LoopCount;
	/** 音乐文件路径 */
	public String m_MusicPath;
	public String m_VoicePath;
	/** 音乐分类代码 */
	public String m_MusicCode;
	/** 工程缩略图缓存 */
	private Bitmap m_Thumbnail = null;
	/** 工程各类文件的存储路径(外置存储器路径)，首次取用时才计算生成 */
	private String m_PrjPath = null;
	/** 工程ID生成的名称标识 */
	private String m_PrjIDName = null;
	/** 数据库保存标识 */
    public boolean m_DBSaveFlag;
	/** 工程图片层数据 */
	public CMLayerInfo[] m_ListLayer;
	/** 动画播放最大时长(秒) */
	public static final float MOVIE_DURATION_MAX = 60.0f;
	/** 动画播放最小时长(秒) */
	public static final float MOVIE_DURATION_MIN = 3.0f;
	/** 动画播放最小图片数 */
	public static final float MOVIE_PIC_MIN = 4.0f;
	/** 动画播放系统时间转换基准 */
	public static final float MOVIE_TIME_SCALE = 1000.0f;


	public CMPrjInfo() {
		m_PrjID = 0;
		m_PrjName = "";
		m_PrjTime = null;
		m_Duration = 0;
		m_PicCount = 0;
		m_FrameRate = 0;
		m_LoopCount = 1;
		m_MusicPath = "";
		m_VoicePath = "";
		m_MusicCode = "";
		m_Thumbnail = null;
		m_PrjPath = null;
		m_PrjIDName = null;
		m_EditFlag = 0;
        m_DBSaveFlag = false;
		// Each layer's m_LayerID is set to its array index here, and the other methods find the
		// background by checking m_LayerID == 0.
		m_ListLayer = new CMLayerInfo[CMPicInfo.MAX_LAYER];
		//创建各层
		for (int i = 0; i < m_ListLayer.length; i++) {
			m_ListLayer[i] = new CMLayerInfo();
			m_ListLayer[i].m_LayerID = i;
		}
	}

	/** 产生新工程编号 */
	public void Create() {
		Date mDate = new Date();
		m_PrjID = 0;
		m_PrjName = CDInc.Date2String(mDate);
		m_PrjTime = mDate;
		m_Duration = 0;
		m_PicCount = 0;
		m_FrameRate = 500;
		m_LoopCount = 1;
	}

	/** 根据第一层图片复制建立所有层的图片 */
	public void CreateLayerList() {
		// Every layer other than 0 is emptied and refilled with one blank picture per layer-0
		// picture, so any pictures already on those layers are lost.
		m_PicCount = m_ListLayer[0].m_ListPic.size();
		for (CMLayerInfo mLayer : m_ListLayer) {
			if (mLayer.m_LayerID == 0)
				continue;
			mLayer.m_ListPic.clear();
			for (int n = 0; n < m_PicCount; n++) {
				CMPicInfo mPic = new CMPicInfo();
				mPic.Create(this, mLayer.m_LayerID);
				mLayer.m_ListPic.add(mPic);
			}
		}
	}


	/** 插入新图片到所有层中 */
	public void AddPicBlank(int nIndex) {
		// Layer 0 is left unchanged here; an nIndex outside 0..size-1, such as -1 or size, appends
		// the blank picture instead of inserting it.
		for (int n = 1; n < m_ListLayer.length; n++) {
			CMPicInfo mPic = new CMPicInfo();
			mPic.Create(this, n);
			ArrayList<CMPicInfo> mList = m_ListLayer[n].m_ListPic;
			if (nIndex >= 0 && nIndex < mList.size())
				mList.add(nIndex, mPic);
			else
				mList.add(mPic);
		}
	}

	/** 图片层数据初始化，用于导入初始图片文件时 */
	public void ClearPicList() {
		for (CMLayerInfo mLayer : m_ListLayer) {
			mLayer.m_ListPic.clear();
		}
	}

	/** 同步复制层背景图片的更新信息到各层 */
	private void UpdatePicListInfo() {
		CMLayerInfo mLayerFirst = m_ListLayer[0];
		for (CMLayerInfo mLayer : m_ListLayer) {
			if (mLayer.m_LayerID == 0)
				continue;
			// Pictures are matched by position with layer 0, so no other layer may hold more
			// pictures than layer 0 or get(nIndex) throws.
			int nIndex = 0;
			for (CMPicInfo mPic : mLayer.m_ListPic) {
				mPic.m_TimeSpan = mLayerFirst.m_ListPic.get(nIndex).m_TimeSpan;
				mPic.m_OrderIndex = mLayerFirst.m_ListPic.get(nIndex).m_OrderIndex;
				mPic.m_OrderTime = mLayerFirst.m_ListPic.get(nIndex).m_OrderTime;
				nIndex++;
			}
		}
	}

	/** 检测图片列表是否为空 */
	public boolean IsEmptyPicList() {
		if (m_ListLayer[0].m_ListPic.size() > 0)
			return false;
		return true;
	}

	/** 计算工程动画时间,只计算第一层背景图即可 */
	public int UpdateDuration() {
		// A loop count of 0 or less becomes 1, and UpdatePicListInfo runs last so the other layers
		// pick up layer 0's refreshed timing.
		if (m_LoopCount <= 0)
			m_LoopCount = 1;
		m_Duration = m_ListLayer[0].UpdateDuration(m_FrameRate);
		m_PicCount = m_ListLayer[0].m_ListPic.size();
		UpdatePicListInfo();
		return m_Duration;
	}


	/** 工程ID转文件保存路径 */
	public final String GetPrjPath() {
		// Built once and cached, so later changes to m_PrjTime or m_PrjID do not move the folder;
		// the ID becomes eight upper-case hex digits, e.g. 26 gives 0000001A.
		if (m_PrjPath != null)
			return m_PrjPath;
		m_PrjIDName = CDInc.Date2String(m_PrjTime, "yyyyMMddHHmmss")
				+ String.format("%08X", m_PrjID);
		m_PrjPath = "/EOChildMV/prj/" + m_PrjIDName;
		return m_PrjPath;
	}

	public final String GetSplashPath() {
		return GetPrjPath() + "/SP" + m_PrjIDName + ".png";
	}

	public void SetSplash(Bitmap bitmap, String picPath) {
		m_Thumbnail = bitmap;
		String path = GetSplashPath();
		CMMainData.CopyFileFromExt(CMMainData.GetExternalStoragePath(picPath),
				CMMainData.GetExternalStoragePath(path));
	}

	public Bitmap LoadSplash() {
		// Returns the cached bitmap if there is one, null if the splash file is missing on
		// external storage, and otherwise loads it through CRImageAssets and caches the result.
		if (m_Thumbnail != null)
			return m_Thumbnail;
		String path = GetSplashPath();
		String pathPrj = CMMainData.GetExternalStoragePath(path);
		File file = new File(pathPrj);
		if (!file.exists())
			return null;
		m_Thumbnail = CRImageAssets.GHandle().vCreateBitmap(path, CDInc.IMAGE_FILE_EXT, null);
		return m_Thumbnail;
	}

	/**
	 * 直接合成所有图层到一张图片,并保存到文件和返回图片数据及信息
	 * 
	 * @param nIndex
	 *            图片索引
	 */
	public CMPicInfo MergePicImage(CDImageAlphaRs mAlphaRs, int nIndex,
			ByteBuffer mImage) {
		// Each byte buffer is four times the int arrays' length, so one asIntBuffer() transfer
		// moves a whole image; mImage must be array-backed with at least this capacity.
		ByteBuffer mImage1 = ByteBuffer.allocate(1658880);
		ByteBuffer mImage2 = ByteBuffer.allocate(1658880);
		int[] nRgb1 = new int[414720];
		int[] nRgb2 = new int[414720];
		int[] nRgb3 = new int[414720];
		CMPicInfo mPicBg = m_ListLayer[0].m_ListPic.get(nIndex);
		mPicBg.LoadPicView(this, mImage1);// 装载背景图为第一层基础底图
		for (CMLayerInfo mLayer : m_ListLayer) {
			if (mLayer.m_LayerID == 0)
				continue;
			CMPicInfo mPic = mLayer.m_ListPic.get(nIndex);
			// A picture ID of 0 or less means nothing is blended for that layer; the rest are
			// blended in layer order, each onto the running result.
			if (mPic.m_PicID <= 0)
				continue;
			mPic.LoadPicView(this, mImage2);
			mImage1.position(0);
			mImage1.asIntBuffer().get(nRgb1);
			mImage2.position(0);
			mImage2.asIntBuffer().get(nRgb2);
			mAlphaRs.StartRs(CMPicInfo.CAMERA_WIDTH, CMPicInfo.CAMERA_HEIGHT, nRgb1, nRgb2, -mPic.m_PosX,
					-mPic.m_PosY, nRgb3);
			mImage1.position(0);
			mImage1.asIntBuffer().put(nRgb3);
		}
		mImage1.position(0);
		// The entire backing array of mImage is written out, so any capacity beyond the composite
		// also ends up in the file.
		mImage.clear();
		mImage.put(mImage1);
		String strPath = CMMainData.GetExternalStoragePath(GetMergePath(nIndex));
		File file = CMMainData.CheckFile("", strPath, true);
		// Null comes only from CheckFile yielding no file; a write IOException is just printed and
		// the background picture is still returned.
		if (file == null)
			return null;
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(mImage.array());
			outStream.flush();
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mPicBg;
	}

	/**
	 * 合成图片装载到缓存
	 */
	public CMPicInfo LoadPicImage(int nIndex, ByteBuffer mImage) {
		CMPicInfo mPicBg = m_ListLayer[0].m_ListPic.get(nIndex);
		String strPath = CMMainData.GetExternalStoragePath(GetMergePath(nIndex));
		File file = CMMainData.CheckFile("", strPath, false);
		if (file == null)
			return null;
		try (FileInputStream inStream = new FileInputStream(file)) {
			int nLength = inStream.available();
			mImage.position(0);
			// A read returning fewer bytes than available() logs and returns null, while an
			// IOException is printed and the background picture is still returned.
			if (inStream.read(mImage.array()) != nLength) {
				CDLog._td("CMPicInfo.LoadPicView Failed");
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mPicBg;
	}

	/**
	 * 合成图片文件保存路径
	 */
	public final String GetMergePath(int nIndex) {
		return String.format(Locale.CHINA, "%s/PT%d.bvt", GetPrjPath(), nIndex);
	}

	public final String GetMoviePath() {
		// This getter and the ones below read m_PrjIDName, which only GetPrjPath sets, so
		// GetPrjPath must be called first.
		return "/EOChildMV/\u52a8\u56fe\u52a8\u753b/GMV" + m_PrjIDName + ".mp4";
	}

	public final String GetVideoDataPath() {
		return "/EOChildMV/prj/" + m_PrjIDName + "/GVT" + m_PrjIDName
				+ ".edv";
	}

	public final String GetAudioDataPath() {
		return "/EOChildMV/prj/" + m_PrjIDName + "/GAT" + m_PrjIDName
				+ ".eda";
	}

	public final String GetAudioWavePath() {
		return "/EOChildMV/prj/" + m_PrjIDName + "/GWA" + m_PrjIDName
				+ ".wav";
	}

	public final String GetVoicePath() {
		return "/EOChildMV/prj/" + m_PrjIDName + "/GAV" + m_PrjIDName
				+ ".amr";
	}

	public final String GetVoiceWavePath() {
		return "/EOChildMV/prj/" + m_PrjIDName + "/GWV" + m_PrjIDName
				+ ".wav";
	}
}
