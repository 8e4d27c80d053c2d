/*
 * Caches loaded bitmaps by name, each in a CRImageLoader that records how it was loaded and which
 * tagged listeners use it. The constructor captures the context's resources, assets, package name
 * and a full asset index, and registers itself as the instance GHandle returns. vCreateBitmap
 * loads an image on first request and reuses it afterwards. vUpdateBitmap(CRImageLoader) picks the
 * loading method from the loader's type. The nine-slice overloads store derived bitmaps under
 * their own names. vReleaseBitmap drops a tag and evicts a loader when it reports it is released.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import cn.velravia.app.frame.delegate.IRImageDelegate;
import cn.velravia.app.inc.CDInc;

import java.util.HashMap;

/** 
* { 功能说明：记录所加载的资源文件 }
*/
public class CRImageAssets
{
	//gHandle:对象句柄
	protected static CRImageAssets gHandle = null;
	
	//v_ListLoader:加载图片列表
	public HashMap<String, CRImageLoader> v_ListLoader = new HashMap<String, CRImageLoader>();
	//v_Context:上下文
	public Context v_Context;
	//v_PackName:包名
	public String v_PackName;
	
	//Resources:ImageAssets访问资源接口
	public Resources v_Resources;
	//AssetManager:ImageAssets访问AssetsManager接口
	public AssetManager v_AssetManager;
	//v_FileList:资源文件列表
	public CRFileList v_FileList;
	
	//GHandle:获取单例
	public final static CRImageAssets GHandle()
	{
		// Null until the constructor has run once; each new instance replaces the previous one.
		return gHandle;
	}
	
	//CRImageAssets:初始化资源访问并设为单例
	public CRImageAssets(Context sContext)
	{
		gHandle = this;
		v_Context = sContext;
		v_PackName = v_Context.getPackageName();
		v_Resources = v_Context.getResources();
		v_AssetManager = v_Context.getAssets();
		// Indexes the whole asset tree from the root, so IMAGE_RES names resolve without
		// extensions or folders.
		v_FileList = new CRFileList(v_AssetManager, "");
		
	}
	
	//vCreateImage:创建图片资源
	public Bitmap vCreateBitmap(String vName, int nType, String vTag, IRImageDelegate vEvent, boolean bReload)
	{
		if(vName == null)
		{
			return null;
		}

		if(vName.equals(""))
		{
			return null;
		}
		
		// Loaders are cached by name only, so a later call with a different nType reuses the
		// existing loader without changing its type.
		CRImageLoader vLoader = v_ListLoader.get(vName);
		if(vLoader == null)
		{
			vLoader = new CRImageLoader();
			
			vLoader.vSetImage(vName, nType);
			v_ListLoader.put(vName, vLoader);
			vUpdateBitmap(vLoader);
		}
		else if(bReload == true)
		{
			vUpdateBitmap(vLoader);
		}
		
		// A null or empty tag skips listener registration but still returns the bitmap.
		if(vTag != null)
		{
			if(vTag.isEmpty() == false)
			{
				vLoader.vAddObject(vTag, vEvent);
			}
		}
		
		return vLoader.v_Bitmap;
	}
	//vCreateImage:创建图片资源
	public Bitmap vCreateBitmapSlice9(String vName, Bitmap vImage, int nWidth, int nHeight, int[] vGrid)
	{
		if(vImage == null)
		{
			return vImage;
		}
		if(vGrid == null)
		{
			return vImage;
		}
		
		// One value sets all four edges; two values give left/right then top/bottom; four give
		// left, top, right, bottom. Any other count returns vImage unchanged. Example: {8, 12}
		// slices with left 8, top 12, right 8, bottom 12.
		int nCount  = vGrid.length;
		if(nCount == 1)
		{
			return vCreateBitmapSlice9(vName, vImage, nWidth, nHeight, vGrid[0], vGrid[0], vGrid[0], vGrid[0]);
		}
		else if(nCount == 2)
		{
			return vCreateBitmapSlice9(vName, vImage, nWidth, nHeight, vGrid[0], vGrid[1], vGrid[0], vGrid[1]);
		}
		else if(nCount == 4)
		{
			return vCreateBitmapSlice9(vName, vImage, nWidth, nHeight, vGrid[0], vGrid[1], vGrid[2], vGrid[3]);
		}
		return vImage;
	}
		
	//vCreateImage:创建图片资源
	public Bitmap vCreateBitmapSlice9(String vName, Bitmap vImage, int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom)
	{
		if(vName == null || vName.equals(""))
		{
			vName = CRImageLoader.vGetImageName();
		}
		CRImageLoader vLoader = null;
		// The slice is computed before the cache lookup, so an existing entry under vName is
		// overwritten with the new bitmap.
		Bitmap vResult = CRImageLoader.vCreateBitmapSlice9(vImage, nWidth, nHeight, nLeft, nTop, nRight, nBottom);
		
		vLoader = v_ListLoader.get(vName);
		
		if(vLoader == null)
		{
			vLoader = new CRImageLoader();
			//11:位图类型
			vLoader.vSetImage(vName, CDInc.IMAGE_CREATE);
			v_ListLoader.put(vName, vLoader);
			vLoader.v_Bitmap = vResult;
		}
		else
		{
			vLoader.v_Bitmap = vResult;
		}
		return vLoader.v_Bitmap;
		
	}

	//vCreateImage:创建图片资源
	public Bitmap vCreateBitmapSlice9(String vName, String vImage, int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom)
	{
		//4:资源类型
		Bitmap vBitmap = vCreateBitmap(vImage, CDInc.IMAGE_ID, null, null, true);
		// The source image is loaded as a resource ID with reload forced, and then sliced.
		if(vBitmap == null)
		{
			return null;
		}
		
		return vCreateBitmapSlice9(vName, vBitmap, nWidth, nHeight, nLeft, nTop, nRight, nBottom);
	}

	//vGetLoader:获取加载对象
	public final CRImageLoader vGetLoader(String vName)
	{
		return v_ListLoader.get(vName);
	}
	
	//vCreateImage:创建图片资源
	public Bitmap vCreateBitmap(String vName, int nType, String vTag, IRImageDelegate vEvent)
	{
		return vCreateBitmap(vName, nType, vTag, vEvent, false);
	}
	
	//vCreateImage:创建图片资源
	public Bitmap vCreateBitmap(String vName, int nType, String vTag)
	{
		return vCreateBitmap(vName, nType, vTag, null);
	}
	
	//vUpdateImage:更新图片资源
	public Bitmap vUpdateBitmap(String vName, int nType, String vTag, IRImageDelegate vEvent)
	{
		if(vName == null)
		{
			return null;
		}

		if(vName.equals(""))
		{
			return null;
		}
		

		// Only names already in the cache can be updated; any other name returns null.
		CRImageLoader vLoader = v_ListLoader.get(vName);
		if(vLoader == null)
		{
			return null;
		}
		
		// Unlike vCreateBitmap, this overwrites the loader's type before loading.
		vLoader.vSetImage(vName, nType);
		vUpdateBitmap(vLoader);
		
		if(vTag != null)
		{
			if(vTag.isEmpty() == false)
			{
				vLoader.vAddObject(vTag, vEvent);
			}
		}
		
		return vLoader.v_Bitmap;
	}
	
	//vUpdateBitmap:按加载类型更新图片资源
	public Bitmap vUpdateBitmap(CRImageLoader vLoader)
	{
		switch(vLoader.v_Type)
		{
		// The URL and content types both go through vCreateBitmapUrl. IMAGE_CREATE falls to
		// default and returns the stored bitmap unchanged.
		case CDInc.IMAGE_URL:
			vLoader.vCreateBitmapUrl(v_Context, vLoader.v_Name);
			break;
			
		case CDInc.IMAGE_FILE_EXT:
			vLoader.vCreateBitmapFileExt(vLoader.v_Name);
			break;
			
		case CDInc.IMAGE_RES:
			vLoader.vCreateBitmapAssets(v_AssetManager, v_FileList, vLoader.v_Name);
			break;
			
		case CDInc.IMAGE_ID:
			vLoader.vCreateBitmapRes(v_Resources, v_PackName, vLoader.v_Name);
			break;
			
		case CDInc.IMAGE_CONTENT:
			vLoader.vCreateBitmapUrl(v_Context, vLoader.v_Name);
			break;
			
		default:
			break;
		}
		
		return vLoader.v_Bitmap;
	}
	
	public void vReleaseBitmap(CRImageLoader vLoader, String vTag)
	{
		//位图和资源类型不释放
		if(vLoader.v_Type == CDInc.IMAGE_CREATE || vLoader.v_Type == CDInc.IMAGE_ID)
		{
			return;
		}
		
		vLoader.vRemoveObject(vTag);
		// The loader stays cached until vRelease reports true after this tag is removed.
		if(vLoader.vRelease() == true)
		{
			v_ListLoader.remove(vLoader.v_Name);
		}
	}
	
	public void vReleaseBitmap(String vName, String vTag)
	{
		CRImageLoader vLoader = null;
		vLoader = v_ListLoader.get(vName);
		// Unknown names are ignored.
		if(vLoader == null)
		{
			return;
		}
		vReleaseBitmap(vLoader, vTag);
	}
}
