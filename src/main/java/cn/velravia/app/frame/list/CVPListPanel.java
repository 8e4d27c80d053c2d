/*
 * A grid layout and view recycler for list items, used as the scrolled child of a list control.
 * Each data row has a CRPListItemInfo entry holding its position, its check state and a 1-based
 * link into the pool of CVListItem views, where 0 means no view. vUpdateScroll sets the visible
 * rectangle and a preload rectangle around it. vUpdateView then places every item, frees views
 * outside the preload area, reuses hidden views or creates new ones for items inside it, and tags
 * each view with a flag. rOnThread_Render passes those flags to the render delegate and puts the
 * selection back on a view whose row is selected. Either m_Rows or m_Cols is fixed, and
 * vSetItemCount derives the other from the item count.
 */
package cn.velravia.app.frame.list;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.inc.CDLog;

import java.util.ArrayList;

import org.json.JSONObject;

// =============================================================================
public class CVPListPanel extends FrameLayout
{
	/**
	 * Equals Integer.MAX_VALUE; the list control uses it to mean that no scroll is pending.
	 */
	public static final int 			 INVALID_SCROLL	= 0x7FFFFFFF;
	// -------------------------------------------------------------------------
	public static final int LIST_ITEM_CREATE_NONE		= 0;	// var - 不刷新
	public static final int LIST_ITEM_CREATE_NEW		= 1; 	// var - 新建view
	public static final int LIST_ITEM_CREATE_REUSE		= 2; 	// var - 复用view
	public static final int LIST_ITEM_CREATE_DEL		= 3; 	// var - 删除view
	public static final int LIST_ITEM_CREATE_UPDATE		= 4; 	// var - 仅更新view
	/**
	 * vSetRowsAndCols picks the type: a non-positive column count gives H, where columns grow with
	 * the items, and a non-positive row count gives V.
	 */
	public static final int LIST_TYPE_H					= 1;
	public static final int LIST_TYPE_V					= 2;
	// -------------------------------------------------------------------------
	public float m_ItemWidth; 									// pro - Item宽度，<=0时由Delegate提供;
	public float m_ItemHeight;									// pro - Item高度，<=0时由Delegate提供;
	public int   m_Rows;				 						// pro - 行数
	public int   m_Cols;				 						// pro - 列数
	public RectF m_ScrollRect = new RectF();					// pro - 当前滚动区域，逻辑坐标;
	public RectF m_UpdateItemRect = new RectF(); 				// pro - 预加载区域, 逻辑坐标;
	public EORInfo v_Info = new EORInfo();
	// -------------------------------------------------------------------------
	private JSONObject							m_JsonItem;
	private IRListItemDelegate					m_ListItemDelegate;
	private IRListItemRenderDelegate			m_ListItemRenderDelegate;
	// -------------------------------------------------------------------------
	public int									m_ItemCount = 0; 				// pro - 生成的项目数(item个数)
	/**
	 * There is one entry per data row, in display order. Each entry's v_ItemIndex is 1 plus its
	 * view's position in m_ListItem, or 0 when no view is bound.
	 */
	public ArrayList<CRPListItemInfo> 			m_ListItemInfo = new ArrayList<>();
	/**
	 * The shown code only adds to this view pool. Freed views stay in it as GONE and are reused
	 * first.
	 */
	public ArrayList<CVListItem> 				m_ListItem = new ArrayList<>();
	public int 									m_SelectIndex = -1;				// pro - Select是哪个索引;列表重建时，自动清空此变量;
	/**
	 * This is the view currently shown as selected; it is cleared whenever that view is freed or
	 * the selection changes.
	 */
	private CVListItem 							m_SelectItem = null;
	private int 								m_ListType = 0;
	private View                                m_ViewLayout = null;
	// -------------------------------------------------------------------------
	public CVPListPanel(ViewGroup ParentView, int Rows, int Cols)
	{
		super(ParentView.getContext());

		vSetRowsAndCols(Rows, Cols);

		// This empty child is sized in vUpdateView to the full content extent, so the WRAP_CONTENT
		// panel reports the whole list size to the scroll view around it.
		m_ViewLayout = new View(this.getContext());
        addView(m_ViewLayout);

		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		setLayoutParams(lp);
		setPadding(0, 0, 0, 0);

		// The panel attaches itself to the given parent.
		ParentView.addView(this);
	}
	// -------------------------------------------------------------------------
	public final void vSetItemJson(JSONObject jso) { m_JsonItem = jso; }
	// -------------------------------------------------------------------------
	public final void vSetListItemDelegate(IRListItemDelegate Delegate)
	{
		m_ListItemDelegate = Delegate;
		// The assignment compiles only because an IRListItemDelegate is also an
		// IRListItemRenderDelegate, so one object handles both sizing and rendering.
		m_ListItemRenderDelegate = Delegate;
	}
	// -------------------------------------------------------------------------
	public final void vSetListItemRenderDelegate(IRListItemRenderDelegate Delegate)
	{
		m_ListItemRenderDelegate = Delegate;
	}
	// -------------------------------------------------------------------------
	public final void vSetItemSize(float Width, float Height)
	{
		m_ItemWidth = Width;
		m_ItemHeight = Height;
	}
	// -------------------------------------------------------------------------
	public final void vSetRowsAndCols(int Rows, int Cols)
	{
		m_Rows = Rows;
		m_Cols = Cols;

		if (m_Rows <= 0)
		{
			m_ListType = LIST_TYPE_V;
			m_Rows = 0;
		}

		if (m_Cols <= 0)
		{
			m_ListType = LIST_TYPE_H;
			m_Cols = 0;
		}

		// If both values are non-positive, the type ends up as H, because the column check runs
		// last, and a debug log is written.
		if (m_Cols == 0 && m_Rows == 0)
			CDLog._td("CVListPanel, m_Cols == 0 && m_Rows == 0");
	}
	// -------------------------------------------------------------------------
	public final CVListItem vCreateItemView(int RowIndex, CRPListItemInfo li)
	{
		// The view is built from the current item JSON, and the delegate renders it before it is
		// positioned and added as a child.
		CVListItem 	item = new CVListItem(null, m_JsonItem, this);

		if (m_ListItemDelegate != null)
			m_ListItemDelegate.vOnItem_Render(RowIndex, item);

		if (li != null)
			item.v_Info.vSetRect(item, li.v_PosX, li.v_PosY, li.v_Width, li.v_Height);	// 按ListItemInfo的位置放置Item;

		this.addView(item);
		// The row index is set after addView. Callers then overwrite the view's rect and flag.
		item.v_RowIndex = RowIndex;
		return item;
	}
	// -------------------------------------------------------------------------
	public final void vUpdateView(boolean Render)									//执行该函数前，必须设置好 m_UpdateItemRect;
	{
		float PosX    = 0; 						//当前Item的左侧坐标，每行重新起始;
		float PosY    = 0; 						//当前行的顶部坐标;
		float width   = 0; 						//所有Item的最右侧，即总宽度;
		float height  = 0;		 				//所有Item的最底部，即总高度;

		float item_width  = m_ItemWidth;		//每个Item的宽度，==2种模式(=m_ItemWidth/最大的列col->width);
		float item_height = m_ItemHeight;		//每个Item的高度，==2种模式(=m_ItemHeight/最大行的高度row->height);
		int   ListIndex     = 0;
		int   FreeListIndex = 0;

		// Items fill the grid row by row. Example: a horizontal list with 2 rows and 7 items gets
		// 4 columns, with items 0-3 in row 0 and items 4-6 in row 1.
		for (int row = 0; row < m_Rows; row++)
		{
			// With no fixed height, each row asks the delegate. Without a delegate, the
			// non-positive m_ItemHeight is used as is.
			if (m_ItemHeight <= 0)
				if (m_ListItemDelegate != null)
					item_height = m_ListItemDelegate.vGetItemHeight(row); 			//item_height，每次row都设置一次;使用row整体的height属性;

			PosX = 0;
			for (int col = 0; col < m_Cols && ListIndex < m_ItemCount; col++, ListIndex++)	// 每次循环都设所有位置;
			{
				if (m_ItemWidth <= 0)
					if (m_ListItemDelegate != null)
						item_width = m_ListItemDelegate.vGetItemWidth(col);			// item_width，每次col都设置一次;使用col整体的width属性;

				CRPListItemInfo li = m_ListItemInfo.get(ListIndex);
				li.vSetRect(PosX, PosY, item_width, item_height);						// 保存每个位置;

				// 1.索引在预加载窗口
				if(PosX > m_UpdateItemRect.right    ||         							// 左侧在预加载区域(WidthPreload)右侧
				   PosX + item_width < m_UpdateItemRect.left || 						// 右侧在预加载区域(WidthPreload)左侧
				   PosY > m_UpdateItemRect.bottom   || 									// 顶部在预加载区域下侧
				   PosY + item_height < m_UpdateItemRect.top)   						// 底部在预加载区域上侧
				{
					// The item lies wholly outside the preload area. Its view, if any, is hidden
					// and flagged DEL so the render pass skips it, and it becomes free for reuse.
					if(li.v_ItemIndex > 0)												// 释放Item;
					{
						CVListItem item = m_ListItem.get(li.v_ItemIndex - 1);
						item.v_RowIndex = ListIndex;

						if (m_SelectItem == item)
						{
							// A freed view must not stay highlighted. rOnThread_Render selects it
							// again when its row comes back as NEW or REUSE.
							m_ListItemRenderDelegate.vOnItem_Select2(m_SelectItem.v_RowIndex, m_SelectItem, false);
							m_SelectItem = null;
						}

						item.setVisibility(GONE);
						item.v_Flag = LIST_ITEM_CREATE_DEL;
					}

					li.v_ItemIndex = 0;
				}
				else
				{
					if(li.v_ItemIndex <= 0)
					{
						// 1.从不可视的列表中获取1个ListItem
						FreeListIndex = 0;
						// This takes the first GONE view in the pool, counting positions from 1 to
						// match v_ItemIndex. A view freed earlier in this same pass can be picked.
						for(CVListItem ListItem : m_ListItem)
						{
							if (ListItem.getVisibility() != GONE)
								FreeListIndex++;
							else
							{
								//找到第一个隐藏的元素，重用它;
								FreeListIndex++;
								li.v_ItemIndex = FreeListIndex; //保存ItemIndex[RowIndex]到列表中;

								ListItem.setVisibility(VISIBLE);
								ListItem.v_RowIndex = ListIndex; //保存ListItem的Index
								ListItem.v_Info.vSetRect(ListItem, li.v_PosX, li.v_PosY, li.v_Width, li.v_Height);
								ListItem.v_Flag = LIST_ITEM_CREATE_REUSE;
								break;
							}
						}

						if(li.v_ItemIndex <= 0)
						{
							// 2.没有可以使用的View,则创建一个
							CVListItem ListItem = vCreateItemView(ListIndex, li);
							m_ListItem.add(ListItem);

							// 3.保存ItemIndex[RowIndex]到列表中;
							li.v_ItemIndex = m_ListItem.size();

							ListItem.v_Info.vSetRect(ListItem, li.v_PosX, li.v_PosY, li.v_Width, li.v_Height);

							// 4.设置新建标志，用于等会渲染;
							ListItem.v_Flag = LIST_ITEM_CREATE_NEW;
						}
					}
					else
					{
						// 3.已有View，只更新位置;
						final CVListItem ListItem = m_ListItem.get(li.v_ItemIndex - 1);
						ListItem.v_RowIndex = ListIndex; 								//保存ListItem的Index
						ListItem.v_Info.vSetRect(ListItem, li.v_PosX, li.v_PosY, li.v_Width, li.v_Height);
						// A view that was already bound only moves. NONE means it is rendered only
						// when Render is true.
						ListItem.v_Flag = LIST_ITEM_CREATE_NONE;
					}
				}

				PosX += item_width;
				if(width < PosX) width = PosX;
			}
			PosY += item_height;
			if(height < PosY) height = PosY;
		}

		//根据子项目总的长宽;更新本控件的长宽;
		v_Info.vSetSize(m_ViewLayout, width, height);

		// m_ViewLayout has just been sized to the widest row end and the lowest row bottom, which
		// sets the scroll range. Views are then rendered according to their flags.
		rOnThread_Render(Render);
	}
	// -------------------------------------------------------------------------
	public void vCreateList(int ItemCount)
	{
		// Updates the count and the derived rows or columns first. The views are not laid out
		// again until the next vUpdateView.
		vSetItemCount(ItemCount);

		// The selected view is deselected before it is freed for reuse.
		if (m_SelectItem != null)
		{
			m_ListItemRenderDelegate.vOnItem_Select2(m_SelectItem.v_RowIndex, m_SelectItem, false);
			m_SelectItem = null;
		}

		// Every pooled view is freed and unbound, and a row index of -1 makes rOnThread_Render
		// skip it until it is bound again.
		for (CVListItem item : m_ListItem)
		{
			item.setVisibility(View.GONE);
			item.v_RowIndex = -1;
			item.v_Check = false;
		}

		for (CRPListItemInfo i : m_ListItemInfo)
		{
			i.v_ItemIndex = 0;
			i.v_Check = false;
		}

		// 创建时动态扩展ListItemInfo大小，这里不缩小ListItemInfo;
		if (m_ListItemInfo.size() < m_ItemCount)
		{
			// Only the missing entries are appended; with 3 entries and a count of 5, entries 3
			// and 4 are added.
			for (int i = m_ListItemInfo.size();; i++)
			{	
				if (i >= m_ItemCount)
					break;

				m_ListItemInfo.add(new CRPListItemInfo());
			}
		}

		m_SelectIndex = -1; // 清列表时，设置Item没有选中;
	}
	// -------------------------------------------------------------------------
	public final void vSetItemCount(int ItemCount)
	{
		m_ItemCount = ItemCount;

		// 根据列表类型重新计算行数或列数
		if (m_ListType == LIST_TYPE_H)
			m_Cols = ((m_ItemCount - 1) / m_Rows) + 1;
		else if (m_ListType == LIST_TYPE_V)
			m_Rows = ((m_ItemCount - 1) / m_Cols) + 1;
	}
	// -------------------------------------------------------------------------
	public final void vSetSelectIndex(int RowIndex)	// 设置某行为选中，旧选中行被取消；
	{
		// The old selection is cleared first. The new one is applied at once only if its row
		// currently has a visible view.
		CVListItem PickItem = null;

		if (m_SelectItem != null)
		{
			m_ListItemRenderDelegate.vOnItem_Select2(m_SelectItem.v_RowIndex, m_SelectItem, false);
			m_SelectItem = null;
		}

		for (CVListItem li : m_ListItem)
		{
			if (li.getVisibility() == View.GONE)
				continue;

			if (li.v_RowIndex == RowIndex)
			{
				PickItem = li;
				break;
			}
		}

		if (PickItem != null)
		{
			m_ListItemRenderDelegate.vOnItem_Select2(PickItem.v_RowIndex, PickItem, true);
			m_SelectItem = PickItem;
		}

		// An in-range index is stored even when its row has no view, so the render pass can select
		// it when the row scrolls into view.
		if(RowIndex >= 0 && RowIndex < m_ListItemInfo.size())
			m_SelectIndex = RowIndex;
		else
			m_SelectIndex = -1;
	}
	// -------------------------------------------------------------------------
	public void vRemove(int Index, boolean UpdateView)
	{
		// The bound is the info list size, not m_ItemCount.
		if (Index < 0 || Index >= m_ListItemInfo.size())
			return;

		CRPListItemInfo li = m_ListItemInfo.get(Index);

		// The bound view is hidden and flagged DEL. Other entries keep their view links, and views
		// keep their old row numbers until the next vUpdateView.
		if (li.v_ItemIndex > 0)
		{
			CVListItem item = m_ListItem.get(li.v_ItemIndex - 1);
			item.v_Flag = LIST_ITEM_CREATE_DEL;
			item.v_RowIndex = 0;
		    item.setVisibility(GONE);
		}

		m_ListItemInfo.remove(Index);
		m_ItemCount--;

		// Example: with row 5 selected, removing row 2 moves the selection to 4; removing row 5
		// clears it.
		if(m_SelectIndex == Index)
			m_SelectIndex = -1;
		else if(m_SelectIndex > Index)
			m_SelectIndex--;

		// Without UpdateView, the caller must call vSetItemCount and vUpdateView later, or the
		// grid keeps its old positions.
		if(UpdateView)
		{
			vSetItemCount(m_ItemCount);
			vUpdateView(true);
		}
	}
	// -------------------------------------------------------------------------
	public void vInsert(int Index, boolean UpdateView)
	{
		CRPListItemInfo li = new CRPListItemInfo();

		// A negative index appends. Otherwise the index must be at most the list size, or
		// ArrayList.add throws.
		if(Index < 0)
			m_ListItemInfo.add(li);
		else
		{
			// 在选中项之前插入元素，选中索引后移;
			if(m_SelectIndex >= Index)
				m_SelectIndex++;

			m_ListItemInfo.add(Index, li);
		}

		m_ItemCount++;

		if(UpdateView)
		{
			vSetItemCount(m_ItemCount);
			vUpdateView(true);
		}
	}
	// -------------------------------------------------------------------------
	public final boolean vSwitchCheck(int Index, boolean Update)	//切换Index位置的check属性，如果View存在则自动更新它的外显
	{
		// The check state is stored on the data entry, so it can be set before the row has a view
		// and is copied to the view when the row renders.
		if(Index < 0 || Index >= m_ItemCount)
			return false;

		CVListItem item = null;
		CRPListItemInfo li = m_ListItemInfo.get(Index);

		//View不存在时也修改Check属性，方便预先设置Check属性，加载View后再更新外显;

		int ListItemIndex = li.v_ItemIndex - 1;
		if(ListItemIndex >= 0 && ListItemIndex < m_ListItem.size())
			item = m_ListItem.get(ListItemIndex);

		li.v_Check = !li.v_Check;

		if(item != null)
		{
			item.v_Check = li.v_Check;

			if(Update && m_ListItemRenderDelegate != null)
				m_ListItemRenderDelegate.vOnItem_Render2(Index, item, LIST_ITEM_CREATE_UPDATE);
		}

		return li.v_Check;
	}
	// -------------------------------------------------------------------------
	public final void vClearCheck()									//清除List中所有View的Check属性;
	{
		// Only the first m_ItemCount entries are cleared. Visible views bound to a cleared entry
		// are re-rendered with the UPDATE flag.
		int Index = 0;
		for(CRPListItemInfo li : m_ListItemInfo)
		{
			if (Index >= m_ItemCount)
				break;

			Index++;

			if (!li.v_Check)
				continue;

			li.v_Check = false;

			int ListItemIndex = li.v_ItemIndex - 1;
			if(ListItemIndex < 0 || ListItemIndex >= m_ListItem.size())
				continue;

			CVListItem item = m_ListItem.get(ListItemIndex);

			if (item.getVisibility() == View.GONE || m_ListItemRenderDelegate == null)
				continue;

			item.v_Check = li.v_Check;
			m_ListItemRenderDelegate.vOnItem_Render2(item.v_RowIndex, item, LIST_ITEM_CREATE_UPDATE);
		}
	}
	// -------------------------------------------------------------------------
	public final void vScrollView(int offX, int offY, int width, int height)
	{
		// Turns a pixel window into logical units. Example: with a scale of 2, a 720-pixel width
		// at offset 200 becomes 360 wide at offset 100.
		vUpdateScroll(offX / CRAppInfo.GLogicScale, offY / CRAppInfo.GLogicScale, width / CRAppInfo.GLogicScale, height / CRAppInfo.GLogicScale);
	}
	// -------------------------------------------------------------------------
	public final void vUpdateScroll(float offX, float offY, float width, float height)	//更新滚动窗口，offxy,wh都是逻辑尺寸
	{
		m_ScrollRect.set(offX, offY, offX + width, offY + height);

		// 预加载区域，四周各扩展半屏
		m_UpdateItemRect.set(m_ScrollRect);
		// Continuing the example: the visible range 100..460 grows by 180 on each side, to
		// -80..640, so nearby items are bound before they come into view.
		m_UpdateItemRect.inset(-width / 2, -height / 2);

		// 根据新的UpdateItemRect，更新需要显示的ItemList;
		vUpdateView(false);
	}
	// ==================================================================
	public final void rOnThread_Render(boolean Render)
	{
		//1.前提条件
		if (m_ListItemRenderDelegate == null)
			return;

		// 2.渲染所有可见的ListItem
		for (CVListItem li : m_ListItem)
		{
			// Nothing is rendered without a render delegate. Views that are unbound, freed or
			// hidden are skipped, so only views bound in this layout pass are rendered.
			if (li.v_RowIndex < 0)
				continue;

			if (li.v_Flag == LIST_ITEM_CREATE_DEL)
				continue;

			if (li.getVisibility() == View.GONE)
				continue;

			//Render为true时，位置未变化的View也需要更新;
			if (li.v_Flag == LIST_ITEM_CREATE_NONE && Render)
				li.v_Flag = LIST_ITEM_CREATE_UPDATE;

			if (li.v_RowIndex >= m_ItemCount)
			{
				CDLog._td("rOnThread_Render: RowIndex Error = %d / %d", li.v_RowIndex, m_ItemCount);
				continue;
			}

			// The check state is read from the data entry on every pass, so a reused view never
			// shows the check state of its previous row.
			li.v_Check = m_ListItemInfo.get(li.v_RowIndex).v_Check;

			if(li.v_Flag != LIST_ITEM_CREATE_NONE)
				m_ListItemRenderDelegate.vOnItem_Render2(li.v_RowIndex, li, li.v_Flag);

			// Only a newly bound view can need the selection put back. A view that stays bound
			// keeps its selection, because it was never freed.
			if((li.v_Flag == LIST_ITEM_CREATE_NEW ||
				li.v_Flag == LIST_ITEM_CREATE_REUSE) &&
				li.v_RowIndex == m_SelectIndex)
			{
				m_SelectItem = li;
				m_ListItemRenderDelegate.vOnItem_Select2(li.v_RowIndex, li, true);
			}
		}
	}
}
// =============================================================================
