/*
 * Lays out a grid of list item views inside a frame layout. It creates one item per data object
 * and places each by row and column, using a fixed item size or the widths and heights the item
 * delegate supplies. Data flows from vSetData or the insert methods into new items built from the
 * JSON template, then to the render delegate's data callback, then through vUpdatePos, which
 * renumbers rows and places items. Remove, animated insert and exchange share one edit flag, so
 * only one animated edit runs at a time, and each clears the flag in its animation callback.
 * Selection is held in a list that vAddSelectItem keeps ordered by row index.
 */
package cn.velravia.app.frame.list;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.effect.CRAniScale;
import cn.velravia.app.frame.effect.CRAniTranslate;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDEventHandler;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every child must be a CVListItem, because positioning and selection cast each child to that
 * type.
 */
public class CVListPanel extends FrameLayout {


    ////////////////////////////////////////////////////////////////
    // 列表项渲染回调
    private IRListItemDelegate m_ListItemDelegate;
    /**
     * Receives the data and selection callbacks. vSetData, the insert methods and the select
     * methods call it without a null check, so it must be set before any of them run.
     */
    private IRListItemRenderDelegate m_ListItemRenderDelegate;
    /**
     * Sets both delegates from one object. A later vSetListItemRenderDelegate call replaces only
     * the render side.
     */
    public final void vSetListItemDelegate(IRListItemDelegate render) {
        m_ListItemDelegate = render;
        m_ListItemRenderDelegate = render;
    }

    public final void vSetListItemRenderDelegate(IRListItemRenderDelegate render) {
        m_ListItemRenderDelegate = render;
    }

    ////////////////////////////////////////////////////////////////
    // 列表布局
    public final static int LIST_TYPE_H = 1;
    public final static int LIST_TYPE_V = 2;
    /**
     * Stays 0 when rows and cols are both positive; then vGetItemPos returns the origin for every
     * index and vUpdatePos moves no item. When both are non-positive the cols check runs last, so
     * the type ends as horizontal.
     */
    private int m_ListType = 0;
    /**
     * Zero or less means each column's width comes from the item delegate by column index. The
     * height field works the same way by row index.
     */
    private float m_ItemWidth = 0;
    private float m_ItemHeight = 0;
    /**
     * Only the count on the fixed axis is used: rows for a horizontal list, cols for a vertical
     * one. The other stays 0.
     */
    private int m_Rows;
    private int m_Cols;

    ////////////////////////////////////////////////////////////////
    // 列表项json模板
    private JSONObject m_JsonItem;
    /**
     * Existing items are not rebuilt; only items created by later vCreateItemView or
     * vCreateItemViewOne calls read this template.
     */
    public final void vSetItemJson(JSONObject json) {
        m_JsonItem = json;
    }


    ////////////////////////////////////////////////////////////////
    // 编辑状态与交换
    public final static int EDIT_TYPE_OTHER = 0;
    public final static int EDIT_TYPE_REMOVE = 1;
    public final static int EDIT_TYPE_INSERT = 2;
    public final static int EDIT_TYPE_EXCHANGE = 3;
    /**
     * Timing value given to the scale and translate animations of remove, insert and exchange.
     */
    private final static int LIST_ITEM_ANI_DELAY = 200;
    public final static int EDIT_FLAG_NONE = 0;
    public final static int EDIT_FLAG_BEGIN = 1;
    /**
     * The smaller and larger index of the exchange in progress, stored so the animation callback
     * can report them. Only vExchange sets them.
     */
    private int m_ExchageIndex1 = -1;
    private int m_ExchageIndex2 = -1;
    private CVPanel m_ExchageView1 = null;
    private CVPanel m_ExchageView2 = null;

    private boolean m_MultSelect = false;

    /**
     * Selected items, inserted in ascending v_RowIndex order by vAddSelectItem, so the first and
     * last entries are the lowest and highest selected rows.
     */
    private ArrayList<CVListItem> m_ListSelect = new ArrayList<>();

    /**
     * Set to EDIT_FLAG_BEGIN while an animated remove, insert or exchange runs. Each of those
     * returns at once while it is set, and its animation callback sets it back to none.
     */
    private int m_EditFlag = EDIT_FLAG_NONE;

    ////////////////////////////////////////////////////////////////
    // 构造和创建
    public CVListPanel(ViewGroup parent, int rows, int cols) {
        // With rows <= 0 the panel is a vertical list of cols columns; with cols <= 0 it is a
        // horizontal list of rows rows. CVListV, for example, passes (0, cols).
        super(parent.getContext());

        m_Rows = rows;
        m_Cols = cols;

        if (m_Rows <= 0) {
            m_ListType = LIST_TYPE_V;
            m_Rows = 0;
        }

        if (m_Cols <= 0) {
            m_ListType = LIST_TYPE_H;
            m_Cols = 0;
        }
        if (m_Cols == 0 && m_Rows == 0) {
            CDLog._td("CVListPanel, m_Cols == 0 && m_Rows == 0");
        }

        // 当前框架
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        // The panel wraps its items and has no margin or padding. The constructor then adds the
        // panel to parent itself, so callers must not add it again.
        this.setLayoutParams(layoutParams);
        this.setPadding(0, 0, 0, 0);

        // 父框架
        parent.addView(this);
    }

    ////////////////////////////////////////////////////////////////
    // 位置相关
    public final void vSetItemSize(float w, float h) {
        // A positive value fixes that axis for every row or column; zero or less defers to the
        // delegate's size for each index.
        m_ItemWidth = w;
        m_ItemHeight = h;
    }

    public final void vSetMultSelect(boolean enable) {
        // Changing the mode does not alter items that are already selected.
        m_MultSelect = enable;
    }
    public final boolean vGetMultSelect() {
        return m_MultSelect;
    }


    /**
     * Both fill each row left to right, as vUpdatePos does: horizontal has as many columns as the
     * children need in m_Rows rows; vertical has m_Cols columns. For example, vertical with 3
     * cols, index 7 gives row 2, col 1; with 100x50 items that is (100, 100). A fixed size wins
     * over the delegate, and with neither, that axis stays 0.
     */
    public PointF vGetItemPos(int index) {
        PointF pt = new PointF(0, 0);
        int row = 0;
        int col = 0;
        if (m_ListType == LIST_TYPE_H) {
            // Columns = ceil(childCount / rows). For example, 7 children in 3 rows give 1+6/3 = 3
            // columns, and index 4 lands at row 1, col 1.
            int cols = 1+(this.getChildCount()-1)/m_Rows;
            row = index/cols;
            col = index%cols;
        }
        else if (m_ListType == LIST_TYPE_V) {
            row = index/m_Cols;
            col = index%m_Cols;
        }

        if (m_ItemHeight > 0) {
            for (int r = 0; r < row; r++) {
                pt.y += m_ItemHeight;
            }
        }
        else if (null != m_ListItemDelegate) {
            // Delegate heights are summed over rows 0..row-1. For example, for row 2 with heights
            // 40 and 60 this gives y = 100.
            for (int r = 0; r < row; r++) {
                pt.y += m_ListItemDelegate.vGetItemHeight(r);
            }
        }
        if (m_ItemWidth > 0) {
            for (int c = 0; c < col; c++) {
                pt.x += m_ItemWidth;
            }
        }
        else if (null != m_ListItemDelegate) {
            for (int c = 0; c < col; c++) {
                pt.x += m_ListItemDelegate.vGetItemWidth(c);
            }
        }
        return pt;
    }



    ////////////////////////////////////////////////////////////////
    // 列表项相关
    public final CVListItem vCreateItemView(int index) {
        // Builds an item from the template and lets the delegate render it before it is attached.
        // It then inserts the item at index, which shifts later children up by one. The item is
        // not positioned here, so callers run vUpdatePos afterwards.
        CVListItem innerView = new CVListItem(null, m_JsonItem, this);
        if (null != m_ListItemDelegate)
            m_ListItemDelegate.vOnItem_Render(index, innerView);

        this.addView(innerView, index);
        // Children after index keep their old v_RowIndex, one below their new child index, until
        // vUpdatePos renumbers them.
        innerView.v_RowIndex = index;
        return innerView;
    }

    public final CVListItem vCreateItemViewOne(int index) {
        // Unlike vCreateItemView, this places the item and does not assign v_RowIndex. vGetItemPos
        // runs before addView, so a horizontal list's column count is computed without this item.
        CVListItem innerView = new CVListItem(null, m_JsonItem, this);
        if (null != m_ListItemDelegate)
            m_ListItemDelegate.vOnItem_Render(index, innerView);

        PointF pt = vGetItemPos(index);
        innerView.vSetPos(pt.x, pt.y);

        this.addView(innerView, index);
        return innerView;
    }

    public final void vUpdatePos(CVListItem itemView, int index) {
        PointF pt = vGetItemPos(index);
        // Only this one item is placed; other items keep their positions. With a null itemView,
        // the child at index is used.
        if (null == itemView)
            itemView = (CVListItem)this.getChildAt(index);
        itemView.vSetPos(pt.x, pt.y);
    }

    public void vUpdatePos() {
        // Walks the children in order and fills each row left to right. x accumulates per column
        // and y per row, from the fixed size or the delegate. Each item gets its child index as
        // v_RowIndex, and its translation is cleared before its position is set.
        int iStartChildIndex = 0;
        int iCount = this.getChildCount();
        float fPos_X = 0;
        float fPos_Y = 0;
        int iRow = 0;
        int iCol = 0;
        int iItemCol = 0;
        int iItemRow = 0;
        if (m_ListType == LIST_TYPE_H) {
            iItemRow = m_Rows;
            // For example, 5 items in 2 rows give 3 columns, filled as 0,1,2 then 3,4. With no
            // children the formula still gives 1, but the count check ends the loop at once.
            iItemCol = 1+(iCount-1)/m_Rows;
        }
        else if (m_ListType == LIST_TYPE_V) {
            iItemCol = m_Cols;
            iItemRow = 1+(iCount-1)/m_Cols;
        }
        for (iRow = 0; iRow < iItemRow; iRow++) {
            fPos_X = 0;
            for (iCol = 0; iCol < iItemCol; iCol++) {
                // The last row may be partial, so the loop stops once every child is placed.
                if (iStartChildIndex >= iCount) break;
                CVListItem itemView = (CVListItem)this.getChildAt(iStartChildIndex);
                itemView.v_RowIndex = iStartChildIndex;
                itemView.setTranslationX(0);
                itemView.setTranslationY(0);
                // The grid offset is added to the item's own stored position rather than replacing
                // it.
                itemView.vSetPos(itemView.v_Info.v_PosX+fPos_X, itemView.v_Info.v_PosY+fPos_Y);
                if (m_ItemWidth > 0) fPos_X += m_ItemWidth;
                else if (null != m_ListItemDelegate) {
                    fPos_X += m_ListItemDelegate.vGetItemWidth(iCol);
                }
                iStartChildIndex++;
            }

            if (m_ItemHeight > 0) fPos_Y += m_ItemHeight;
            else if (null != m_ListItemDelegate) {
                fPos_Y += m_ListItemDelegate.vGetItemHeight(iRow);
            }
        }
    }

    // replace 为 false 时追加到现有列表项之后
    public void vSetData(ArrayList<Object> data, boolean replace) {

        // With replace true, the list ends with exactly data.size() items: existing views are
        // reused, missing ones are created and extras are removed from the end. For example, 5
        // items replaced by 3 data objects removes views 3 and 4 and rebinds views 0-2. Appending
        // 3 data objects to 5 items creates views 5-7 and binds data 0-2 to them.
        int iDataCount = data.size();
        int iOldCount = this.getChildCount();
        int iStartChildIndex = 0;
        int iCount = iDataCount;
        if (!replace) {
            iCount += iOldCount;
            iStartChildIndex = iOldCount;
        }
        if (iOldCount < iCount) {
            for (int i = iOldCount; i < iCount; i++) {
                vCreateItemView(i);
            }
        }
        else if (iOldCount > iCount) {
            // Only reachable when replacing, since appending never lowers the count.
            this.removeViews(iCount, iOldCount-iCount);
        }
        for (int i = iStartChildIndex; i < iCount; i++) {
            CVListItem innerView = (CVListItem)this.getChildAt(i);
            Object obj = data.get(i-iStartChildIndex);
            innerView.v_Data = obj;
            // Reused views are rebound too, so the delegate gets a data call for every index from
            // iStartChildIndex up.
            m_ListItemRenderDelegate.vOnItem_Data(i, innerView, obj);
        }
        // Positions are recomputed once, after all items are created and bound.
        vUpdatePos();
    }

    public void vRemoveAt(int index) {
        // Animated remove. The item is deselected at once and scaled down. Only the callback
        // removes it from the view, repositions the rest and reports completion. Other animated
        // edits are ignored in the meantime.
        if (m_EditFlag != EDIT_FLAG_NONE)
            return;
        m_EditFlag = EDIT_FLAG_BEGIN;

        CVListItem itemView = (CVListItem)this.getChildAt(index);

        // Taken out of the selection before the animation, without notifying the render delegate,
        // so the list holds no view that is about to be removed.
        vRemoveSelectItem(itemView);

        CRAniScale aniscale = new CRAniScale(null, LIST_ITEM_ANI_DELAY);
        aniscale.vAddTarget(itemView, 1, 0.0001f);
        aniscale.vStart(new IDEventHandler() {
            @Override
            public void onCallback(Object sender, String event_name, String type, int state, Object ptr_param, Object ptr_result) {
                // The callback removes whatever view it receives as ptr_param, which is the item
                // handed to vStart.
                View view = (View) ptr_param;
                removeView(view);
                // Renumbering v_RowIndex shifts later items, including any still selected, down by
                // one.
                vUpdatePos();
                m_EditFlag = EDIT_FLAG_NONE;
                if (null != m_ListItemDelegate) m_ListItemDelegate.vOnEdit_Complete(EDIT_TYPE_REMOVE);
            }
        }, itemView);
    }

    public void vRemoveAtInner(int index) {
        // Same as vRemoveAt without animation, edit flag or completion callback, so it runs even
        // while an animated edit is in progress.
        CVListItem itemView = (CVListItem)this.getChildAt(index);
        vRemoveSelectItem(itemView);
        this.removeViewAt(index);
        vUpdatePos();
    }

    public void vInsertAni(int index, Object data) {
        // Animated insert. A negative index appends, so with 4 items, -1 becomes 4. The item is
        // created and placed at once, then scaled up from near zero.
        if (m_EditFlag != EDIT_FLAG_NONE)
            return;
        m_EditFlag = EDIT_FLAG_BEGIN;

        int iOldCount = this.getChildCount();
        if (index < 0) index = iOldCount;
        CVListItem itemView = vCreateItemView(index);
        vUpdatePos();

        CRAniScale aniscale = new CRAniScale(null, LIST_ITEM_ANI_DELAY);
        aniscale.vAddTarget(itemView, 0.0001f, 1);
        aniscale.vStart(new IDEventHandler() {
            @Override
            public void onCallback(Object sender, String event_name, String type, int state, Object ptr_param, Object ptr_result) {
                m_EditFlag = EDIT_FLAG_NONE;
                if (null != m_ListItemDelegate) m_ListItemDelegate.vOnEdit_Complete(EDIT_TYPE_INSERT);
            }
        }, null);

        itemView.v_Data = data;
        // Data is bound here, right after vStart, not in the animation callback.
        m_ListItemRenderDelegate.vOnItem_Data(index, itemView, data);
    }

    public void vInsertInner2(int index, Object data) {
        // Insert without animation, edit flag or completion callback. A negative index appends,
        // and the list is repositioned before the data is bound.
        int iOldCount = this.getChildCount();
        if (index < 0) index = iOldCount;
        CVListItem itemView = vCreateItemView(index);
        vUpdatePos();
        itemView.v_Data = data;
        m_ListItemRenderDelegate.vOnItem_Data(index, itemView, data);
    }

    public void vInsertBatch(int index, Object data) {
        // Like vInsertInner2 but without vUpdatePos, so several inserts can be followed by one
        // vUpdatePos call. Until then, new items are unplaced and later v_RowIndex values are
        // stale.
        int iOldCount = this.getChildCount();
        if (index < 0) index = iOldCount;
        CVListItem itemView = vCreateItemView(index);
        itemView.v_Data = data;
        m_ListItemRenderDelegate.vOnItem_Data(index, itemView, data);
    }

    public void vExchange(int index1, int index2) {
        // Animated swap. Each item slides by the difference between their screen positions. The
        // callback then runs vUpdatePos, trades check states and reports the exchange through the
        // delegate. Children are not reordered by the code here; the delegate receives both
        // indices and views through vOnItem_Exchange.
        if (index1 == index2) return;

        if (m_EditFlag != EDIT_FLAG_NONE)
            return;
        m_EditFlag = EDIT_FLAG_BEGIN;

        // Sorts the indices so index1 < index2. For example, (5, 2) becomes (2, 5), so the
        // delegate always gets the smaller index first.
        if (index1 > index2) {
            int index0 = index1;
            index1 = index2;
            index2 = index0;
        }
        int iCount = this.getChildCount();
        // A rejected exchange clears the flag before returning, so it does not block later edits.
        if (index1 < 0) {
            m_EditFlag = EDIT_FLAG_NONE;
            return;
        }
        if (index2 >= iCount) {
            m_EditFlag = EDIT_FLAG_NONE;
            return;
        }

        CVListItem itemView1 = (CVListItem)this.getChildAt(index1);
        CVListItem itemView2 = (CVListItem)this.getChildAt(index2);

        m_ExchageIndex1 = index1;
        m_ExchageIndex2 = index2;
        m_ExchageView1 = itemView1;
        m_ExchageView2 = itemView2;

        // Offsets are screen-coordinate differences. For example, with item1 at top 0 and item2 at
        // top 150, they move by +150 and -150.
        int x1 = itemView1.v_Info.vGetScreenLeft();
        int x2 = itemView2.v_Info.vGetScreenLeft();
        int y1 = itemView1.v_Info.vGetScreenTop();
        int y2 = itemView2.v_Info.vGetScreenTop();
        CRAniTranslate aniTranslate = new CRAniTranslate(null, LIST_ITEM_ANI_DELAY);
        aniTranslate.vAddTarget(itemView1, x2-x1, y2-y1);
        aniTranslate.vAddTarget(itemView2, x1-x2, y1-y2);
        aniTranslate.vStart(new IDEventHandler() {
            @Override
            public void onCallback(Object sender, String event_name, String type, int state, Object ptr_param, Object ptr_result) {
                vUpdatePos();
                // The selection follows the swap: the two rows trade their check state, so no row
                // is added twice or left selected, in single and multi-select mode alike.
                boolean check1 = itemView1.v_Check;
                if (check1 != itemView2.v_Check) {
                    vSetSelect(m_ExchageIndex1, !check1);
                    vSetSelect(m_ExchageIndex2, check1);
                }
                if (null != m_ListItemDelegate) m_ListItemDelegate.vOnItem_Exchange(m_ExchageIndex1, m_ExchageView1, m_ExchageIndex2, m_ExchageView2);

                m_EditFlag = EDIT_FLAG_NONE;
                if (null != m_ListItemDelegate) m_ListItemDelegate.vOnEdit_Complete(EDIT_TYPE_EXCHANGE);
            }
        }, null);
    }

    ////////////////////////////////////////////////////////////////
    // 选择
    private void vAddSelectItem(CVListItem v) {

        // Inserts v before the first entry with a larger v_RowIndex, keeping the list ascending.
        // For example, rows [1, 4] plus 3 gives [1, 3, 4].
        int i = 0;
        int iSize = m_ListSelect.size();
        for (i = 0; i < iSize; i++) {
            CVListItem item = m_ListSelect.get(i);
            if (item.v_RowIndex > v.v_RowIndex) {
                m_ListSelect.add(i, v);
                break;
            }
        }
        // Reached when no entry has a larger row index, including when the list is empty, so v
        // goes to the end.
        if (i >= iSize)
            m_ListSelect.add(v);
    }

    private void vRemoveSelectItem(CVListItem v) {
        // Removes at most one entry: the first that is v itself or shares its v_RowIndex. If none
        // matches, nothing changes.
        int iSize = m_ListSelect.size();
        for (int i = 0; i < iSize; i++) {
            CVListItem item = m_ListSelect.get(i);
            if (item == v || item.v_RowIndex==v.v_RowIndex) {
                m_ListSelect.remove(i);
                break;
            }
        }
    }


    /**
     * Unchecks each selected item and reports it to the render delegate with its row index, then
     * empties the list.
     */
    public void vClearSelect() {
        for (CVListItem v : m_ListSelect) {
            v.v_Check = false;

            m_ListItemRenderDelegate.vOnItem_Select2(v.v_RowIndex, v, v.v_Check);
        }

        m_ListSelect.clear();
    }

    public void vSetSelectAll(boolean v) {
        // Ignored in single-select mode. The list is rebuilt in child order, so it stays sorted,
        // and ends empty when v is false. The delegate is called only for items whose state
        // changes.
        if (!m_MultSelect) return;

        this.m_ListSelect.clear();
        int iCount = this.getChildCount();
        for (int i = 0; i < iCount; i++) {
            CVListItem item = (CVListItem)this.getChildAt(i);
            if (v) this.m_ListSelect.add(item);

            if (item.v_Check != v) {
                item.v_Check = v;

                m_ListItemRenderDelegate.vOnItem_Select2(item.v_RowIndex, item, item.v_Check);
            }
        }
    }

    public boolean vSwitchSelect(int index) {
        // Toggles one item and returns its new state. In single-select mode, selecting an item
        // first clears the others; unchecking an item leaves the rest as they are.
        CVListItem itemView = (CVListItem)this.getChildAt(index);
        if (!itemView.v_Check && !m_MultSelect) {
            vClearSelect();
        }

        itemView.v_Check = !itemView.v_Check;
        if (itemView.v_Check)
            vAddSelectItem(itemView);
        else
            vRemoveSelectItem(itemView);

        m_ListItemRenderDelegate.vOnItem_Select2(index, itemView, itemView.v_Check);

        return itemView.v_Check;
    }

    public void vSetSelect(int index, boolean v) {
        // Out-of-range indices are ignored. In single-select mode, setting true clears the
        // previous selection first. The delegate is notified even when the state does not change.
        if (index < 0 || index >= this.getChildCount()) return;
        if (v && !m_MultSelect) {
            vClearSelect();
        }

        CVListItem itemView = (CVListItem)this.getChildAt(index);

        itemView.v_Check = v;
        if (itemView.v_Check)
            vAddSelectItem(itemView);
        else
            vRemoveSelectItem(itemView);

        m_ListItemRenderDelegate.vOnItem_Select2(index, itemView, itemView.v_Check);
    }

    public final ArrayList<CVListItem> vGetSelectList() {
        // Returns the panel's own list, not a copy, so changes made through it change the
        // selection.
        return m_ListSelect;
    }

    public final int vGetSelectCount() {
        return m_ListSelect.size();
    }

    public final CVListItem vGetFirstSelect() {
        int size = m_ListSelect.size();
        if (size <= 0) return null;
        return m_ListSelect.get(0);
    }

    public final CVListItem vGetLastSelect() {
        int size = m_ListSelect.size();
        if (size <= 0) return null;
        return m_ListSelect.get(size-1);
    }

    public final int vGetFirstSelectIndex() {
        int size = m_ListSelect.size();
        // Returns -1 when nothing is selected; otherwise returns the lowest selected row, since
        // the list is kept ascending.
        if (size <= 0) return -1;
        return m_ListSelect.get(0).v_RowIndex;
    }

    public final int vGetLastSelectIndex() {
        int size = m_ListSelect.size();
        if (size <= 0) return -1;
        return m_ListSelect.get(size-1).v_RowIndex;
    }

    ////////////////////////////////////////////////////////////////
    // 滚动相关
    public final void vOnScroll(int curViewWidth, int curViewHeight, int new_left, int new_top, int old_left, int old_top) {
        // Passes on the panel's own size, the new scroll offset and the scroll view's size, in
        // that order; the old offset is not used.
        vCheckScrollItem(this.getWidth(), this.getHeight(), new_left, new_top, curViewWidth, curViewHeight);
    }

    public final void vCheckScrollItem(int w, int h, int left, int top, int viewWidth, int viewHeight)
    {
    }


}
