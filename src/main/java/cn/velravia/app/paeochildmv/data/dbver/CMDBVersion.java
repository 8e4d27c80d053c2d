/*
 * Rebuilds the app database from a bundled asset and carries old rows across. DBCreate moves the
 * existing database from the destination path to the source path, then copies a fresh asset
 * database into the destination. DBRestore then copies the old rows into it, and DBUpdateID sets
 * the tid counter to the highest copied id. The base DBRestore does nothing, so a subclass must
 * supply the per-version row copying and raise m_MaxID.
 */
package cn.velravia.app.paeochildmv.data.dbver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.velravia.app.paeochildmv.data.CMMainData;

import java.io.File;

public class CMDBVersion
{
	String m_DBStringSrc;
	String m_DBStringDst;
	long m_MaxID = 0L;
	
	
	/**
	 * Increments the single-row tid counter and returns the new value, or 0 when the table has no
	 * row, so each call hands out the next id.
	 */
	public static int DBLastID( SQLiteDatabase db ) 
	{
		db.execSQL("UPDATE tid SET tid=tid+1");
		Cursor cursor = db.rawQuery("SELECT tid FROM tid",null);
		int id = 0;
		if( cursor.moveToFirst() ) {
			id = cursor.getInt(0);
		}
		cursor.close();

		return id;
	}

	public void DBUpdateID()
	{
		SQLiteDatabase db    = SQLiteDatabase.openDatabase(m_DBStringDst, null, SQLiteDatabase.OPEN_READWRITE);
		// Sets the counter to the highest id seen during DBRestore, so the next DBLastID call
		// returns one above it.
		db.execSQL("UPDATE tid SET tid="+String.valueOf(m_MaxID));
		db.close();
	}
	
	public void DBRestore()
	{
		
	}

	public void DBCreateDebug( Context context, String FilenameSrc, String DBString, String DBStringNew )
    {
		m_DBStringSrc = DBString;
		m_DBStringDst = DBStringNew;
		File file = new File( m_DBStringDst );
		if( file.exists() ) {
			file.delete();
		}
		CMMainData.CopyFileFromAssets( context, FilenameSrc, m_DBStringDst );
		DBRestore();
    }
	
	public void DBCreate( Context context, String FilenameSrc, String DBString, String DBStringNew )
	{
		m_DBStringSrc = DBString;
		m_DBStringDst = DBStringNew;
		File file = new File( m_DBStringSrc );
		if( file.exists() ) {
			file.delete();
		}
		file = new File(m_DBStringDst);
		if( !file.exists() ) {
			return;
		}
		// If the destination file is missing or cannot be renamed, nothing is copied and neither
		// DBRestore nor DBUpdateID runs.
		if( !file.renameTo( new File( m_DBStringSrc ) ) ) {
			return;
		}
		
		CMMainData.CopyFileFromAssets( context, FilenameSrc, m_DBStringDst );
		DBRestore();
		DBUpdateID();
	}
}
