/*
 * Horizontally scrolling list whose items live in a CVListPanel container; most public methods
 * forward data, selection and ordering calls straight to that container. vCreate reads geometry,
 * background, row count and item size from JSON and builds the container. Scrolling to an item is
 * deferred: vScrollToItem checks the index, stores it in m_ScrollIndex and requests layout, and
 * onLayout later performs the scroll through vScrollToItemInner. That method measures how much of
 * the item is visible and scrolls by the hidden amount.
 */
package cn.velravia.app.frame.list;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CVListH extends HorizontalScrollView implements IRView {
    /**
     * Created only in vCreate; after the Context-only constructor it is null, so the forwarding
     * methods require vCreate to have run.
     */
    private CVListPanel m_Container = null;
    private EORInfo v_Info = new EORInfo();

    //滚动索引
    private int m_ScrollIndex = -1;

    public CVListH(Context context) {
        super(context);
    }

    public CVListH(String a_Name, JSONObject a_Json, ViewGroup a_Parent) {
        super(a_Parent.getContext());

        this.vCreate(a_Name, a_Json, a_Parent);
    }

    @Override
    public String vGetName() {
        return this.v_Info.v_Name;
    }

    @Override
    public EORInfo vGetInfo() {
        return this.v_Info;
    }

    @Override
    public void vSetRect(float a_Left, float a_Top, float a_Width, float a_Height) {
        this.v_Info.vSetRect(this, a_Left, a_Top, a_Width, a_Height);
    }

    @Override
    public void vSetSize(float a_Width, float a_Height) {
        this.v_Info.vSetSize(this, a_Width, a_Height);
    }

    @Override
    public void vSetPos(float a_PosX, float a_PosY) {
        this.v_Info.vSetPos(this, a_PosX, a_PosY);
    }

    @Override
    public void vSetVisible(boolean a_Visible) {
        if (a_Visible) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void vSetEnable(boolean a_Enable) {
        this.setEnabled(a_Enable);
    }

    @Override
    public boolean vGetVisible() {
        return (this.getVisibility() == VISIBLE);
    }

    @Override
    public boolean vGetEnable() {
        return this.isEnabled();
    }

    //滚动请求在布局完成后执行
    @Override
    protected void onLayout(boolean a_Changed, int a_Left, int a_Top, int a_Right, int a_Bottom) {
        // Children are laid out first, so the item positions read by vScrollToItemInner are
        // current.
        super.onLayout(a_Changed, a_Left, a_Top, a_Right, a_Bottom);

        // Resetting to -1 makes each request scroll once; several requests before one layout keep
        // only the last. A request for an item the list no longer holds is dropped.
        if (this.m_ScrollIndex >= 0) {
            if (this.m_ScrollIndex < this.m_Container.getChildCount()) {
                this.vScrollToItemInner(this.m_ScrollIndex);
            }
            this.m_ScrollIndex = -1;
        }
    }

    /**
     * A JSON string that fails to parse is only logged, and the container stays unset.
     */
    public void vCreate(String a_Name, String a_Json, ViewGroup a_Parent) {
        try {
            this.vCreate(a_Name, new JSONObject(a_Json), a_Parent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void vCreate(String a_Name, JSONObject a_Json, ViewGroup a_Parent) {
        if (a_Name == null) {
            a_Name = EORInfo.vCreateName("listh");
        }

        this.setPadding(0, 0, 0, 0);

        this.v_Info.vLoadJson(a_Name, a_Json, a_Parent);
        this.v_Info.vSetLayout(this);

        this.setBackgroundColor(CDJson.JIntHex(a_Json, "back_color"));

        // A rows value of 0 or -2 both become 1 before reaching CVListPanel.
        int a_Rows = CDJson.JInt(a_Json, "rows");
        if (a_Rows <= 0) {
            a_Rows = 1;
        }

        float a_ItemWidth = CDJson.JFloat(a_Json, "item_width");
        float a_ItemHeight = CDJson.JFloat(a_Json, "item_height");

        this.m_Container = new CVListPanel(this, a_Rows,0);

        this.m_Container.vSetItemSize(a_ItemWidth, a_ItemHeight);
    }

    public void vSetItemJsonUIFile(String a_Url) {
        this.m_Container.vSetItemJson(CDJson.JsonFromUIFile(a_Url));
    }

    public void vSetItemRenderDelegate(IRListItemDelegate a_ItemRenderDelegate) {
        this.m_Container.vSetListItemDelegate(a_ItemRenderDelegate);
    }

    public void vSetListItemRenderDelegate(IRListItemRenderDelegate a_ListItemRenderDelegate) {
        this.m_Container.vSetListItemRenderDelegate(a_ListItemRenderDelegate);
    }

    /**
     * ViewGroup.getChildAt returns null for an index outside the children.
     */
    public View vGetItemView(int a_Index) {
        return this.m_Container.getChildAt(a_Index);
    }

    public final int vGetItemCount() {
        return this.m_Container.getChildCount();
    }

    /**
     * Clears the container's child views; vGetItemCount then reports 0.
     */
    public void vClear() {
        this.m_Container.removeAllViews();
    }

    public final void vSetData(ArrayList<Object> a_List, boolean a_Replace) {
        this.m_Container.vSetData(a_List, a_Replace);
    }

    public final void vRemoveAt(int a_Index) {
        this.m_Container.vRemoveAt(a_Index);
    }

    public final void vRemoveAtInner(int a_Index) {
        this.m_Container.vRemoveAtInner(a_Index);
    }

    public final void vInsertAni(int a_Index, Object a_Item) {
        this.m_Container.vInsertAni(a_Index, a_Item);
    }

    public final void vInsertInner2(int a_Index, Object a_Item) {
        this.m_Container.vInsertInner2(a_Index, a_Item);
    }

    public final void vInsertBatch(int a_Index, Object a_Item) {
        this.m_Container.vInsertBatch(a_Index, a_Item);
    }

    public final void vUpdatePos() {
        this.m_Container.vUpdatePos();
    }

    public final void vExchange(int a_Index1, int a_Index2) {
        this.m_Container.vExchange(a_Index1, a_Index2);
    }

    public final boolean vGetMultSelect() {
        return this.m_Container.vGetMultSelect();
    }

    public final void vSetMultSelect(boolean a_Multi) {
        this.m_Container.vSetMultSelect(a_Multi);
    }

    public final boolean vSwitchSelect(int a_Index) {
        return this.m_Container.vSwitchSelect(a_Index);
    }

    public final void vSetSelect(int a_Index, boolean a_Select) {
        this.m_Container.vSetSelect(a_Index, a_Select);
    }

    public final void vClearSelect() {
        this.m_Container.vClearSelect();
    }

    public final void vSetSelectAll(boolean a_Select) {
        this.m_Container.vSetSelectAll(a_Select);
    }

    public final ArrayList<CVListItem> vGetSelectList() {
        return this.m_Container.vGetSelectList();
    }

    public final int vGetSelectCount() {
        return this.m_Container.vGetSelectCount();
    }

    public final CVListItem vGetFirstSelect() {
        return this.m_Container.vGetFirstSelect();
    }

    public final CVListItem vGetLastSelect() {
        return this.m_Container.vGetLastSelect();
    }

    public final int vGetFirstSelectIndex() {
        return this.m_Container.vGetFirstSelectIndex();
    }

    public final int vGetLastSelectIndex() {
        return this.m_Container.vGetLastSelectIndex();
    }

    public final void vSetSelectLast() {
        // On an empty container the index is -1, and vScrollToItem then returns without scrolling.
        int a_Index = this.m_Container.getChildCount() - 1;

        this.m_Container.vSetSelect(a_Index, true);

        this.vScrollToItem(a_Index);
    }

    public void vScrollSelect() {
        // A negative or out-of-range index from vGetFirstSelectIndex leaves the scroll position
        // unchanged.
        this.vScrollToItem(this.m_Container.vGetFirstSelectIndex());
    }

    public void vScrollToItem(int a_Index) {
        // Bounds are checked against the children now and again in onLayout, because items may be
        // removed in between.
        if (a_Index < 0 || a_Index >= this.m_Container.getChildCount()) {
            return;
        }

        this.m_ScrollIndex = a_Index;

        // The scroll itself waits for onLayout, so items added before the layout pass are
        // positioned before they are measured.
        this.requestLayout();
    }

    public void vScrollToItemInner(int a_Index) {
        // Every child of the container is taken to be a CVListItem; any other view type throws
        // ClassCastException here.
        CVListItem a_Item = (CVListItem) (this.m_Container.getChildAt(a_Index));

        //目标查看区域
        int a_Width = a_Item.vGetInfo().vGetScreenWidth();
        int a_Height = a_Item.vGetInfo().vGetScreenHeight();

        Rect a_VisibleRect = new Rect();

        // getLocalVisibleRect gives the visible part in the item's own coordinates, or false when
        // none of it shows; in that case the view jumps to the item's left and top from its
        // v_Info.
        if (!a_Item.getLocalVisibleRect(a_VisibleRect)) {
            this.scrollTo(a_Item.v_Info.vGetScreenLeft(), a_Item.v_Info.vGetScreenTop());
        } else if (a_VisibleRect.left <= 0 && a_VisibleRect.top <= 0) {
            if (a_Width > a_VisibleRect.right || a_Height > a_VisibleRect.bottom) {
                int a_OffsetX = a_Width - a_VisibleRect.right;
                int a_OffsetY = a_Height - a_VisibleRect.bottom;

                this.scrollBy(a_OffsetX, a_OffsetY);
            }
        } else {
            // Left or top edge clipped: scroll back by that amount, e.g. visible left 50 gives
            // scrollBy(-50, ...), bringing the start of the item into view.
            int a_OffsetX = -a_VisibleRect.left;
            int a_OffsetY = -a_VisibleRect.top;

            this.scrollBy(a_OffsetX, a_OffsetY);
        }
    }

    public final void vScrollLast() {
        // Takes the same deferred path as vScrollToItem and is ignored when the container is
        // empty.
        this.vScrollToItem(this.m_Container.getChildCount() - 1);
    }

}
