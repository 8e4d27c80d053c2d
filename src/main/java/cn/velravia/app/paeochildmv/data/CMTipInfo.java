/*
 * Describes one tip record parsed from a comma-separated text line, plus string constants naming
 * the frames tips belong to. FromString skips blank and '#' lines and stores an '@' line's number
 * in the static m_Version, which all instances share. It fills the fields only from a line of
 * exactly ten fields and returns true only then.
 */
package cn.velravia.app.paeochildmv.data;

public class CMTipInfo {
	// 显示帧名称
	public final static String TIP_FRAME_FRAME_MODE = "FRAME_FRAME_MODE";
	// 工程页面名称
	public final static String TIP_FRAME_INDEX_INIT = "FRAME_INDEX_INIT";
	public final static String TIP_FRAME_INDEX_SELECT_PRJ = "FRAME_INDEX_SELECT_PRJ";
	public final static String TIP_FRAME_INDEX_PRJ_EDIT = "FRAME_INDEX_PRJ_EDIT";
	public final static String TIP_FRAME_INDEX_PRJ_PLAY = "FRAME_INDEX_PRJ_PLAY";
	public final static String TIP_FRAME_INDEX_PRJ_PLAY_INFO1 = "FRAME_INDEX_PRJ_PLAY_INFO1";
	public final static String TIP_FRAME_INDEX_PRJ_CAMERA = "FRAME_INDEX_PRJ_CAMERA";
	public final static String TIP_FRAME_INDEX_PRJ_DEL = "FRAME_INDEX_PRJ_DEL";
	public final static String TIP_FRAME_INDEX_CREATE_PRJ = "FRAME_INDEX_CREATE_PRJ";
	// 图片管理页面名称
	public final static String TIP_FRAME_IMAGES_INIT = "FRAME_IMAGES_INIT";
	public final static String TIP_FRAME_IMAGES_CAMERA = "FRAME_IMAGES_CAMERA";
	public final static String TIP_FRAME_IMAGES_CAPTURE = "FRAME_IMAGES_CAPTURE";
	public final static String TIP_FRAME_IMAGES_EDIT_MARK = "FRAME_IMAGES_EDIT_MARK";
	public final static String TIP_FRAME_IMAGES_EDIT_DEL = "FRAME_IMAGES_EDIT_DEL";
	public final static String TIP_FRAME_IMAGES_EDIT_LIGHTENESS = "FRAME_IMAGES_EDIT_LIGHTENESS";
	public final static String TIP_FRAME_IMAGES_EDIT_CONTRAST = "FRAME_IMAGES_EDIT_CONTRAST";
	public final static String TIP_FRAME_IMAGES_EDIT_ROTATE = "FRAME_IMAGES_EDIT_ROTATE";
	public final static String TIP_FRAME_IMAGES_EDIT_ALPHA = "FRAME_IMAGES_EDIT_ALPHA";
	public final static String TIP_FRAME_IMAGES_EDIT_UNDO = "FRAME_IMAGES_EDIT_UNDO";
	public final static String TIP_FRAME_IMAGES_EDIT_SAVE = "FRAME_IMAGES_EDIT_SAVE";
	public final static String TIP_FRAME_IMAGES_INFO1 = "FRAME_IMAGES_INFO1";
	public final static String TIP_FRAME_IMAGES_INFO2 = "FRAME_IMAGES_INFO2";
	public final static String TIP_FRAME_IMAGES_INFO3 = "FRAME_IMAGES_INFO3";
	public final static String TIP_FRAME_IMAGES_INFO4 = "FRAME_IMAGES_INFO4";
	public final static String TIP_FRAME_IMAGES_INFO5 = "FRAME_IMAGES_INFO5";
	// 拍摄编辑页面名称
	public final static String TIP_FRAME_CAMERA_INIT = "FRAME_CAMERA_INIT";
	public final static String TIP_FRAME_CAMERA_PIC_UP = "FRAME_CAMERA_PIC_UP";
	public final static String TIP_FRAME_CAMERA_PIC_DOWN = "FRAME_CAMERA_PIC_DOWN";
	public final static String TIP_FRAME_CAMERA_CAPTURE = "FRAME_CAMERA_CAPTURE";
	public final static String TIP_FRAME_CAMERA_CAPTURE_ALL = "FRAME_CAMERA_CAPTURE_ALL";
	public final static String TIP_FRAME_CAMERA_EDIT_MOVIE = "FRAME_CAMERA_EDIT_MOVIE";
	public final static String TIP_FRAME_CAMERA_EDIT_MOVIE_INFO1 = "FRAME_CAMERA_EDIT_MOVIE_INFO1";
	public final static String TIP_FRAME_CAMERA_PIC_DEL = "FRAME_CAMERA_PIC_DEL";
	// 编辑页面名称
	public final static String TIP_FRAME_EDIT_INIT = "FRAME_EDIT_INIT";
	public final static String TIP_FRAME_EDIT_CREATE = "FRAME_EDIT_CREATE";
	public final static String TIP_FRAME_EDIT_CREATE_INFO2 = "FRAME_EDIT_CREATE_INFO2";
	public final static String TIP_FRAME_EDIT_INFO4 = "FRAME_EDIT_INFO4";
	public final static String TIP_FRAME_EDIT_INFO5 = "FRAME_EDIT_INFO5";
	public final static String TIP_FRAME_EDIT_RECORD_INFO4 = "FRAME_EDIT_RECORD_INFO4";
	public final static String TIP_FRAME_EDIT_CAMERA_INFO3 = "FRAME_EDIT_CAMERA_INFO3";
	public final static String TIP_FRAME_EDIT_PLAY_RESET = "FRAME_EDIT_PLAY_RESET";
	public final static String TIP_FRAME_EDIT_PLAY_INFO1 = "FRAME_EDIT_PLAY_INFO1";
	public final static String TIP_FRAME_EDIT_BLUETOOTH = "FRAME_EDIT_BLUETOOTH";
	public final static String TIP_FRAME_EDIT_LAYER_UP = "FRAME_EDIT_LAYER_UP";
	public final static String TIP_FRAME_EDIT_LAYER_DOWN = "FRAME_EDIT_LAYER_DOWN";
	public final static String TIP_FRAME_EDIT_LAYER_POS = "FRAME_EDIT_LAYER_POS";
	public final static String TIP_FRAME_EDIT_LAYER_SEL = "FRAME_EDIT_LAYER_SEL";
	public final static String TIP_FRAME_EDIT_PIC_UP = "FRAME_EDIT_PIC_UP";
	public final static String TIP_FRAME_EDIT_PIC_DOWN = "FRAME_EDIT_PIC_DOWN";
	public final static String TIP_FRAME_EDIT_CAPTURE = "FRAME_EDIT_CAPTURE";
	public final static String TIP_FRAME_EDIT_CAPTURE_ALL = "FRAME_EDIT_CAPTURE_ALL";
	public final static String TIP_FRAME_EDIT_PIC_DEL = "FRAME_EDIT_PIC_DEL";
	public final static String TIP_FRAME_EDIT_PIC_ADD = "FRAME_EDIT_PIC_ADD";
	public final static String TIP_FRAME_EDIT_PIC_COPY = "FRAME_EDIT_PIC_COPY";
	public final static String TIP_FRAME_EDIT_MUSIC = "FRAME_EDIT_MUSIC";
	public final static String TIP_FRAME_EDIT_VOICE = "FRAME_EDIT_VOICE";
	public final static String TIP_FRAME_EDIT_MOVIE_PLAY = "FRAME_EDIT_MOVIE_PLAY";
	// 保存页面名称
	public final static String TIP_FRAME_PLAY_INIT = "FRAME_PLAY_INIT";
	public final static String TIP_FRAME_PLAY_SAVE_INFO1 = "FRAME_PLAY_SAVE_INFO1";
	public final static String TIP_FRAME_PLAY_FRAME_RATE = "FRAME_PLAY_FRAME_RATE";
	public final static String TIP_FRAME_PLAY_FRAME_COUNT = "FRAME_PLAY_FRAME_COUNT";
	public final static String TIP_FRAME_PLAY_MUSIC = "FRAME_PLAY_MUSIC";
	public final static String TIP_FRAME_PLAY_VOICE = "FRAME_PLAY_VOICE";
	public final static String TIP_FRAME_PLAY_MUSIC_VOLUME = "FRAME_PLAY_MUSIC_VOLUME";
	public final static String TIP_FRAME_PLAY_MAKE_MOVIE = "FRAME_PLAY_MAKE_MOVIE";

	/** 读取的数据帧信息版本标识 */
	public static int m_Version = 0;
	/** 数据帧编号 */
	public int m_TipID = 0;
	/** 重复出现数据帧标识 */
	public int m_Repeat = 0;
	/** 显示的输出帧界面编号 */
	public int m_FrameID = 0;
	/** 帧分类的全路径 */
	public String m_Catalog = "";
	/**
	 * Filled from the fifth and sixth fields of a data line, parsed as integers.
	 */
	public int m_PosX = 0;
	public int m_PosY = 0;
	/** 上一编号 */
	public int m_PrevID = 0;
	/** 下一编号 */
	public int m_NextID = 0;
	/** 输出内容 */
	public String m_TipText = "";
	/** 该帧内容显示时间 */
	public int m_TipTime = 0;
	/** 后续操作标识 */
	public int m_OpFlag = 0;
	/** 保存文件操作标识 */
	public int m_OpUpdate = 0;

	/**
	 * The whole line is trimmed first, so a '#' or '@' after leading spaces is still recognized;
	 * null or blank input returns false and changes nothing.
	 */
	public final boolean FromString(String sData) {
		if (sData == null)
			return false;
		final String sTrim = sData.trim();
		if (sTrim.isEmpty())
			return false;
		if (sTrim.charAt(0) == '#')// 注释
			return false;
		if (sTrim.charAt(0) == '@') {// 版本
			// The text after '@' is parsed without trimming, so "@ 2" throws
			// NumberFormatException; a version line writes the static field yet returns false, so
			// a true result marks only data rows.
			m_Version = Integer.valueOf(sTrim.substring(1));
			return false;
		}
		// split ignores quotes: a comma inside the catalog or tip text yields more than ten pieces
		// and the line is rejected. Example: 3,0,2,"A/B",10,20,2,4,"Hi",1500 sets m_TipID 3,
		// m_Catalog A/B, m_PosX 10, m_TipText Hi and m_TipTime 1500.
		final String[] sList = sTrim.split(",");
		// split drops trailing empty pieces, so a line whose last field is empty yields fewer than
		// ten and is rejected rather than failing in Integer.valueOf.
		if (sList.length != 10)
			return false;
		// Fields are assigned in order and Integer.valueOf throws on non-numeric text, so a bad
		// later field leaves the earlier ones already overwritten and the exception reaches the
		// caller.
		m_TipID = Integer.valueOf(sList[0].trim());
		m_Repeat = Integer.valueOf(sList[1].trim());
		m_FrameID = Integer.valueOf(sList[2].trim());
		// Trimming happens before quotes are removed, so spaces inside the quotes are kept: " A "
		// becomes a string with a space on each side.
		m_Catalog = sList[3].trim().replace("\"", "");
		m_PosX = Integer.valueOf(sList[4].trim());
		m_PosY = Integer.valueOf(sList[5].trim());
		m_PrevID = Integer.valueOf(sList[6].trim());
		m_NextID = Integer.valueOf(sList[7].trim());
		m_TipText = sList[8].trim().replace("\"", "");
		m_TipTime = Integer.valueOf(sList[9].trim());
		return true;
	}
}
