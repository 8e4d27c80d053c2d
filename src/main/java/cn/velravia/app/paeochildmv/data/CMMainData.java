/*
 * Holds the app-wide data layer as one lazily created instance: settings mirrored in
 * SharedPreferences, a SQLite file of projects (tprj), their layered pictures (tpic) and music
 * records (tmusic), and help tips read from an asset text file. InitData must run first, because
 * it resolves the data folder on external storage, seeds sample files on first start, creates or
 * replaces the database file and sets the path every DB method opens. Each DB method opens that
 * file, runs SQL built with String.format with quotes doubled by SqlText, and closes it, while
 * keeping the in-memory project and picture lists in step. Static helpers map relative paths onto
 * the external storage root and copy, save or delete files.
 */
package cn.velravia.app.paeochildmv.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.paeochildmv.data.dbver.CMDBVersion;
import cn.velravia.app.paeochildmv.data.dbver.CMDBVersion_3;
import cn.velravia.app.util.JNICInc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class CMMainData
{
	// Application Data
	public static String gAppDataPath = "/EOChildMV/prj";
	/**
	 * Starts as the relative path and is replaced in InitData by the absolute folder under the
	 * external storage root.
	 */
	public static String gAppDataFullPath = gAppDataPath;
	public static String gShareDataName = "USER_INFO";
	/**
	 * gDBVersion, gFirstStart and gShowTips mirror the integer preference keys; changes to them
	 * are stored only when UpdateSharedData runs.
	 */
	public static int gDBVersion = 0;
	public static int gFirstStart = 0;
	public static int gShowTips = 0;
	public static float gMovieBackVolume = 0.05f;

	/**
	 * Schema version this code expects; any stored version that differs makes InitData rebuild the
	 * database file.
	 */
	private static final int DEF_DB_VERSION = 6;
	
	/**
	 * Filled on the first GetExternalStoragePath call and reused afterwards without being read
	 * again.
	 */
	private static String gExternalStoragePath = null;
	
	private static CMMainData gMainData = null;
	
	/**
	 * Returns the one shared instance, creating it on first use; the DB methods open the path that
	 * InitData sets on this instance, so InitData must have run first.
	 */
	public static CMMainData GHandle()
	{
		if(gMainData == null)
			gMainData = new CMMainData();
		return gMainData;
	}
	
	// Life of First Start
	public int InitData(Context context)
	{
		JNICInc.JNIVerTest();

		// Returns -1 when the folder under external storage neither exists nor can be made;
		// nothing else is set in that case.
		File dir = CheckDir(gAppDataPath, true);
		if(dir == null)
			return -1;
		gAppDataFullPath = dir.getPath();
		
		// Preferences load before the first-start check, so gFirstStart reflects the stored flag;
		// missing keys read as 0 and count as a first start.
		LoadSharedData(context);
		if(gFirstStart == 0) {
			CMInitFile ifile = new CMInitFile();
			ifile.AssetFileCreate(context, "sample", "");
			ifile.AlbumFileCreate(context, "album", "");
			gFirstStart = 1;
		}
		
		// Create DB File
		m_DBString = gAppDataFullPath + "/eosql.db";
		File dbfile = new File(m_DBString);
		// Rebuilt when the file is missing or the stored version differs, e.g. 0 after a fresh
		// install or 3 from an older one, against 6.
		if(!dbfile.exists() || DEF_DB_VERSION != gDBVersion) {
			// A stored version of 3 goes through CMDBVersion_3 with the asset database, a second
			// file eosql_b3.db and the target; any other mismatch copies the asset database over
			// the target.
			if(gDBVersion == 3) {
				CMDBVersion_3 db3 = new CMDBVersion_3();
				db3.DBCreate(context, "data/eosql.db", gAppDataFullPath + "/eosql_b3.db", m_DBString);
			}else{
				CopyFileFromAssets(context, "data/eosql.db", m_DBString);
			}
			gDBVersion = DEF_DB_VERSION;
		}	// if !exits
		
		// Persists the new first-start flag and version; without it the seeding and database
		// rebuild would repeat at each start.
		UpdateSharedData(context);

		LoadTips(context);
		
		return 0;
	}

	public void LoadSharedData(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(gShareDataName, Context.MODE_PRIVATE);
		gFirstStart = prefs.getInt("FIRST_START", 0);
		gDBVersion = prefs.getInt("DB_VERSION", 0);
		gMovieBackVolume = prefs.getFloat("BACK_MUSIC_VOLUME", 0.05f);
		gShowTips = prefs.getInt("SHOW_TIPS", 0);
	}

	public void UpdateSharedData(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(gShareDataName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("FIRST_START", gFirstStart);
		editor.putInt("DB_VERSION", gDBVersion);
		editor.putFloat("BACK_MUSIC_VOLUME", gMovieBackVolume);
		editor.putInt("SHOW_TIPS", gShowTips);
		editor.apply();
	}

	// Method
	public static boolean CheckFilePermit()
	{
		String spath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(spath);
		return file.canWrite();
	}

	public static String GetMovieTime(int timePos, boolean includeUS)
	{
		// timePos is read as thousandths of a second: 754320 gives 75432 hundredths, so hundredths
		// 32, seconds 754, secs 34, minutes 12, and "12:34.32". Minutes wrap at 60, so hours are
		// dropped.
		int seconds = timePos / 10;
		int hundredths = seconds % 100;
		seconds /= 100;
		int secs = seconds % 60;
		int minutes = seconds / 60 % 60;
		if(includeUS) {
			return String.format(Locale.CHINA, "%02d:%02d.%02d", minutes, secs, hundredths);
		}else{
			// round to the nearest second
			int i = secs + hundredths / 50;
			// With 34 seconds and 72 hundredths, 72 / 50 is 1, so 35 is shown; 49 hundredths or
			// fewer keep 34.
			return String.format(Locale.CHINA, "%02d:%02d", minutes, i);
		}
	}

    public static String GetExternalStoragePath(String destPath)
    {
	    if(gExternalStoragePath == null) {
		    gExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
	    }
    	if(destPath != null && !destPath.isEmpty()) {
		    // Containment anywhere, ignoring case, counts as already rooted; otherwise the root is
		    // prefixed with no separator, so with root /sdcard, /EOChildMV/prj becomes
		    // /sdcard/EOChildMV/prj and destPath needs its leading slash.
		    if(destPath.toLowerCase().indexOf(gExternalStoragePath.toLowerCase()) < 0)
			    return gExternalStoragePath + destPath;
	    }else {
		    // Null or empty input yields the root itself.
		    return gExternalStoragePath;
	    }
	    return destPath;
    }

	public static File CheckDir(String spath, boolean bCreateNew)
	{
		File file;
        // spath goes through GetExternalStoragePath, so both relative and already-rooted paths are
        // accepted.
        String fullPath = GetExternalStoragePath(spath);
		file = new File(fullPath);
		// Anything existing at the path is returned, whether or not it is a directory.
		if(file.exists())
			return file;
		if(!bCreateNew)
			return null;
		// mkdirs also creates missing parents; a false result gives null.
		boolean bcall = file.mkdirs();
		if(bcall) {
			return file;
		}
		return null;
	}

	public static File CheckFile(String scheckPath, String sfilename, boolean bCreateNew)
	{
		File file;
		// With a folder given, it is checked or created first and null returned when that fails;
		// with none, sfilename is used exactly as given.
		if(scheckPath != null && !scheckPath.isEmpty()) {
			file = CheckDir(scheckPath, bCreateNew);
			if(file == null)
				return null;
			file = new File(file.getPath() + "/" + sfilename);
		}else {
			file = new File(sfilename);
		}
		if(file.exists())
			return file;
		if(!bCreateNew)
			return null;
		try {
			file.createNewFile();
		}catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	public static void SaveImagePng(Bitmap bitmap, String sfilename)
	{
		File file = new File(sfilename);

		try {
			if(!file.exists()) {
				// When the file cannot be created the save is skipped without any message.
				boolean bcall = file.createNewFile();
				if(!bcall)
					return;
			}
			FileOutputStream fstr = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fstr);
			fstr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void SaveImageJpeg(Bitmap bitmap, File file)
	{
		try {
			if(!file.exists()) {
				boolean bcall = file.createNewFile();
				if(!bcall)
					return;
			}
			FileOutputStream fstr = new FileOutputStream(file);
			// Quality 50 on the 0 to 100 JPEG scale trades detail for a smaller file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fstr);
			fstr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void SaveImageJpeg(Bitmap bitmap, String sfilename)
	{
		SaveImageJpeg(bitmap, new File(sfilename));
	}
    
    public static String GetUriPath(Context context, Uri uri)
    {
        String sret = null;

		String sscheme = uri.getScheme().toLowerCase();
    	String sname = MediaStore.Images.ImageColumns.DATA;
        String[] sdata = {sname};
        // content URIs are resolved through the MediaStore DATA column, file URIs by their own
        // path, and any other scheme returns null.
        if(sscheme.equals(ContentResolver.SCHEME_CONTENT)) {
	        try {
		        ContentResolver cr = context.getContentResolver();
		        Cursor cursor = cr.query(uri, sdata, null, null, null);
		        // A null cursor, an empty result or an exception all leave the result null.
		        if(cursor == null) {
			        return sret;
		        }
		        int ic = cursor.getColumnIndexOrThrow(sname);
		        if(cursor.moveToFirst()) {
			        sret = cursor.getString(ic);
		        }
		        cursor.close();
	        }catch(Exception e) {
		        e.printStackTrace();
	        }
        }else if(sscheme.equals(ContentResolver.SCHEME_FILE)) {
        	sret = uri.getPath();
        }
        return sret;
    }

	// Doubles single quotes so the text can sit inside a quoted SQL literal
	private static String SqlText(String stext)
	{
		// Example: it's becomes it''s; null passes through, and %s then writes the text null
		// between the quotes.
		if(stext == null)
			return null;
		return stext.replace("'", "''");
	}

	///// Database /////

	private String m_DBString;
	/**
	 * Holds CMPrjInfo objects, cast back on read; after DBLoadPrjList index 0 is the newest
	 * project.
	 */
	public ArrayList<Object> m_ListPrj = new ArrayList<Object>();
	public CMPrjInfo m_PrjCurrent = null;
	
	// Project
	public void DBLoadPrjList()
	{
		// Cleared first so repeated loads do not duplicate entries.
		m_ListPrj.clear();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READONLY);
		
		String sql = "SELECT prj_id,prj_name,prj_time,duration,pic_count,frame_rate,loop_count,music_code,music_path,voice_path,edit_flag,prj_desc,flag"
			+ " FROM tprj"
			+ " ORDER BY prj_time DESC";
		Cursor cur = db.rawQuery(sql,null);
		while(cur.moveToNext()) {
			CMPrjInfo pi = new CMPrjInfo();
			pi.m_PrjID = cur.getInt(0);
			pi.m_PrjName = cur.getString(1);
			// prj_time is stored as a double and turned back into a date by CDInc.Double2Date,
			// matching the Date2Double used on insert.
			pi.m_PrjTime = CDInc.Double2Date(cur.getDouble(2));
			pi.m_Duration = cur.getInt(3);
			pi.m_PicCount = cur.getInt(4);
			pi.m_FrameRate = cur.getInt(5);
			pi.m_LoopCount = cur.getInt(6);
			pi.m_MusicCode = cur.getString(7);
			pi.m_MusicPath = cur.getString(8);
			pi.m_VoicePath = cur.getString(9);
			pi.m_EditFlag = cur.getInt(10);
			m_ListPrj.add(pi);
		}
		cur.close();
		
		db.close();
	}
	
	/**
	 * Linear search by project ID; returns the list position, or -1 when absent.
	 */
	public int GetPrjIndex(int prjid)
	{
		for(int ii=0; ii<m_ListPrj.size(); ii++) {
			CMPrjInfo pinfo = (CMPrjInfo)m_ListPrj.get(ii);
			if(prjid == pinfo.m_PrjID)
				return ii;
		}
		return -1;
	}

	public CMPrjInfo DBCreatePrjInfo()
	{
		CMPrjInfo pinfo = new CMPrjInfo();
		pinfo.Create();
		
		// Insert DB
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		// The new ID comes from CMDBVersion.DBLastID on the open database and is used in the
		// insert below.
		pinfo.m_PrjID = CMDBVersion.DBLastID(db);
		// The fixed locale keeps %d and %f free of locale-specific separators such as a decimal
		// comma, which would break the SQL; %f keeps six decimal places of the date value.
		String sql = String.format(Locale.CHINA,
			"INSERT INTO tprj(prj_id,prj_name,prj_time,duration,pic_count,frame_rate,loop_count,music_code,music_path,voice_path,edit_flag,prj_desc,flag)"
			+ " VALUES(%d,'%s',%f,%d,%d,%d,%d,'%s','%s','%s',%d,'%s',%d)",
			pinfo.m_PrjID,
			SqlText(pinfo.m_PrjName),
			CDInc.Date2Double(pinfo.m_PrjTime),
			pinfo.m_Duration,
			pinfo.m_PicCount,
			pinfo.m_FrameRate,
			pinfo.m_LoopCount,
			SqlText(pinfo.m_MusicCode),
			SqlText(pinfo.m_MusicPath),
			SqlText(pinfo.m_VoicePath),
			pinfo.m_EditFlag,
			"",
			0);
		db.execSQL(sql);
		db.close();
		
		// Added at the head to match the newest-first order of DBLoadPrjList.
		m_ListPrj.add(0, pinfo);

		return pinfo;
	}
	
	public void DBUpdatePrjDuration(CMPrjInfo pinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "UPDATE tprj SET frame_rate=%d,pic_count=%d,loop_count=%d,duration=%d WHERE prj_id=%d", pinfo.m_FrameRate, pinfo.m_PicCount, pinfo.m_LoopCount, pinfo.m_Duration, pinfo.m_PrjID);
		db.execSQL(sql);
		db.close();
	}

	public void DBUpdatePrjMusicInfo(CMPrjInfo pinfo, CMMusicInfo minfo)
	{
		// The object is updated before the write so it and the row agree.
		pinfo.m_MusicCode = minfo.m_MusicCode;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "UPDATE tprj SET music_code='%s' WHERE prj_id=%d", SqlText(pinfo.m_MusicCode), pinfo.m_PrjID);
		db.execSQL(sql);
		db.close();
	}

	public void DBUpdatePrjAudio(CMPrjInfo pinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "UPDATE tprj SET music_path='%s',voice_path='%s' WHERE prj_id=%d", SqlText(pinfo.m_MusicPath), SqlText(pinfo.m_VoicePath), pinfo.m_PrjID);
		db.execSQL(sql);
		db.close();
	}

	public void DBUpdatePrjEditFlag(CMPrjInfo pinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "UPDATE tprj SET edit_flag='%d' WHERE prj_id=%d", pinfo.m_EditFlag, pinfo.m_PrjID);
		db.execSQL(sql);
		db.close();
	}
	
	public void DBDeletePrjInfo(int pos)
	{
		// Out-of-range positions are ignored.
		if(pos < 0 || pos >= m_ListPrj.size())
			return;
		CMPrjInfo pinfo = (CMPrjInfo)m_ListPrj.get(pos);
		DBDeletePrjInfo(pinfo);
	}
	
	public void DBDeletePrjInfo(CMPrjInfo pinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READWRITE);
		// Picture rows are removed before the project row so none remain for a deleted project.
		String sql = String.format(Locale.CHINA, "DELETE FROM tpic WHERE prj_id=%d", pinfo.m_PrjID);
		db.execSQL(sql);
		sql = String.format(Locale.CHINA, "DELETE FROM tprj WHERE prj_id=%d", pinfo.m_PrjID);
		db.execSQL(sql);
		db.close();
		
		// The project folder is then removed recursively from external storage.
		String spath = pinfo.GetPrjPath();
        spath = GetExternalStoragePath(spath);
		DeletePath(spath);

		// pinfo selects the remove(Object) overload, so the entry is removed by equality rather
		// than by position.
		m_ListPrj.remove(pinfo);
	}

	// Picture
	public void DBLoadPicList(CMPrjInfo pinfo)
	{
		pinfo.ClearPicList();
		
		// Starts at layer 0; rows sort by layer_id then order_index, so each layer's rows arrive
		// together.
		CMLayerInfo lyinfo = pinfo.m_ListLayer[0];
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READONLY);
		
		String sql = String.format(Locale.CHINA,
			"SELECT pic_id,prj_id,layer_id,pic_name,pic_time,order_index,time_span,xpos,ypos,width,height,pic_desc,flag"
			+ " FROM tpic"
			+ " WHERE prj_id=%d"
			+ " ORDER BY layer_id,order_index",
			pinfo.m_PrjID);
		Cursor cur = db.rawQuery(sql, null);
		boolean bNeedCreate = false;
		// idx ends as the layer of the last row, so it is 0 only when every row was in layer 0,
		// and stays -1 when the project has no pictures.
		int idx = -1;
		while(cur.moveToNext()) {
			int lid = cur.getInt(2);
			idx = lid;
			int oi = cur.getInt(5);
			
			// On the first row from another layer, CreateLayerList runs once for the whole load.
			if(lyinfo.m_LayerID != lid) {
				lyinfo = pinfo.m_ListLayer[lid];
				if(!bNeedCreate) {
					bNeedCreate = true;
					pinfo.CreateLayerList();
				}
			}
			
			CMPicInfo piinfo = null;
			// Layer 0 rows create new pictures in row order; rows of other layers fill the picture
			// already at position order_index-1, e.g. order_index 3 fills index 2, and rows past
			// the list end are skipped.
			if(lid == 0) {
				piinfo = new CMPicInfo();
				lyinfo.m_ListPic.add(piinfo);
			}else {
				int pos = oi - 1;
				if(pos >= lyinfo.m_ListPic.size()) {
					continue;
				}
				piinfo = lyinfo.m_ListPic.get(pos);
			}
			
			piinfo.m_PicID = cur.getInt(0);
			piinfo.m_PrjID = cur.getInt(1);
			piinfo.m_LayerID = lid;
			piinfo.m_PicName = cur.getString(3);
			piinfo.m_PicTime = CDInc.Double2Date(cur.getDouble(4));
			piinfo.m_OrderIndex = oi;
			piinfo.m_TimeSpan = cur.getInt(6);
			piinfo.m_PosX = cur.getInt(7);
			piinfo.m_PosY = cur.getInt(8);
		}
		cur.close();
		
		db.close();
		
		// only the base layer was stored, so the other layers still need creating
		if(idx == 0) {
			pinfo.CreateLayerList();
		}
	}
	
	public void DBUpdatePicOrderIndex(CMPrjInfo pinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);

		// Layer for
		for(CMLayerInfo liinfo : pinfo.m_ListLayer) {
			// Order indexes restart at 1 in each layer, e.g. three pictures become 1, 2 and 3.
			int oi = 0;
			// Picture for
			for(CMPicInfo piinfo : liinfo.m_ListPic) {
				piinfo.m_OrderIndex = ++oi;
				// Every picture gets its new index in memory; only those with a positive ID, that
				// is with a row, are written.
				if(piinfo.m_PicID > 0) {
					String sql = String.format(Locale.CHINA, "UPDATE tpic SET order_index=%d WHERE pic_id=%d", piinfo.m_OrderIndex, piinfo.m_PicID);
					db.execSQL(sql);
				}
			}	// pic for
		}	// layer for
		
		db.close();
	}

	public void DBUpdateLayerIndex(CMLayerInfo liinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		// Writes each picture's current m_LayerID, so callers set the layer on the objects first.
		for(CMPicInfo piinfo : liinfo.m_ListPic) {
			if(piinfo.m_PicID > 0) {
				String sql = String.format(Locale.CHINA, "UPDATE tpic SET layer_id=%d WHERE pic_id=%d", piinfo.m_LayerID, piinfo.m_PicID);
				db.execSQL(sql);
			}
		}
		db.close();
	}

	public void DBUpdatePicTimeSpan(CMPrjInfo pinfo, CMPicInfo piinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "UPDATE tpic SET time_span=%d WHERE pic_id=%d", piinfo.m_TimeSpan, piinfo.m_PicID);
		db.execSQL(sql);
		
		// Update Project duration
		pinfo.m_Duration = pinfo.UpdateDuration();
		sql = String.format(Locale.CHINA, "UPDATE tprj SET duration=%d WHERE prj_id=%d", pinfo.m_Duration, pinfo.m_PrjID);
		db.execSQL(sql);
		
		db.close();
	}
	
	public void DBUpdatePicPos(CMPicInfo piinfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "UPDATE tpic SET xpos=%d,ypos=%d WHERE pic_id=%d", piinfo.m_PosX, piinfo.m_PosY, piinfo.m_PicID);
		db.execSQL(sql);
		db.close();
	}

	public CMPicInfo CopyPicInfo(CMPrjInfo pinfo, int layerId, int picIndex)
	{
		CMLayerInfo liinfo = pinfo.m_ListLayer[layerId];
		CMPicInfo icopy = liinfo.m_ListPic.get(picIndex);
		// A source without a row yields a fresh unsaved picture that copies nothing; a saved one
		// is duplicated through DBCreatePicInfo, which inserts a row. Neither result is added to
		// the layer list here.
		if(icopy.m_PicID <= 0) {
			icopy = new CMPicInfo();
			icopy.Create(pinfo, layerId);
			return icopy;
		}else {
			return DBCreatePicInfo(icopy, pinfo, layerId);
		}
	}

	public CMPicInfo DBCreatePicInfo(CMPicInfo piinfo, CMPrjInfo pinfo, int layerId)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		
		CMPicInfo piinfoR = new CMPicInfo();
		piinfoR.Create(pinfo, layerId);

		// piinfo may be null, leaving the defaults set by Create.
		if(piinfo != null) {
			piinfoR.m_PicName = piinfo.m_PicName;
			piinfoR.m_PosX = piinfo.m_PosX;
			piinfoR.m_PosY = piinfo.m_PosY;
		}
		// One past the current count, so the new row sorts last; with four pictures it gets 5.
		piinfoR.m_OrderIndex = pinfo.m_ListLayer[layerId].m_ListPic.size() + 1;
		
		// ID taken from DBLastID just before the insert, as for projects.
		piinfoR.m_PicID = CMDBVersion.DBLastID(db);
		String sql = String.format(Locale.CHINA,
			"INSERT INTO tpic(pic_id,prj_id,layer_id,pic_name,pic_time,order_index,time_span,xpos,ypos,width,height,pic_desc,flag)"
			+ " VALUES(%d,%d,%d,'%s',%f,%d,%d,%d,%d,%d,%d,'%s',%d)",
			piinfoR.m_PicID,
			piinfoR.m_PrjID,
			piinfoR.m_LayerID,
			SqlText(piinfoR.m_PicName),
			CDInc.Date2Double(piinfoR.m_PicTime),
			piinfoR.m_OrderIndex,
			piinfoR.m_TimeSpan,
			piinfoR.m_PosX,
			piinfoR.m_PosY,
			0,
			0,
			"",
			0);
		db.execSQL(sql);
		db.close();
		return piinfoR;
	}
	
	public void DBDeletePicInfo(CMPrjInfo pinfo, int layerId, int picIndex)
	{
		CMLayerInfo liinfo = pinfo.m_ListLayer[layerId];
		// picIndex is a list position; positions past the end are ignored.
		if(picIndex >= liinfo.m_ListPic.size())
			return;
		CMPicInfo piinfo = liinfo.m_ListPic.get(picIndex);
		DBDeletePicInfo(pinfo, piinfo);
	}
	
	public void DBDeletePicInfo(CMPrjInfo pinfo, CMPicInfo piinfo)
	{
		// Pictures without a row are left alone, files included.
		if(piinfo.m_PicID <= 0)
			return;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READWRITE);
		String sql = String.format(Locale.CHINA, "DELETE FROM tpic WHERE pic_id=%d", piinfo.m_PicID);
		db.execSQL(sql);
		db.close();
		
		// keep the files while another picture still uses them
		int samecount = 0;
		CMLayerInfo liinfo = pinfo.m_ListLayer[piinfo.m_LayerID];
		// Only the same layer is searched, the picture itself is skipped by ID, and the first
		// match on m_PicName ends the scan.
		for(CMPicInfo iinfo : liinfo.m_ListPic) {
			if(iinfo.m_PicID == piinfo.m_PicID)
				continue;
			if(iinfo.m_PicName.equals(piinfo.m_PicName)) {
				samecount = 1;
				break;
			}
		}
		if(samecount != 0)
			return;
		
		String spath = piinfo.GetImagePath(pinfo);
        spath = GetExternalStoragePath(spath);
		File file = new File(spath);
		// The image, view and thumbnail files are deleted in turn; &= still runs every delete
		// after a failure, and one log line reports any failure.
		boolean bDel = file.delete();
		spath = piinfo.GetViewPath(pinfo);
        spath = GetExternalStoragePath(spath);
		file = new File(spath);
		bDel &= file.delete();
		spath = piinfo.GetThumbPath(pinfo);
        spath = GetExternalStoragePath(spath);
		file = new File(spath);
		bDel &= file.delete();
		if(!bDel) {
			CDLog._td("DBDeletePicInfo Failed");
		}
	}

	public static void DeletePath(String spath)
	{
		File pathfile = new File(spath);
		if(!pathfile.exists())
			return;
		
		boolean bret = true;
		// Files are deleted, subfolders emptied by recursion, and the folder itself removed last,
		// since File.delete fails on a non-empty folder.
		File[] flist = pathfile.listFiles();
		for(File file : flist) {
			if(file.isFile()) {
				bret &= file.delete();
			}else{
				DeletePath(file.getPath());
			}
		}
		
		bret &= pathfile.delete();
		if(!bret) {
			CDLog._td("DBDeletePicInfo Failed");
		}
	}
	
	public static void CopyFileFromAssets(Context context, String sfname, String dbPath)
	{
		try {
			File file = new File(dbPath);
			String parent = file.getParent();
			// The parent folder is created first so the output stream can open; an existing file
			// is overwritten.
			CheckDir(parent, true);
			InputStream input = context.getAssets().open(sfname);
			if(input == null)
				return;
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[CDInc.BUFFER_SIZE_1K];
			int len;
			// Copies in BUFFER_SIZE_1K chunks until read returns -1 at end of stream.
			while((len = input.read(buffer)) > 0) {
				output.write(buffer, 0, len);
			}
			output.flush();
			input.close();
			output.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void CopyFileFromExt(String sfrom, String sto)
	{
		try {
			FileInputStream  input = new FileInputStream(new File(sfrom));
			FileOutputStream output = new FileOutputStream(new File(sto));
			byte[] buffer = new byte[CDInc.BUFFER_SIZE_1K];
			int len;
			while((len = input.read(buffer)) > 0) {
				output.write(buffer, 0, len);
			}
			output.flush();
			input.close();
			output.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Music
	private boolean GetMusicInfo(SQLiteDatabase db, String musiccode, int flen, CMMusicInfo minfo)
	{
		String sql = String.format(Locale.CHINA,
			"SELECT music_id,music_code,file_name,file_type,file_length,src_path,full_path,duration,wave_flag_duration,wave_flag_time,wave_flag_size,wave_flag_data,music_desc,flag"
			+ " FROM tmusic"
			+ " WHERE music_code='%s'",
			SqlText(musiccode));
		// A positive flen also requires the stored file length to match; 0 matches on code alone.
		if(flen > 0) {
			sql += String.format(Locale.CHINA, " AND file_length=%d", flen);
		}
		
		Cursor cur = db.rawQuery(sql, null);
		// Only the first matching row is read.
		if(cur.moveToNext()) {
			minfo.m_MusicID = cur.getInt(0);
			minfo.m_MusicCode = cur.getString(1);
			minfo.m_FileName = cur.getString(2);
			minfo.m_FileType = cur.getString(3);
			minfo.m_FileLength = cur.getInt(4);
			minfo.m_SrcPath = cur.getString(5);
			minfo.m_FullPath = cur.getString(6);
			minfo.m_TDuration = cur.getLong(7);
		}
		cur.close();
		
		// With no matching row minfo is left as it was, so a miss returns false only when its
		// m_MusicID was already 0 or less.
		if(minfo.m_MusicID <= 0)
			return false;
		return true;
	}

	public boolean GetMusicInfoFromCode(String musiccode, CMMusicInfo minfo)
	{
		if(musiccode == null || musiccode.isEmpty())
			return false;
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READONLY);
		// The return value is not needed here; the ID check below gives the same answer.
		GetMusicInfo(db, musiccode, 0, minfo);
		db.close();

		return (minfo.m_MusicID > 0);
	}
	
	public boolean GetMusicInfoFromPath(String spath, CMMusicInfo minfo)
	{
		if(spath == null || spath.isEmpty())
			return false;
		
		// minfo is first filled from the file at spath, and its code is then looked up without a
		// length filter.
		if(!minfo.CreateMusicInfo(spath))
			return false;

		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READONLY);
		
		GetMusicInfo(db, minfo.m_MusicCode, 0, minfo);
		
		db.close();
		
		if(minfo.m_MusicID > 0)
			return true;
		return false;
	}
	
	public void UpdateMusicInfo(CMMusicInfo minfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString, null, SQLiteDatabase.OPEN_READWRITE);
		// Stores the duration and resets all four wave_flag columns to 0.
		String sql = String.format(Locale.CHINA,
			"UPDATE tmusic SET duration=%d,wave_flag_duration=%d,wave_flag_time=%d,wave_flag_size=%d,wave_flag_data=%d"
			+ " WHERE music_id=%d",
			minfo.m_TDuration, 0, 0,
			0, 0, minfo.m_MusicID);
		db.execSQL(sql);
		db.close();
	}
	
	public boolean CreateMusicInfo(String spath, CMMusicInfo minfo)
	{
		if(!minfo.CreateMusicInfo(spath))
			return false;

		// Check DB
		SQLiteDatabase db = SQLiteDatabase.openDatabase(m_DBString,null,SQLiteDatabase.OPEN_READWRITE);
		// This lookup matches both code and file length, so the same code with a different length
		// is treated as new.
		GetMusicInfo(db, minfo.m_MusicCode, minfo.m_FileLength, minfo);
		
		boolean bret = false;
		// Returns true only when a matching row already existed; a new insert and an unreadable
		// path both return false.
		if(minfo.m_MusicID <= 0)
		{
			minfo.m_MusicID = CMDBVersion.DBLastID(db);
			String sql = String.format(Locale.CHINA,
				"INSERT INTO tmusic(music_id,music_code,file_name,file_type,file_length,src_path,full_path,duration,wave_flag_duration,wave_flag_time,wave_flag_size,wave_flag_data,music_desc,flag)"
				+ " VALUES(%d,'%s','%s','%s',%d,'%s','%s',%d,%d,%d,%d,%d,'%s',%d)",
				minfo.m_MusicID,
				SqlText(minfo.m_MusicCode),
				SqlText(minfo.m_FileName),
				SqlText(minfo.m_FileType),
				minfo.m_FileLength,
				SqlText(minfo.m_SrcPath),
				SqlText(minfo.m_FullPath),
				minfo.m_TDuration,
				0, 0, 0, 0,
				"",
				0);
			db.execSQL(sql);
		}else
		{
			bret = true;
		}
		
		db.close();
		return bret;
	}

	
	// HELP ////////////////////////////////////////////////////////////////////
	public ArrayList<CMTipInfo> m_ListTips = new ArrayList<CMTipInfo>();
	
	public void LoadTips(Context context)
	{
		m_ListTips.clear();
		try {
			InputStream input = context.getAssets().open("data/d_help_tips.txt");
			InputStreamReader isr = new InputStreamReader(input);
			BufferedReader br = new BufferedReader(isr);
			String sline;
			// Reads at most MAX_LOOP_COUNT lines; lines that FromString rejects are skipped.
			for(int ii=0; ii<CDInc.MAX_LOOP_COUNT; ii++) {
				sline = br.readLine();
				if(sline == null)
					break;
				CMTipInfo tinfo = new CMTipInfo();
				if(tinfo.FromString(sline)) {
					m_ListTips.add(tinfo);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public CMTipInfo GetTipInfo(String scat)
	{
		for(CMTipInfo tinfo : m_ListTips) {
			// Returns the first tip in file order with that catalog, or null.
			if(tinfo.m_Catalog.equals(scat))
				return tinfo;
		}
		return null;
	}

	public CMTipInfo GetTipInfo(int id)
	{
		for(CMTipInfo tinfo : m_ListTips) {
			if(tinfo.m_TipID == id)
				return tinfo;
		}
		return null;
	}

	public void CheckShowTips(Context context, int frmId)
	{
		// Any tip for this frame with both m_Repeat and m_OpUpdate zero leaves the bits unchanged.
		for(CMTipInfo tinfo : m_ListTips) {
			if(tinfo.m_FrameID != frmId)
				continue;
			if(tinfo.m_Repeat != 0)
				continue;
			if(tinfo.m_OpUpdate != 0)
				continue;
			return;
		}
		
		// two bits per frame: the first is set on the first show, the second on a later show
		int tmp = (frmId - 1) * 2;
		// For frmId 3: tmp is 4, flag 16 and mask 32, since + binds tighter than <<; the first
		// call sets 16, a later one also sets 32.
		int flag = 1 << tmp;
		int mask = 1 << tmp + 1;
		if((gShowTips & flag) == flag)
			gShowTips |= mask;
		gShowTips |= flag;
		// Saved at once so the bits survive a restart.
		UpdateSharedData(context);
	}

}
