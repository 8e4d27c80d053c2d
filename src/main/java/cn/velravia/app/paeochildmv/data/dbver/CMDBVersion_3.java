/*
 * Copies the rows of the tprj, tpic and tmusic tables from the old database into the freshly
 * copied one, one table at a time. Each table gets its own pair of connections, which are closed
 * before the next table is opened. Every id copied from the three tables feeds the shared m_MaxID,
 * which DBCreate then writes into the tid counter, so new ids continue above all restored rows.
 * Values are copied as read, except that tprj gets a loop_count column, written as 1 for every
 * project.
 */
package cn.velravia.app.paeochildmv.data.dbver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class CMDBVersion_3 extends CMDBVersion
{
	@Override
	public void DBRestore() {
		DBRestore_tprj();
		DBRestore_tpic();
		DBRestore_tmusic();
	}

	/**
	 * Numbers go into the SQL text through String.format with Locale.CHINA, giving ASCII digits
	 * and a dot decimal separator; %f writes prj_time with six decimal places.
	 */
	private void DBRestore_tprj() {
		SQLiteDatabase dbSrc = SQLiteDatabase.openDatabase(m_DBStringSrc, null, SQLiteDatabase.OPEN_READONLY);
		SQLiteDatabase dbDst = SQLiteDatabase.openDatabase(m_DBStringDst, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = dbSrc.rawQuery("SELECT prj_id,prj_name,prj_time,duration,pic_count,frame_rate,music_code,prj_desc,flag FROM tprj",null );
		while( cursor.moveToNext() ) {
			long prj_id = cursor.getLong(0);
			String prj_name = cursor.getString(1);
			double prj_time = cursor.getDouble(2);
			long duration = cursor.getLong(3);
			long pic_count = cursor.getLong(4);
			long frame_rate = cursor.getLong(5);
			String music_code = cursor.getString(6);
			String prj_desc = cursor.getString(7);
			long flag = cursor.getLong(8);
			// text columns are bound as arguments
			dbDst.execSQL( String.format( Locale.CHINA,
					"INSERT INTO tprj(prj_id,prj_name,prj_time,duration,pic_count,frame_rate,loop_count,music_code,prj_desc,flag) VALUES(%d,?,%f,%d,%d,%d,%d,?,?,%d)",
					prj_id,prj_time,duration,pic_count,frame_rate,1L,flag
			), new Object[]{ prj_name, music_code, prj_desc } );
			// Ids from all three tables share one maximum, e.g. projects up to 40 and a music id
			// of 57 leave m_MaxID at 57.
			if( m_MaxID < prj_id ) {
				m_MaxID = prj_id;
			}
		}
		cursor.close();
		dbDst.close();
		dbSrc.close();
	}

	private void DBRestore_tpic() {
		SQLiteDatabase dbSrc = SQLiteDatabase.openDatabase(m_DBStringSrc, null, SQLiteDatabase.OPEN_READONLY);
		SQLiteDatabase dbDst = SQLiteDatabase.openDatabase(m_DBStringDst, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = dbSrc.rawQuery("SELECT pic_id,prj_id,pic_name,pic_time,order_index,time_span,width,height,pic_desc,flag FROM tpic",null );
		while( cursor.moveToNext() ) {
			long pic_id = cursor.getLong(0);
			long prj_id = cursor.getLong(1);
			String pic_name = cursor.getString(2);
			double pic_time = cursor.getDouble(3);
			long order_index = cursor.getLong(4);
			long time_span = cursor.getLong(5);
			long width = cursor.getLong(6);
			long height = cursor.getLong(7);
			String pic_desc = cursor.getString(8);
			long flag = cursor.getLong(9);
			// Only pic_name and pic_desc are bound as arguments; the numeric columns, including
			// the prj_id that links a picture to its project, are formatted into the statement.
			dbDst.execSQL( String.format( Locale.CHINA,
					"INSERT INTO tpic(pic_id,prj_id,pic_name,pic_time,order_index,time_span,width,height,pic_desc,flag) VALUES(%d,%d,?,%f,%d,%d,%d,%d,?,%d)",
					pic_id,prj_id,pic_time,order_index,time_span,width,height,flag
			), new Object[]{ pic_name, pic_desc } );

			if( m_MaxID < pic_id ) {
				m_MaxID = pic_id;
			}
		}
		cursor.close();
		dbDst.close();
		dbSrc.close();
	}

	private void DBRestore_tmusic() {
		SQLiteDatabase dbSrc = SQLiteDatabase.openDatabase(m_DBStringSrc, null, SQLiteDatabase.OPEN_READONLY);
		SQLiteDatabase dbDst = SQLiteDatabase.openDatabase(m_DBStringDst, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = dbSrc.rawQuery("SELECT music_id,music_code,file_name,file_type,file_length,src_path,full_path,duration,wave_flag_duration,wave_flag_time,wave_flag_size,wave_flag_data,music_desc,flag FROM tmusic",null );
		while( cursor.moveToNext() ) {
			long music_id = cursor.getLong(0);
			String music_code = cursor.getString(1);
			String file_name = cursor.getString(2);
			String file_type = cursor.getString(3);
			long file_length = cursor.getLong(4);
			String src_path = cursor.getString(5);
			String full_path = cursor.getString(6);
			long duration = cursor.getLong(7);
			long wave_flag_duration = cursor.getLong(8);
			long wave_flag_time = cursor.getLong(9);
			long wave_flag_size = cursor.getLong(10);
			long wave_flag_data = cursor.getLong(11);
			String music_desc = cursor.getString(12);
			long flag = cursor.getLong(13);
			// The order of the placeholders must match the order of the argument array, since
			// shifting a column in one and not the other writes values into the wrong text
			// columns.
			dbDst.execSQL( String.format( Locale.CHINA,
					"INSERT INTO tmusic(music_id,music_code,file_name,file_type,file_length,src_path,full_path,duration,wave_flag_duration,wave_flag_time,wave_flag_size,wave_flag_data,music_desc,flag) " +
							"VALUES(%d,?,?,?,%d,?,?,%d,%d,%d,%d,%d,?,%d)",
					music_id,file_length,duration,wave_flag_duration,wave_flag_time,wave_flag_size,wave_flag_data,flag
			), new Object[]{ music_code, file_name, file_type, src_path, full_path, music_desc } );

			if( m_MaxID < music_id ) {
				m_MaxID = music_id;
			}
		}
		cursor.close();
		dbDst.close();
		dbSrc.close();
	}

}
