/*
 * Ranks a list of offered sizes, such as camera output sizes, against a requested width and
 * height, then picks one of them on demand. The constructor keeps only the sizes whose
 * width/height ratio exactly equals the requested ratio. If none match, it falls back to all
 * sizes. Either way the list is sorted by how close each area is to the requested area, with
 * height closeness breaking ties. GetFixedSize reads from that sorted list.
 */
package cn.velravia.app.frame;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/** 
* { 功能说明：固定摄像显示 }
*/
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CDFixedRect
{
	/**
	 * Sorted ascending by area difference, then by height difference; entries equal on both keep
	 * their arrival order.
	 */
	private List<CDSizeInfo> m_ListSizeInfo = new ArrayList<CDSizeInfo>();
	private int m_Area = 0;
	public CDFixedRect(Size[] vSize, int nWidth, int nHeight)
	{
		// The exact double comparison below means a 1280x720 request (ratio 1.777…) matches
		// 1920x1080, but a size that is off by one pixel is dropped.
		double fAspect = (double)nWidth / (double)nHeight;
		int nArea = nWidth * nHeight;
		m_Area = nArea;
		CDSizeInfo sSizeInfo = null;
		
		m_ListSizeInfo.clear();
		for(Size sItem: vSize)
		{
			sSizeInfo = new CDSizeInfo(sItem, nHeight, nArea);
			if(sSizeInfo.m_Aspect != fAspect)
			{
				continue;
			}
			// Insertion sort: the index stops before the first entry that is farther in area, or
			// equally far in area but farther in height.
			int nIndex = 0;
			for(CDSizeInfo sItemInfo: m_ListSizeInfo)
			{
				if(sSizeInfo.m_AreaDiff < sItemInfo.m_AreaDiff)
				{
					break;
				}
				if(sSizeInfo.m_AreaDiff == sItemInfo.m_AreaDiff && sSizeInfo.m_HeightDiff < sItemInfo.m_HeightDiff)
				{
					break;
				}
				nIndex++;
			}
			m_ListSizeInfo.add(nIndex, sSizeInfo);
		}
		
		// The list is still empty here only when no size shares the requested ratio, or when vSize
		// itself is empty.
		if(m_ListSizeInfo.size() > 0)
		{
			return;
		}

		for(Size sItem: vSize)
		{
			sSizeInfo = new CDSizeInfo(sItem, nHeight, nArea);

			int nIndex = 0;
			for(CDSizeInfo sItemInfo: m_ListSizeInfo)
			{
				if(sSizeInfo.m_AreaDiff < sItemInfo.m_AreaDiff)
				{
					break;
				}
				if(sSizeInfo.m_AreaDiff == sItemInfo.m_AreaDiff && sSizeInfo.m_HeightDiff < sItemInfo.m_HeightDiff)
				{
					break;
				}
				nIndex++;
			}
			m_ListSizeInfo.add(nIndex, sSizeInfo);
		}
		
	}

	/**
	 * With nType 0, returns the closest area (vMax false) or the farthest (vMax true). A positive
	 * nType returns the closest size whose area is at least the target; a negative nType returns
	 * the closest whose area is at most the target. If no size qualifies, the closest overall is
	 * returned, and null is returned only for an empty list. Example: for 1280x720 with 1920x1080
	 * and 640x360 listed, the diffs are 1152000 and 691200, so nType 1 skips 640x360 and returns
	 * 1920x1080.
	 */
	public Size GetFixedSize(boolean vMax, int nType)
	{
		CDSizeInfo sSizeInfo = null;
		int nCount = m_ListSizeInfo.size();
		if(nCount <= 0)
		{
			return null;
		}
		
		if(nType == 0)
		{
			if(vMax == true)
			{
				sSizeInfo = m_ListSizeInfo.get(nCount - 1);
			}
			else
			{
				sSizeInfo = m_ListSizeInfo.get(0);
			}
		}
		else
		{
			sSizeInfo = m_ListSizeInfo.get(0);
			for(CDSizeInfo sItemInfo: m_ListSizeInfo)
			{
				if(nType > 0)
				{
					if(sItemInfo.m_Area >= m_Area)
					{
						sSizeInfo = sItemInfo;
						break;
					}
				}
				else if(nType < 0)
				{
					if(sItemInfo.m_Area <= m_Area)
					{
						sSizeInfo = sItemInfo;
						break;
					}
				}
			}
		}
		
		return new Size(sSizeInfo.m_Width, sSizeInfo.m_Height);
	}
	
public class CDSizeInfo
{
	public int m_Width = 0;
	public int m_Height = 0;
	public int m_Area = 0;
	public int m_AreaDiff = 0;
	public int m_HeightDiff = 0;
	public double m_Aspect = 0;
	public CDSizeInfo()
	{
		;
	}
	
	public void SetSize(Size sSize)
	{
		this.m_Width = sSize.getWidth();
		this.m_Height = sSize.getHeight();
		this.m_Area = this.m_Width * this.m_Height;
		this.m_Aspect = (double)this.m_Width / (double)this.m_Height;
	
	}
	/**
	 * Stores absolute area and height differences, so both sort keys grow with distance in either
	 * direction from the request.
	 */
	public CDSizeInfo(Size sSize, int nDiffHeight, int nDiffArea)
	{
		this.SetSize(sSize);
		this.m_AreaDiff = this.m_Area - nDiffArea;
		if(this.m_AreaDiff < 0)
		{
			this.m_AreaDiff = -this.m_AreaDiff;
		}
		
		this.m_HeightDiff = this.m_Height - nDiffHeight;
		if(this.m_HeightDiff < 0)
		{
			this.m_HeightDiff  = -this.m_HeightDiff;
		}
	}
	
	
}
}
