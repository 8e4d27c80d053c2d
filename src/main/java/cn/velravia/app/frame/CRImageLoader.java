/*
 * Loads one bitmap and tells listeners, registered by name, when loading begins, progresses,
 * completes or fails. The bitmap can come from external storage, app-private files, assets,
 * drawable resources or a URL. Listeners added before the bitmap exists wait in v_ListEvent.
 * vDoLoader_Complete or vDoLoader_Error calls them and then empties the map, and listeners added
 * after the bitmap is loaded are called back at once. A URL download is saved to an app-private
 * file and then decoded through the same private-file path. Static helpers compute centred
 * aspect-ratio rectangles and build fitted, cropped or nine-slice bitmaps from a source.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import cn.velravia.app.frame.delegate.IRImageDelegate;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

//============================================================================================================================
//图像载入对象
//============================================================================================================================
public class CRImageLoader
{
	//--- 常量 ---
	public static int				gNameID				= 0;			//图像名字唯一ID
	public static int				DEFAULT_TYPE		= CDInc.IMAGE_RES;			//默认图像类型

	//--- 成员 ---
	public int						v_Type				= 0;			//类型，参考 CDInc.IMAGE_
	public String					v_Name				= "";			//图像事件(由于一次可能会同时加载多个相同的图，每个图像用这个来区分)
	public Bitmap					v_Bitmap			= null;			//图像对象
	public Object					v_Tag				= null;			//用户自定义内容
	/**
	 * Keyed by listener name. A null delegate may be stored here, and every dispatch loop skips
	 * it.
	 */
	public HashMap<String, IRImageDelegate>		v_ListEvent			= new HashMap<String, IRImageDelegate>();	//委托事件

	/**
	 * Increments the shared static counter before use, so the first name ends in _1 and later
	 * calls in the same process get new suffixes until the int wraps.
	 */
	public static final String vGetImageName()	{										//获取唯一名字
		gNameID++;
		return "__EOR_IMAGE_LOAD_" + String.valueOf(gNameID);
	}
	
	/**
	 * Returns false, with no callback, when pName is already registered. If the bitmap is already
	 * loaded, the delegate gets Complete at once and is not stored, so it is never called a second
	 * time.
	 */
	public boolean vAddObject(String pName, IRImageDelegate pLoadEvent)
	{
		if(v_ListEvent.containsKey(pName) == true)
		{	//同名对象已经存在了
			return false;
		}
		if(v_Bitmap != null)
		{	//图像已经加载完毕
		
			if(pLoadEvent != null)
			{
				pLoadEvent.vOnLoader_Complete(this);
			}
			return true;
		}
		
		//--- 未加载图像 ---
		v_ListEvent.put(pName, pLoadEvent);
		return true;
	}
	
	public void vRemoveObject(String pName)
	{
		if(v_ListEvent.containsKey(pName))
		{
			v_ListEvent.remove(pName);
		}
	}
	
	//只有外部调用时才会释放
	public boolean vRelease()
	{
		// Returns false while listeners still wait for a result. Once nothing waits it returns
		// true, recycling the bitmap first if one exists.
		if(v_ListEvent.isEmpty() == false)
		{	//还存在着正在加载中的事件
			return false;
		}
		if(v_Bitmap == null)
		{	//图片为空，但是没有事件了
			return true;
		}
		
		CDLog._td("vRelease %s", v_Name);
		v_Bitmap.recycle();
		System.gc();
		return true;
	}
	
	public void vSetImage(String pName, int pType)
	{
		v_Name = pName;
		v_Type = pType;
	}
	
	//--- 事件 ---
	//type - CRImageLoader
	public void vDoLoader_Begin()
	{
		// Calls every stored non-null delegate and leaves the map as it is, so the same listeners
		// still get progress and the final outcome.
		Iterator<Entry<String, IRImageDelegate>> vIterator = v_ListEvent.entrySet().iterator();
		while (vIterator.hasNext())
		{  
			Map.Entry<String, IRImageDelegate> vIETR = vIterator.next();
			if(vIETR == null || vIETR.getValue() == null)
			{
				continue;
			}
			
			vIETR.getValue().vOnLoader_Begin(this);
		}  
	}
	public void vDoLoader_Progress(int pProgress)
	{
		Iterator<Entry<String, IRImageDelegate>> vIterator = v_ListEvent.entrySet().iterator();
		while (vIterator.hasNext())
		{  
			Map.Entry<String, IRImageDelegate> vIETR = vIterator.next();
			if(vIETR == null || vIETR.getValue() == null)
			{
				continue;
			}
			
			vIETR.getValue().vOnLoader_Progress(this, pProgress);
		}  
	}
	public void vDoLoader_Complete()
	{
		Iterator<Entry<String, IRImageDelegate>> vIterator = v_ListEvent.entrySet().iterator();
		while (vIterator.hasNext())
		{  
			Map.Entry<String, IRImageDelegate> vIETR = vIterator.next();
			if(vIETR == null || vIETR.getValue() == null)
			{
				continue;
			}
			
			vIETR.getValue().vOnLoader_Complete(this);
		}  
		// Cleared after the loop so each listener hears the outcome once. Once v_Bitmap is
		// non-null, later vAddObject calls complete at once instead of waiting.
		v_ListEvent.clear();
	}
	public void vDoLoader_Error()
	{
		Iterator<Entry<String, IRImageDelegate>> vIterator = v_ListEvent.entrySet().iterator();
		while (vIterator.hasNext())
		{  
			Map.Entry<String, IRImageDelegate> vIETR = vIterator.next();
			if(vIETR == null || vIETR.getValue() == null)
			{
				continue;
			}
			
			vIETR.getValue().vOnLoader_Error(this);
		}  
		// Cleared as in vDoLoader_Complete, so a failed load leaves no listeners behind and a
		// retry starts with an empty map.
		v_ListEvent.clear();
	}
	
	//--- 创建图像 ---
	public Bitmap vCreateBitmapFileExt(String fileName)	//外存
	{
		// The name is appended directly to the storage root path, so it needs a leading slash,
		// e.g. "/pics/a.png". Complete fires even when decodeFile returns null, so listeners must
		// check v_Bitmap.
		v_Bitmap = BitmapFactory.decodeFile( Environment.getExternalStorageDirectory().getPath() + fileName);
		vDoLoader_Complete();
		return v_Bitmap;
	}
	public Bitmap vCreateBitmapContent(Context pContext, String pFileName)				//内存
	{
		try
		{
			// On IOException no event fires and the listeners stay registered. The method then
			// returns whatever v_Bitmap held before.
			InputStream vStream = pContext.openFileInput(pFileName);
			v_Bitmap = BitmapFactory.decodeStream(vStream, null, null);
			vStream.close();
			vDoLoader_Complete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return v_Bitmap;
	}
	public Bitmap vCreateBitmapAssets(AssetManager pAsset, CRFileList pList, String pObject)	//资源
	{
		// An empty path from the file list returns the current v_Bitmap without firing any event.
		String vFileName = pList.vGetFullPath(pObject);
		if(vFileName.isEmpty() == true)
		{	//文档未找到
			return v_Bitmap;
		}
		
		try
		{
			InputStream vStream = pAsset.open(vFileName);
			v_Bitmap = BitmapFactory.decodeStream(vStream, null, null);
			vStream.close();
			vDoLoader_Complete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return v_Bitmap;	
	}
	public Bitmap vCreateBitmapRes(Resources pResource, String pPackName, String pObject)	//资源
	{
		int vResID = pResource.getIdentifier(pObject, "drawable", pPackName);
		// getIdentifier returns 0 for an unknown drawable name. This path returns null rather than
		// the current v_Bitmap, and it fires no event.
		if(vResID <= 0)
		{
			return null;
		}

		try
		{
			InputStream vStream = pResource.openRawResource(vResID);
			v_Bitmap = BitmapFactory.decodeStream(vStream, null, null);
			vStream.close();
			vDoLoader_Complete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return v_Bitmap;
	}
	
	/**
	 * Set by vCreateBitmapUrl and read later by the background task and by onPostExecute.
	 */
	protected Context	v_Context;
	protected String 	v_CacheFile;
	public  void vCreateBitmapUrl(Context pContext, String pURL)				//网络
	{
		v_Context = pContext;
		// The encoded URL path becomes the cache file name. Slashes are replaced because
		// openFileOutput rejects names that contain a path separator, so "/img/a.png" becomes
		// "$$$$img$$$$a.png".
		v_CacheFile = Uri.parse(pURL).getEncodedPath();	
		v_CacheFile = v_CacheFile.replace("/", "$$$$");
		new AsyncTask<String, Integer, String>()
		{
			@Override
			protected String doInBackground(String... params )
			{
				byte[] vBuffer = new byte[CDInc.BUFFER_SIZE_1K];
				int vLen;
				
				String vURL = params[0];
				Context vContext = v_Context;

				try
				{
					URL vWeb = new URL(vURL);
					InputStream vStream = vWeb.openStream();
					FileOutputStream vOutput = vContext.openFileOutput(v_CacheFile, Context.MODE_PRIVATE);
					while(true)
					{
						vLen = vStream.read(vBuffer);
						// read returns -1 at end of stream; a zero count is also taken as the end
						// here.
						if(vLen <= 0)
						{
							break;
						}
						vOutput.write(vBuffer, 0, vLen);
					}
					vOutput.close();
					vStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}
				return v_CacheFile;
			}
			@Override
			protected void onPostExecute(String result)
			{
				// A download failure notifies listeners of the error.
				if(result == null)
				{	//创建失败
					vDoLoader_Error();
					return;	
				}	
				Context vContext = v_Context;

				// Decodes from the cached file through vCreateBitmapContent, which fires Complete
				// when the file opens and closes without IOException.
				vCreateBitmapContent(vContext, result);	//从缓存创建图片
			}  
		}.execute(pURL);
	}
	
	//--- 尺寸变换 ---
	public static RectF vGetClipAspectRectF(int pTW, int pTH, float pNW, float pNH)		// 按比例填满
	{
		// Finds the largest rectangle of aspect pNW:pNH centred inside pTW x pTH, i.e. the crop
		// area. Example: a 200x100 target with 1:1 aspect gives vRT 2 > vRW 1, so vW 100, vH 100
		// and RectF(50, 0, 150, 100).
		float vTW  = (float) pTW;
		float vTH  = (float) pTH;
		float vRW  = pNW / pNH;
		float vRT  = vTW / vTH;
		float vW, vH;
		float vX1, vY1, vX2, vY2;
		
		if(vRT > vRW)
		{	//目标比较宽下，以高度为基准
			vW = vRW * vTH;
			vH = vTH;
		}
		else
		{
			vW = vTW;
			vH = vTW / vRW;
		}
		vX1 = (vTW - vW) / 2;
		vY1 = (vTH - vH) / 2;
		vX2 = vX1 + vW;
		vY2 = vY1 + vH;
		
		return new RectF(vX1, vY1, vX2, vY2);
	}
	public static RectF vGetFillAspectRectF(int pSW, int pSH, float pDW, float pDH)		// 按比例完全填入，会有剩余区域
	{
		// Scales a pSW x pSH source to fit wholly inside pDW x pDH, centred, with bands left over.
		// Example: 200x100 into 100x100 gives vRS 2 > vRD 1, so vW 100, vH 50 and RectF(0, 25,
		// 100, 75).
		float vRS  = (float) pSW / pSH;
		float vRD  = pDW / pDH;
		float vW, vH;
		float vX1, vY1, vX2, vY2;
		
		if(vRS > vRD)
		{	//原始的比较宽， 输出以宽度为基准
			vH = pDW / vRS;
			vW = pDW;
		}
		else
		{
			vW = vRS * pDH;
			vH = pDH;
		}
		vX1 = (pDW - vW) / 2;
		vY1 = (pDH - vH) / 2;
		vX2 = vX1 + vW;
		vY2 = vY1 + vH;
		
		return new RectF(vX1, vY1, vX2, vY2);
	}
	public static RectF vGetFillAspectRectF(Rect pST, float pDW, float pDH)				// 按比例完全填入，会有剩余区域
	{
		return vGetFillAspectRectF(pST.width(), pST.height(), pDW, pDH);
	}
	public static RectF vGetMinAspectRectF(int pSW, int pSH, float pDW, float pDH)		// 按比例最小化填入，存在空隔
	{
		// Scales the source to cover the whole destination, so one side overflows and the
		// rectangle may start at a negative offset. Example: 200x100 over 100x100 gives vW 200, vH
		// 100 and RectF(-50, 0, 150, 100).
		float vRS  = (float) pSW / pSH;
		float vRD  = pDW / pDH;
		float vW, vH;
		
		if(vRS > vRD)
		{
			vW = vRS * pDH;
			vH = pDH;
		}
		else
		{
			vW = pDW;
			vH = pDW / vRS;
		}
		float vL = (pDW - vW) / 2;
		float vT = (pDH - vH) / 2; 

		return new RectF(vL, vT, vL + vW, vT + vH);
	}
	//--- 尺寸产生 ---
	//按比例完全填入，剩余区域填充背景色
	public static Bitmap vCreateBitmapFillAspect(Bitmap pSource, int pWidth, int pHeight, int pBackColor)	
	{
        // The output copies the source's config, density and alpha flag. pBackColor fills the
        // bands that the centred, fitted image leaves uncovered.
        Bitmap vBitmap = Bitmap.createBitmap(pWidth, pHeight, pSource.getConfig());
        Canvas vCanvas = new Canvas();
		vBitmap.setDensity(pSource.getDensity());
		vBitmap.setHasAlpha(pSource.hasAlpha());
		
		int vSW = pSource.getWidth();
		int vSH = pSource.getHeight();
		
		Rect vST = new Rect(0, 0, vSW, vSH);
		RectF vDR = vGetFillAspectRectF(vST, (float)pWidth, (float)pHeight);
        Paint vPaint = new Paint();
        vCanvas.setBitmap(vBitmap);
        vCanvas.drawColor(pBackColor);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        // Detaches the canvas from the output bitmap once drawing is done.
        vCanvas.setBitmap(null);
		return vBitmap;
	}
	
	public static Bitmap vCreateBitmapClipAspect(Bitmap pSource, int pWidth, int pHeight)	//按比例裁剪
	{
		// The source size is passed as the target, and pWidth:pHeight only sets the aspect, so
		// source pixels keep their size. For example, a 200x100 source with 50x50 gives the
		// centred 100x100 region. The int casts truncate fractional edges.
		RectF vCR = vGetClipAspectRectF(pSource.getWidth(), pSource.getHeight(), pWidth, pHeight);
		return Bitmap.createBitmap(pSource, (int)vCR.left, (int)vCR.top, (int)vCR.width(), (int)vCR.height(), null, false);
	}
	
	public static Bitmap vCreateBitmapSlice9(Bitmap pSource, int pWidth, int pHeight, int pNX1, int pNY1, int pNX2, int pNY2)	//九宫格图片
	{
		// Corners (pieces 1, 3, 7, 9) are copied at source size. Top and bottom edges stretch
		// horizontally, left and right edges stretch vertically, and the centre stretches both
		// ways. pNX1 and pNY1 are the left and top insets, pNX2 and pNY2 the right and bottom
		// ones, in pixels on both source and output, so they must fit within both sizes.
		Bitmap vBitmap = Bitmap.createBitmap(pWidth, pHeight, pSource.getConfig());
        Canvas vCanvas = new Canvas();
		vBitmap.setDensity(pSource.getDensity());
		vBitmap.setHasAlpha(pSource.hasAlpha());
		
		int vSW = pSource.getWidth();
		int vSH = pSource.getHeight();
		
		Rect vST = new Rect();
		RectF vDR = new RectF();
        Paint vPaint = new Paint();
        vCanvas.setBitmap(vBitmap);
        //--- 1 ---
        vST.set(0, 0, pNX1, pNY1);
        vDR.set(0, 0, pNX1, pNY1);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 2 ---
        vST.set(pNX1, 0, vSW - pNX2, pNY1);
        vDR.set(pNX1, 0, pWidth - pNX2, pNY1);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 3 ---
        vST.set(vSW - pNX2, 0, vSW, pNY1);
        vDR.set(pWidth - pNX2, 0, pWidth, pNY1);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 4 ---
        vST.set(0, pNY1, pNX1, vSH - pNY2);
        vDR.set(0, pNY1, pNX1, pHeight - pNY2);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 5 ---
        vST.set(pNX1, pNY1, vSW - pNX2, vSH - pNY2);
        vDR.set(pNX1, pNY1, pWidth - pNX2, pHeight - pNY2);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 6 ---
        vST.set(vSW - pNX2, pNY1, vSW, vSH - pNY2);
        vDR.set(pWidth - pNX2, pNY1, pWidth, pHeight - pNY2);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 7 ---
        vST.set(0, vSH - pNY2, pNX1, vSH);
        vDR.set(0, pHeight - pNY2, pNX1, pHeight);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 8 ---
        vST.set(pNX1, vSH - pNY2, vSW - pNX2, vSH);
        vDR.set(pNX1, pHeight - pNY2, pWidth - pNX2, pHeight);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //--- 9 ---
        vST.set(vSW - pNX2, vSH - pNY2, vSW, vSH);
        vDR.set(pWidth - pNX2, pHeight - pNY2, pWidth, pHeight);
        vCanvas.drawBitmap(pSource, vST, vDR, vPaint);
        //------------
		vCanvas.setBitmap(null);
		return vBitmap;
	}
	public static Bitmap vCreateBitmapSlice9(Bitmap pSource, int pWidth, int pHeight, int[] pNine)	//九宫格图片
	{
		// A null spec returns the source object itself, not a copy.
		if(pNine == null)
		{
			return pSource;
		}
		
		int vLen = pNine.length;
		if(vLen == 1)
		{	//四边保留相同的宽度
			int vN = pNine[0];
			return vCreateBitmapSlice9(pSource, pWidth, pHeight, vN, vN, vN, vN);
		}
		else if(vLen == 2)
		{	//分别对应左右、上下
			int vNX = pNine[0];
			int vNY = pNine[1];
			return vCreateBitmapSlice9(pSource, pWidth, pHeight, vNX, vNY, vNX, vNY);
		}
		else if(vLen == 4)
		{	//分别对应左上右下
			return vCreateBitmapSlice9(pSource, pWidth, pHeight, pNine[0], pNine[1], pNine[2], pNine[3]);
		}
		// Any other length, such as 3, also returns the source unchanged.
		return pSource;
	}
}
