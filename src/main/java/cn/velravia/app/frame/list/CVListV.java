/*
 * Wraps a CVListPanel in a vertical scroll view, building it from JSON settings and forwarding
 * list, edit and selection calls to it. vCreate reads the layout, background color, column count
 * and item size, then creates the panel as a vertical list with at least one column. Scrolling to
 * an item is deferred: vScrollToItem stores the index and requests layout, and onLayout does the
 * scroll once children are laid out. Each scroll change is passed to the panel's vOnScroll.
 */
package cn.velravia.app.frame.list;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel made in vCreate is the single direct child, as a ScrollView allows only one.
 */
public class CVListV extends ScrollView implements IRView {

    /**
     * Pending scroll target, where -1 means none. vScrollToItem sets it and onLayout consumes it
     * once.
     */
    private int m_ScrollIndex = -1;

    /**
     * Holds the name, rect and layout data loaded from JSON; the size and position setters all go
     * through it.
     */
    private EORInfo v_Info = new EORInfo();
    @Override
    public String vGetName() { return v_Info.v_Name;}

    @Override
    public EORInfo vGetInfo() { return v_Info; }

    @Override
    public void vSetRect(float fLeft, float fTop, float fWidth, float fHeight) {
        v_Info.vSetRect(this, fLeft, fTop, fWidth, fHeight);
    }

    @Override
    public void vSetSize(float fWidth, float fHeight) {
        v_Info.vSetSize(this, fWidth, fHeight);
    }

    @Override
    public void vSetPos(float fLeft, float fTop) {
        v_Info.vSetPos(this, fLeft, fTop);
    }

    @Override
    public void vSetVisible(boolean v) {
        if (v) this.setVisibility(VISIBLE);
        else this.setVisibility(INVISIBLE);
    }

    @Override
    public void vSetEnable(boolean v) {
        this.setEnabled(v);
    }

    @Override
    public boolean vGetVisible() { return this.getVisibility()==VISIBLE; }

    @Override
    public boolean vGetEnable() { return this.isEnabled(); }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Scroll only after super has laid out children, so item positions are current. A request
        // for an item the list no longer holds is dropped.
        super.onLayout(changed, l, t, r, b);
        if (m_ScrollIndex >= 0) {
            if (m_ScrollIndex < m_Container.getChildCount()) vScrollToItemInner(m_ScrollIndex);
            m_ScrollIndex = -1;
        }
    }

    private CVListPanel m_Container;

    /**
     * Leaves m_Container null, so the list methods must not be called until vCreate has run.
     */
    public CVListV(Context context) {
        super(context);
    }
    public CVListV(String name, JSONObject json, ViewGroup parent) {
        super(parent.getContext());
        vCreate(name, json, parent);
    }

    /**
     * A string that fails to parse is printed and ignored, which leaves the view without a panel.
     */
    public void vCreate(String name, String json, ViewGroup parent ) {
        try {
            vCreate(name, new JSONObject(json), parent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void vCreate(String name, JSONObject json, ViewGroup parent) {
        // A null name is replaced by a generated one.
        if (null==name) name = EORInfo.vCreateName("listh");

        // 当前框架
        this.setPadding(0, 0, 0, 0);

        this.v_Info.vLoadJson(name, json, parent);
        this.v_Info.vSetLayout(this);

        this.setBackgroundColor(CDJson.JIntHex(json, "back_color"));

        // 其它参数
        int cols = CDJson.JInt(json, "cols");
        // Zero or negative cols becomes 1, so the panel always has at least one column. Item sizes
        // of 0 defer to the item delegate.
        if (cols <= 0) cols = 1;
        float item_width = CDJson.JFloat(json, "item_width");
        float item_height = CDJson.JFloat(json, "item_height");

        // Passing rows 0 makes the panel a vertical list; its constructor adds it to this view.
        m_Container = new CVListPanel(this, 0, cols);
        m_Container.vSetItemSize(item_width, item_height);
    }

    ////////////////////////////////////////////////////////////////
    // 列表项json模板
    public void vSetItemJsonUIFile(String name) {
        m_Container.vSetItemJson(CDJson.JsonFromUIFile(name));
    }
    public final void vSetItemJson(JSONObject json) {
        m_Container.vSetItemJson(json);
    }

    // 列表项渲染回调
    public void vSetListItemDelegate(IRListItemDelegate render) { m_Container.vSetListItemDelegate(render);}
    public void vSetListItemRenderDelegate(IRListItemRenderDelegate render) { m_Container.vSetListItemRenderDelegate(render);}

    public View vGetItemView(int index) { return m_Container.getChildAt(index);}
    public final int vGetItemCount() { return m_Container.getChildCount();}

    public void vClear() {
        // Removes every item view directly from the panel, bypassing the panel's edit and select
        // methods.
        m_Container.removeAllViews();
    }

    public final void vSetData(ArrayList<Object> list, boolean replace) { m_Container.vSetData(list, replace);}

    public final void vRemoveAt(int index) {
        m_Container.vRemoveAt(index);
    }

    public final void vRemoveAtInner(int index) {
        m_Container.vRemoveAtInner(index);
    }

    public final void vInsertAni(int index, Object data) {
        m_Container.vInsertAni(index, data);
    }

    public final void vInsertInner2(int index, Object data) {
        m_Container.vInsertInner2(index, data);
    }

    public final void vInsertBatch(int index, Object data)
    {
        m_Container.vInsertBatch(index, data);
    }

    public final void vUpdatePos()
    {
        m_Container.vUpdatePos();
    }

    // 交换两项位置
    public final void vExchange(int index1, int index2) {
        m_Container.vExchange(index1, index2);
    }

    ////////////////////////////////////////////////////////////////
    // 选择
    public final void vSetMultSelect(boolean enable) { m_Container.vSetMultSelect(enable);}

    public final boolean vSwitchSelect(int index) { return m_Container.vSwitchSelect(index); }

    public final void vSetSelect(int index, boolean v) {
        m_Container.vSetSelect(index, v);
    }
    public final void vSetSelectAll(boolean v) {
        m_Container.vSetSelectAll(v);
    }

    public final ArrayList<CVListItem> vGetSelectList() { return m_Container.vGetSelectList();}
    public final CVListItem vGetFirstSelect() { return m_Container.vGetFirstSelect();}
    public final CVListItem vGetLastSelect() { return m_Container.vGetLastSelect();}
    public final int vGetFirstSelectIndex() { return m_Container.vGetFirstSelectIndex();}
    public final int vGetLastSelectIndex() { return m_Container.vGetLastSelectIndex();}

    public final void vSetSelectLast() {
        // With an empty list the index is -1, which vSetSelect ignores.
        int index = m_Container.getChildCount() - 1;
        m_Container.vSetSelect(index, true);
    }

    public void vScrollSelect() {
        // Scrolls to the lowest selected row. With nothing selected the index is -1 and nothing
        // happens.
        vScrollToItem(m_Container.vGetFirstSelectIndex());
    }

    public void vScrollToItem(int index) {
        // Only stores the index and requests layout; the scroll happens in onLayout once item
        // positions are set. A second call before layout replaces the first.
        if (index < 0 || index >= m_Container.getChildCount()) return;
        m_ScrollIndex = index;
        this.requestLayout();
    }

    public void vScrollToItemInner(int index) {
        // Scrolls only when getLocalVisibleRect reports no part of the item visible. The target is
        // the item's screen left and top from v_Info, used as scroll coordinates.
        CVListItem item = (CVListItem)m_Container.getChildAt(index);
        // 判断是否在可视范围
        Rect rect = new Rect();
        boolean visible = item.getLocalVisibleRect(rect);
        if (!visible) {
            this.scrollTo(item.v_Info.vGetScreenLeft(), item.v_Info.vGetScreenTop());
        }
    }

    public final void vScrollLast() {
        // With no items this passes -1, which vScrollToItem ignores.
        vScrollToItem(m_Container.getChildCount()-1);
    }

    ////////////////////////////////////////////////////////////////
    // 滚动相关
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Forwards this view's size and the new and old offsets to the panel on every scroll.
        super.onScrollChanged(l, t, oldl, oldt);

        m_Container.vOnScroll(this.getWidth(), this.getHeight(), l, t, oldl, oldt);
    }

}
