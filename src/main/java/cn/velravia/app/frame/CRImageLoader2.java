/*
 * Caches decoded bitmaps by name with a reference count. It loads from app-private files or
 * drawable resources on the first request and returns the same Bitmap afterwards. Both loaders
 * share one map, so a file and a drawable with the same name share an entry. The most recently
 * constructed instance becomes the global handle.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

//============================================================================================================================
//图片管理器
//============================================================================================================================
public class CRImageLoader2
{
	//--- 常量 ---
	protected static CRImageLoader2	gHandle			= null;						//对象句柄
	
	//--- 成员 ---
	public Context					m_Context			= null;						//上下文
	public String					m_PackName;										//包名
	public Resources				m_Resources			= null;						//资源句柄
	
	/**
	 * Each successful create adds one reference. releaseResouresBitmap removes the entry when its
	 * count reaches zero.
	 */
	public HashMap<String, CRImageObject>			m_ListImage			= new HashMap<String, CRImageObject>();			//图片列表

	//--- 对象句柄 ---
	public static CRImageLoader2 GHandle()	
	{
		// Null until the constructor has run, and each new instance replaces the previous handle.
		return gHandle;
	}

	//--- 构造/析构 ---
	public CRImageLoader2(Context pContext)
	{
		gHandle = this;
		
		m_Context = pContext;	//上下文
		m_PackName = m_Context.getPackageName();
		m_Resources = m_Context.getResources();
	}
	
	
	public Bitmap createDataBitmap(String pName)	//外存
	{
		if(pName == null)
		{
			return null;
		}
		if(pName.equals("") == true)
		{
			return null;
		}
		
		// A cache hit only increments the count, so every successful call needs a matching
		// release.
		CRImageObject vObject = m_ListImage.get(pName);
		if(vObject == null)
		{
			Bitmap vBitmap = null;
			try
			{
				InputStream vStream = m_Context.openFileInput(pName);
				vBitmap = BitmapFactory.decodeStream(vStream, null, null);
				vStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// A failed open or decode returns null and caches nothing, so the next call tries
			// again.
			if(vBitmap == null)
			{
				return null;
			}
			
			//--- 加载完成 ---
			vObject = new CRImageObject();
			vObject.m_Bitmap = vBitmap;
			vObject.m_RefCount++;
			m_ListImage.put(pName, vObject);
			
			return vObject.m_Bitmap;
		}
		
		vObject.m_RefCount++;
		return vObject.m_Bitmap;
	}
	
	//--- 载入资源图片 ---
	public Bitmap createResouresBitmap(String pName)
	{
		if(pName == null)
		{
			return null;
		}
		if(pName.equals("") == true)
		{
			return null;
		}
		
		CRImageObject vObject = m_ListImage.get(pName);
		if(vObject == null)
		{
			int vResID = m_Resources.getIdentifier(pName, "drawable", m_PackName);
			if(vResID <= 0)
			{
				return null;
			}
			
			//--- 载入图片 ---
			InputStream vStream = m_Resources.openRawResource(vResID);
			Bitmap vBitmap = BitmapFactory.decodeStream(vStream, null, null);
			try
			{
				vStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			if(vBitmap == null)
			{
				return null;
			}
			
			//--- 加载完成 ---
			vObject = new CRImageObject();
			vObject.m_Bitmap = vBitmap;
			vObject.m_RefCount++;
			m_ListImage.put(pName, vObject);
			
			return vObject.m_Bitmap;
		}
		
		vObject.m_RefCount++;
		return vObject.m_Bitmap;
	}
	
	public void releaseResouresBitmap(String pName)
	{
		// A count already at zero or below drops the entry at once. Otherwise one reference is
		// removed, so two creates need two releases. The entry leaves the map only when the count
		// reaches zero, and the bitmap is not recycled here.
		CRImageObject vObject = m_ListImage.get(pName);
		if(vObject == null)
		{
			return;
		}
		if(vObject.m_RefCount <= 0)
		{	//引用计数出错
			m_ListImage.remove(pName);
			return;
		}
		
		vObject.m_RefCount--;
		if(vObject.m_RefCount > 0)
		{	//仍有引用
			return;
		}
		m_ListImage.remove(pName);
	}
	
	public Bitmap updateResouresBitmap(String pName)
	{
		return null;
	}
	
	//--- 类型 ---
	public class CRImageObject
	{
		public Bitmap			m_Bitmap		= null;				//图片
		public int				m_RefCount		= 0;				//引用计数
	}
}
