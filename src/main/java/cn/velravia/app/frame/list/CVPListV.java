/*
 * A scrolling list view built from a JSON description. vCreate reads the name, layout, background
 * colour, column count and item size, then builds a CVPListPanel that holds the item infos, check
 * marks and selection. Most item methods just forward to that panel. Scrolling goes both ways:
 * onScrollChanged reports every new viewport to the panel, while a programmatic scroll is stored
 * in m_ScrollValue and applied in the next onLayout after requestLayout. vCreate must run,
 * directly or through the three-argument constructor, before any item or scroll method, because
 * they all use m_Container.
 */
package cn.velravia.app.frame.list;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CVPListV extends ScrollView implements IRView
{
    /**
     * Panel that owns the items; it is null until vCreate runs.
     */
    private CVPListPanel m_Container;

    /**
     * Holds this view's name and geometry; the vSet* methods pass this view to it so it can update
     * the layout.
     */
    private EORInfo v_Info = new EORInfo();

    /**
     * Pending vertical scroll in pixels, applied in onLayout; Integer.MAX_VALUE means nothing is
     * pending.
     */
    private int m_ScrollValue = Integer.MAX_VALUE;

    /****************************************************************/
    public CVPListV(Context vContext)
    {
        // Leaves the view without a container, so vCreate has to be called before the list is
        // used.
        super(vContext);
    }

    /**
     * 功能：列表View
     */
    public CVPListV(String vName, JSONObject vJson, ViewGroup vParent)
    {
        super(vParent.getContext());
        vCreate(vName, vJson, vParent);
    }

    /****************************************************************/
    @Override
    public String vGetName()
    {
        return v_Info.v_Name;
    }

    @Override
    public EORInfo vGetInfo()
    {
        return v_Info;
    }

    @Override
    public void vSetRect(float vLeft, float vTop, float vWidth, float vHeight)
    {
        v_Info.vSetRect(this, vLeft, vTop, vWidth, vHeight);
    }

    @Override
    public void vSetSize(float vWidth, float vHeight)
    {
        v_Info.vSetSize(this, vWidth, vHeight);
    }

    @Override
    public void vSetPos(float vLeft, float vTop)
    {
        v_Info.vSetPos(this, vLeft, vTop);
    }

    @Override
    public void vSetVisible(boolean vVisible)
    {
        // INVISIBLE rather than GONE, so the view keeps its place in the parent layout while
        // hidden.
        if (vVisible)
        {
            this.setVisibility(VISIBLE);
        }
        else
        {
            this.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void vSetEnable(boolean vEnable)
    {
        this.setEnabled(vEnable);
    }

    @Override
    public boolean vGetVisible()
    {
        // Reports false for both INVISIBLE and GONE.
        return this.getVisibility() == VISIBLE;
    }

    @Override
    public boolean vGetEnable()
    {
        return isEnabled();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // A pending scroll is applied only here, after the child has its final height, because
        // ScrollView clamps scrollTo to the child's extent and an earlier scroll could be cut
        // short.
        super.onLayout(changed, l, t, r, b);
        
        // 布局完成后执行挂起的滚动
        if (m_ScrollValue != Integer.MAX_VALUE)
        {
            this.scrollTo(0, m_ScrollValue);
            // Resetting the sentinel makes each stored scroll apply only once, so later layouts do
            // not jump back.
            m_ScrollValue = Integer.MAX_VALUE;
        }
    }

    /****************************************************************/
    /**
     * 功能：Json创建
     * 说明： vName：控件名称 vJsonString：Json字符串 vParent：父控件
     */
    public void vCreate(String vName, String vJsonString, ViewGroup vParent)
    {
        try
        {
            vCreate(vName, new JSONObject(vJsonString), vParent);
        }
        catch(JSONException e)
        {
            // On malformed JSON the stack trace is printed and the view is left without a
            // container.
            e.printStackTrace();
        }
    }

    /**
     * 功能：Json创建
     * 说明： vName：控件名称 vJson：Json对象 vParent：父控件
     */
    public void vCreate(String vName, JSONObject vJson, ViewGroup vParent)
    {
        String tName = vName;
        if (tName == null)
        {
            // With no name given, a name is obtained from EORInfo.vCreateName with "plistv".
            tName = EORInfo.vCreateName("plistv");
        }

        float tItemWidth;
        float tItemHeight;
        int tColCount;

        // 从Json中加载基本属性
        setPadding(0, 0, 0, 0);
        // Name and geometry must be loaded before vSetLayout, which applies them to this view.
        v_Info.vLoadJson(tName, vJson, vParent);
        v_Info.vSetLayout(this);

        // 背景颜色
        this.setBackgroundColor(CDJson.JIntHex(vJson, "back_color"));

        // 列数
        tColCount = CDJson.JInt(vJson, "cols");
        // A missing or non-positive "cols" value falls back to a single column; a missing item
        // width or height reads as 0.
        if (tColCount <= 0)
        {
            tColCount = 1;
        }

        // item项目大小
        tItemWidth = CDJson.JFloat(vJson, "item_width");
        tItemHeight = CDJson.JFloat(vJson, "item_height");

        // 容器
        m_Container = new CVPListPanel(this, 0, tColCount);
        m_Container.vSetItemSize(tItemWidth, tItemHeight);
        // Gives the panel an initial viewport at offset 0,0 with the screen size from v_Info;
        // later viewports come from onScrollChanged.
        m_Container.vScrollView(0, 0, v_Info.vGetScreenWidth(), v_Info.vGetScreenHeight());
    }

    // item数据源
    public void vSetItemJsonUIFile(String vJsonFileName)
    {
        m_Container.vSetItemJson(CDJson.JsonFromUIFile(vJsonFileName));
    }

    // item数据源
    public final void vSetItemJson(JSONObject vJson)
    {
        m_Container.vSetItemJson(vJson);
    }

    // item回调
    public void vSetListItemDelegate(IRListItemDelegate vDelegate)
    {
        m_Container.vSetListItemDelegate(vDelegate);
    }

    public void vSetListItemRenderDelegate(IRListItemRenderDelegate vDelegate)
    {
        m_Container.vSetListItemRenderDelegate(vDelegate);
    }

    // 获得项目数量
    public final int vGetItemCount()
    {
        // Reads the panel's stored count, which vUpdateView refreshes from the size of the item
        // info list.
        return m_Container.m_ItemCount;
    }

    // 创建列表
    public final void vCreateList(int vItemCount)
    {
        m_Container.vCreateList(vItemCount);
        // Scrolling back to the top reaches the panel through onScrollChanged. When the view is
        // already at the top no scroll event fires, so the panel is asked to update directly.
        if (this.getScrollY() != 0)
        {
            this.scrollTo(0, 0);
        }
        else
        {
            m_Container.vUpdateView(false);
        }
    }

    // 更新显示
    public final void vUpdateView(boolean vRepaint)
    {
        // Syncs the panel's count with its item info list first, so items added or removed in that
        // list are counted before the redraw.
        m_Container.vSetItemCount(m_Container.m_ListItemInfo.size());
        m_Container.vUpdateView(vRepaint);
    }

    // 删除Item
    public final void vRemove(int vItemIndex, boolean vUpdate)
    {
        m_Container.vRemove(vItemIndex, vUpdate);
    }

    // 插入Item
    public final void vInsert(int vItemIndex, boolean vUpdate)
    {
        m_Container.vInsert(vItemIndex, vUpdate);
    }

    public final boolean vSwitchCheck(int vItemIndex, boolean vUpdate)
    {
        return m_Container.vSwitchCheck(vItemIndex, vUpdate);
    }

    public final void vClearCheck()
    {
        m_Container.vClearCheck();
    }

    // 选中Item列表
    public final ArrayList<Integer> vGetCheckList()
    {
        // Collects the indices of checked items in list order; the result is empty when nothing is
        // checked.
        int tIndex = 0;
        ArrayList<Integer> tList = new ArrayList<Integer>();
        for (CRPListItemInfo tInfo : m_Container.m_ListItemInfo)
        {
            if (tInfo.v_Check)
            {
                tList.add(tIndex);
            }
            tIndex++;
        }
        return tList;
    }

    // 选中项目索引
    public final int vGetSelectIndex()
    {
        return m_Container.m_SelectIndex;
    }

    public final void vSetSelectIndex(int vItemIndex)
    {
        m_Container.vSetSelectIndex(vItemIndex);
    }

    public final void vScrollToItem(int vItemIndex)
    {
        // 负索引：滚动到底部
        if (vItemIndex < 0)
        {
            // Requests the panel's full height scaled to pixels; ScrollView clamps this to the
            // largest possible offset, which shows the bottom of the list.
            m_ScrollValue = (int) (m_Container.v_Info.v_Rect.height() * CRAppInfo.GLogicScale);
            this.requestLayout();
            return;
        }

        // An index past the end is ignored.
        if (vItemIndex >= m_Container.m_ListItemInfo.size())
        {
            return;
        }

        CRPListItemInfo tInfo = m_Container.m_ListItemInfo.get(vItemIndex);
        // How far the item's top sits above the visible rect (positive means it is cut off at the
        // top).
        float tScrollRange1 = m_Container.m_ScrollRect.top - tInfo.v_PosY;
        // How far the item's bottom sits below the visible rect (positive means it is cut off at
        // the bottom).
        float tScrollRange2 = tInfo.v_PosY + tInfo.v_Height - m_Container.m_ScrollRect.bottom;

        // A fully visible item gives two values that are zero or less, and no scroll happens.
        if (tScrollRange1 > 0 || tScrollRange2 > 0)
        {
            // 项目不完全可见时，滚动到项目所在位置
            if (tScrollRange1 > tScrollRange2)
            {
                // Aligns the item's top with the viewport top. Example: visible 100..400, item at
                // 50 with height 80 gives ranges 50 and -270, so the scroll is 50 times
                // GLogicScale.
                m_ScrollValue = (int) (tInfo.v_PosY * CRAppInfo.GLogicScale);
            }
            else
            {
                // Aligns the item's bottom with the viewport bottom. Example: visible 100..400,
                // item at 350 with height 80 gives ranges -250 and 30, so the scroll is (430 -
                // 300) = 130 times GLogicScale.
                m_ScrollValue = (int) ((tInfo.v_PosY + tInfo.v_Height - m_Container.m_ScrollRect.height()) * CRAppInfo.GLogicScale);
            }
            // The scroll waits for onLayout, which reads m_ScrollValue.
            this.requestLayout();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passes the new offset and the view's pixel size to the panel on each scroll, including
        // scrolls started by onLayout and vCreateList.
        m_Container.vScrollView(l, t, getWidth(), getHeight());
    }

}
