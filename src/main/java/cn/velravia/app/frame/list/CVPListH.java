/*
 * A horizontally scrolling, virtualized list control: it hosts a CVPListPanel, which does the item
 * layout and view recycling. vCreate reads the JSON layout, background, row count and item size,
 * and must run before any list method, because it creates the panel. Every scroll change passes
 * the visible window, in pixels, to the panel, which re-lays the items and rebinds views near that
 * window. vScrollToItem does not scroll directly: it stores a pixel offset that the next onLayout
 * applies once the items are in place.
 */
package cn.velravia.app.frame.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// =============================================================================
public class CVPListH extends HorizontalScrollView implements IRView
{
	/**
	 * Created only in vCreate, so every list method here needs vCreate to have run first.
	 */
	private CVPListPanel m_Container;						// pro - 容器
	private EORInfo v_Info = new EORInfo();					// pro - 布局信息

	/**
	 * Stored in pixels, meaning logical coordinates multiplied by CRAppInfo.GLogicScale, because
	 * it is passed straight to scrollTo.
	 */
	private int m_ScrollValue = CVPListPanel.INVALID_SCROLL;	// var - 待执行的滚动值;
															// 		若值为 INVALID_SCROLL(最大整数值)，表示无效；否则，在onLayout中对ScrollView执行scrollTo;
															// 		根据规则：
															//				1.若item左侧不完整，则m_ScrollValue=item.PosX；
															//				2.若item右侧不完整，则m_ScrollValue=item.PosX+item.Width-滚动区域宽度；
	// -------------------------------------------------------------------------
	public CVPListH(String ControlName, JSONObject jso, ViewGroup ParentView)
	{
		super(ParentView.getContext());

		// Builds the whole control from JSON right away; the Context-only constructor leaves it
		// unbuilt until vCreate is called.
		vCreate(ControlName, jso, ParentView);
	}
	// -------------------------------------------------------------------------
	public CVPListH(Context ctx)
	{
		super(ctx);
	}
	// -------------------------------------------------------------------------
	@Override
	public String vGetName()
	{
		return v_Info.v_Name;
	}
	// -------------------------------------------------------------------------
	@Override
	public EORInfo vGetInfo()
	{
		return v_Info;
	}
	// -------------------------------------------------------------------------
	@Override
	public void vSetRect(float PosX, float PosY, float Width, float Height)
	{
		v_Info.vSetRect(this, PosX, PosY, Width, Height);
	}
	// -------------------------------------------------------------------------
	@Override
	public void vSetSize(float Width, float Height)
	{
		v_Info.vSetSize(this, Width, Height);
	}
	// -------------------------------------------------------------------------
	@Override
	public void vSetPos(float PosX, float PosY)
	{
		v_Info.vSetPos(this, PosX, PosY);
	}
	// -------------------------------------------------------------------------
	@Override
	public void vSetVisible(boolean Visible)
	{
		// INVISIBLE rather than GONE, so a hidden list keeps its place in the parent's layout.
		if (Visible)
			this.setVisibility(View.VISIBLE);
		else
			this.setVisibility(View.INVISIBLE);
	}
	// -------------------------------------------------------------------------
	@Override
	public void vSetEnable(boolean Enable)
	{
		this.setEnabled(Enable);
	}
	// -------------------------------------------------------------------------
	@Override
	public boolean vGetVisible() { return this.getVisibility() == View.VISIBLE; 	}
	// -------------------------------------------------------------------------
	@Override
	public boolean vGetEnable() { return this.isEnabled(); 										}
	// -------------------------------------------------------------------------
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 				// 在切换item时，items均已就绪后，才可以scrollTo移动
	{
		// Runs the scroll view's own layout first, so the scrolled content has its final size
		// before the stored offset is applied.
		super.onLayout(changed, l, t, r, b);

		if (m_ScrollValue != CVPListPanel.INVALID_SCROLL)
		{
			scrollTo(m_ScrollValue, 0);
			// Resetting to the sentinel makes each requested scroll apply exactly once, not on
			// every later layout pass.
			m_ScrollValue = CVPListPanel.INVALID_SCROLL;
		}
	}
	// -------------------------------------------------------------------------
	public void vCreate(String ControlName, String jsonString, ViewGroup ParentView)
	{
		try
		{
			vCreate(ControlName, new JSONObject(jsonString), ParentView);
		}
		catch (JSONException e)
		{
			// If the string does not parse, the overload below is never reached, and the panel and
			// layout stay uncreated.
			e.printStackTrace();
		}
	}
	// -------------------------------------------------------------------------
	public void vCreate(String ControlName, JSONObject jso, ViewGroup ParentView)
	{
		// With no name given, one is generated from the "plistv" prefix.
		if (ControlName == null)
			ControlName = EORInfo.vCreateName("plistv");

		setPadding(0, 0, 0, 0);

		v_Info.vLoadJson(ControlName, jso, ParentView);
		v_Info.vSetLayout(this);
		this.setBackgroundColor(CDJson.JIntHex(jso, "back_color"));

		int iRows = CDJson.JInt(jso, "rows");
		// A missing or non-positive "rows" value falls back to a single row.
		if (iRows <= 0) iRows = 1;

		float fItemWidth = CDJson.JFloat(jso, "item_width");
		float fItemHeight = CDJson.JFloat(jso, "item_height");

		// Passing 0 columns makes the panel a horizontal type: the row count stays fixed and
		// vSetItemCount derives the column count from the item count.
		m_Container = new CVPListPanel(this, iRows, 0);
		m_Container.vSetItemSize(fItemWidth, fItemHeight);
		// Seeds the panel's scroll and preload rectangles with the control's own size at offset 0,
		// so the first vUpdateView knows which items are on screen.
		m_Container.vScrollView(0, 0, v_Info.vGetScreenWidth(), v_Info.vGetScreenHeight());
	}
	// -------------------------------------------------------------------------
	public void vSetItemJsonUIFile(String Path) 										{ vSetItemJson(CDJson.JsonFromUIFile(Path));	}
	/**
	 * The panel reads this JSON only when it creates a new item view, so views that already exist
	 * keep the template they were built from.
	 */
	public final void vSetItemJson(JSONObject jso) 										{ m_Container.vSetItemJson(jso);				}
	/**
	 * Also installs the same object as the render delegate; call vSetListItemRenderDelegate
	 * afterwards to use a separate renderer.
	 */
	public void vSetListItemDelegate(IRListItemDelegate Delegate) 						{ m_Container.vSetListItemDelegate(Delegate);	}
	public void vSetListItemRenderDelegate(IRListItemRenderDelegate Delegate)			{ m_Container.vSetListItemRenderDelegate(Delegate);}
	public final int vGetItemCount() 													{ return m_Container.m_ItemCount;				}
	// -------------------------------------------------------------------------
	public final void vCreateList(int ItemCount)
	{
		// This resets the data and hides every pooled view, but binds no view to an item yet.
		m_Container.vCreateList(ItemCount);

		// scrollTo leads to onScrollChanged, then vScrollView, then a full vUpdateView with the
		// reset window. At offset 0 no scroll event fires, so the update is called directly.
		if (this.getScrollX() != 0)
			scrollTo(0, 0); 															// 刷新列后，如果列表有横向滚动，将滚动值设为0，系统会自动刷新所有view;
		else
			m_Container.vUpdateView(false); 											// 刷新列表全部View;
	}
	// -------------------------------------------------------------------------
	public final void vUpdateView(boolean Now)
	{
		// The count becomes the full size of the info list, which can exceed the count last passed
		// to vCreateList, because vCreateList never shrinks that list.
		m_Container.vSetItemCount(m_Container.m_ListItemInfo.size());					// 根据列表大小重新计算m_ItemCount值;
		m_Container.vUpdateView(Now);
	}
	// -------------------------------------------------------------------------
	public final void vRemove(int Index, boolean UpdateView)
	{
		m_Container.vRemove(Index, UpdateView);
	}
	// -------------------------------------------------------------------------
	public final void vInsert(int Index, boolean UpdateView)
	{
		m_Container.vInsert(Index, UpdateView);
	}
	// -------------------------------------------------------------------------
	public final boolean vSwitchCheck(int Index, boolean Update)	//切换Index位置的check属性，如果View存在则自动更新它的外显；返回Check属性的最新值;
	{
		return m_Container.vSwitchCheck(Index, Update);
	}
	// -------------------------------------------------------------------------
	public final void vClearCheck()									//清除List中所有View的Check属性;
	{
		m_Container.vClearCheck();
	}
	// -------------------------------------------------------------------------
	public final ArrayList<Integer> vGetCheckList()					// 返回列表中check的项目的索引列表
	{
		ArrayList<Integer> List = new ArrayList<>();
		// Indices cover the whole info list, with no cut-off at the current item count.
		Integer Index = 0;

		for (CRPListItemInfo li : m_Container.m_ListItemInfo)
		{
			if (li.v_Check) List.add(Index);
			Index++;
		}

		return List;
	}
	// -------------------------------------------------------------------------
	public final int vGetSelectIndex()
	{
		return m_Container.m_SelectIndex;
	}
	// -------------------------------------------------------------------------
	public final void vSetSelectIndex(int Index)
	{
		m_Container.vSetSelectIndex(Index);
	}
	// -------------------------------------------------------------------------
	public final void vScrollToItem(int Index)						// 横向列表，滑动到view显示完整的位置；Index<0时滑动到末尾
	{
		if (Index < 0)
		{
			// For a negative index, the panel's recorded logical width is turned into pixels.
			// HorizontalScrollView.scrollTo clamps this to its maximum, so the view lands at the
			// end.
			m_ScrollValue = ((int) (m_Container.v_Info.v_Rect.width() * CRAppInfo.GLogicScale));
			requestLayout();  					// 通知重新布局，在onLayout中执行scrollTo;
		}

		// The negative case has already queued its scroll, so it exits here along with
		// out-of-range indices.
		if (Index < 0 || Index >= m_Container.m_ListItemInfo.size())
			return;

		CRPListItemInfo item = m_Container.m_ListItemInfo.get(Index);
		float item_ex = item.v_PosX;
		// Example: visible window 100..460 and an item at x=420, 80 wide, give dx1=-320 and
		// dx2=40, so only the right edge is cut off.
		float panel_dx1 =  m_Container.m_ScrollRect.left - item_ex; 				// 正值: item左侧超出可视区域
		float panel_dx2 = item_ex + item.v_Width - m_Container.m_ScrollRect.right;	// 正值: item右侧超出可视区域

		if (panel_dx1 > 0 || panel_dx2 > 0)
		{
			// When both edges overflow, as with an item wider than the window, the side that
			// overflows more decides the alignment.
			if (panel_dx1 > panel_dx2)									// 左边超出更多，item左边对齐显示;
				m_ScrollValue = (int) (item_ex * CRAppInfo.GLogicScale);
			else
			{
				// Continuing the example: 420+80-360=140, so the window becomes 140..500 and the
				// item's right edge meets the window's right edge.
				float panel_ex = item.v_PosX + item.v_Width - m_Container.m_ScrollRect.width();
				m_ScrollValue = (int) (CRAppInfo.GLogicScale * panel_ex);	// 右边超出更多，item右边对齐显示;
			}

			requestLayout();  					// 通知重新布局，在onLayout中执行scrollTo;
		}
	}
	// -------------------------------------------------------------------------
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		// Passes the new pixel window to the panel on every scroll step, so views are released and
		// bound as the user drags.
		m_Container.vScrollView(l, t, getWidth(), getHeight());
	}
}
// =============================================================================
