/*
 * Plain holder pairing a bitmap load request (ID, path, size, tag) with its async task and the
 * loaded bitmap.
 */
package cn.velravia.app.paeochildmv.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class CMTaskLoadBitmap {
	public int m_ID;
	public String m_Path;
	public int m_Width;
	public int m_Height;
	public AsyncTask<CMTaskLoadBitmap, Integer, CMTaskLoadBitmap> m_Task;
	public Bitmap m_Bitmap;
	public Object m_Tag;
}
