/*
 * Indexes every asset under a folder by its bare file name. The constructor walks the asset tree
 * recursively from vPath. vGetFullPath then maps a name without its extension to a path relative
 * to the asset root.
 */
package cn.velravia.app.frame;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.HashMap;

/** 
* { 功能说明：资源文件列表 }
*/
public class CRFileList
{
	//AssetManager:ImageAssets访问AssetsManager接口
	public AssetManager v_AssetManager;
	//v_ListFile:文件名和路径 
	public HashMap<String, String> v_ListFile = new HashMap<String, String>();
	
	//CRFileList:列出指定目录下的资源文件  
	public CRFileList(AssetManager sAssetManager, String vPath)
	{
		v_AssetManager = sAssetManager;
		vListFile(vPath);
	}
	
	//vListFile:递归列出资源文件  
	protected void vListFile(String vPath)
	{
		String vListSub[] = null;
		String vFullpath = "";
		try
		{
			// If the listing fails, vListSub stays null and the method returns below.
			vListSub = this.v_AssetManager.list(vPath);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if(vListSub == null)
		{
			return;
		}
		int nCount = vListSub.length;
		for(int i = 0; i < nCount; i++)
		{
			vFullpath = vListSub[i];
			// At the root (an empty path) no separator is added, giving "ui/btn.png" rather than
			// "/ui/btn.png".
			if(vPath.isEmpty() == false)
			{
				vFullpath = vPath + "/" + vFullpath;
			}
			// Recurses into every entry; a plain file lists as empty, so that call adds nothing.
			// Folders are indexed as well as files.
			vListFile(vFullpath);
			String vFileName = vGetFileName(vListSub[i]);
			// Keys drop the folders and the extension, so same-named files in different folders
			// collide and the last one visited wins.
			v_ListFile.put(vFileName, vFullpath);
		}
		
	}
	//vGetFileName:去除文件扩展名 
	protected String vGetFileName(String vFileName)
	{
		// Only the last dot counts: "a.b.png" gives "a.b".
		int nPos = vFileName.lastIndexOf('.');
		if(nPos < 0)
		{

			return vFileName;
		}
		
		return vFileName.substring(0, nPos);
	}
	
	//vGetFullPath:文件名称转文件路径 
	public String vGetFullPath(String vFileName)
	{
		// Returns "" rather than null for an unknown name.
		if(v_ListFile.containsKey(vFileName) == false)
		{
	
			return "";
		}
		
		return v_ListFile.get(vFileName);
	}
}
