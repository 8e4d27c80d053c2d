/*
 * Vertical list view whose rows are panels built from a JSON item template and filled in through a
 * render delegate. vCreate applies geometry through EORInfo and installs a CVListAdapter. The data
 * methods edit the adapter's object list and then call notifyDataSetChanged so the ListView
 * rebuilds its rows. For each row, getView reuses or builds a CVListItem, stamps it with its row
 * index in v_ListView, and hands it with its data object to the delegate. Selection maps an index
 * to one of those recorded views through that row index.
 */
package cn.velravia.app.frame.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.CDJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CVList extends ListView implements IRView {
    /**
     * Created only in vCreate; the Context-only constructor leaves it null, so vCreate must run
     * before vSetData, vClear, vInsert, vRemoveAt, vSetSelectIndex or vSetItemJsonUIFile.
     */
    private CVListAdapter v_Adapter = null;
    private EORInfo v_Info = new EORInfo();
    /**
     * Read by the adapter on every getView call, so a delegate set after vCreate applies to rows
     * built or rebound afterwards.
     */
    private IRListItemDelegate v_ItemRenderDelegate = null;

    //选择索引
    private int v_SelectIndex = -1;

    public CVList(Context context) {
        super(context);
    }

    public CVList(String a_Name, JSONObject a_Json, ViewGroup a_Parent) {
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

    public void vSetItemRenderDelegate(IRListItemDelegate a_ItemRenderDelegate) {
        this.v_ItemRenderDelegate = a_ItemRenderDelegate;
    }

    /**
     * The template is used only by CVListItem objects created in getView after this call; views
     * already built keep their layout.
     */
    public void vSetItemJsonUIFile(String a_Url) {
        this.v_Adapter.vSetItemJson(CDJson.JsonFromUIFile(a_Url));
    }

    /**
     * A string that fails to parse is only logged, so v_Adapter stays unset.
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
            a_Name = EORInfo.vCreateName("list");
        }

        this.setPadding(0, 0, 0, 0);

        // The JSON is loaded into v_Info before vSetLayout applies it to this view.
        this.v_Info.vLoadJson(a_Name, a_Json, a_Parent);
        this.v_Info.vSetLayout(this);

        this.setBackgroundColor(CDJson.JIntHex(a_Json, "back_color"));

        this.setDividerHeight(0);

        this.v_Adapter = new CVListAdapter();

        this.setAdapter(this.v_Adapter);
    }

    /**
     * Appends to the existing rows rather than replacing them; call vClear first for a full
     * reload.
     */
    public void vSetData(ArrayList<Object> a_List) {
        this.v_Adapter.v_ListData.addAll(a_List);

        this.v_Adapter.notifyDataSetChanged();
    }

    public void vClear() {
        this.v_Adapter.v_ListData.clear();

        this.v_Adapter.notifyDataSetChanged();
    }

    /**
     * ArrayList.remove throws IndexOutOfBoundsException for an index outside 0..size-1.
     */
    public void vRemoveAt(int a_Index) {
        this.v_Adapter.v_ListData.remove(a_Index);

        this.v_Adapter.notifyDataSetChanged();
    }

    public void vInsert(int a_Index, Object a_Obj) {
        // A negative index appends, so inserting at -1 into three rows places the object at index
        // 3; an index above the size throws.
        if (a_Index < 0) {
            this.v_Adapter.v_ListData.add(a_Obj);
        } else {
            this.v_Adapter.v_ListData.add(a_Index, a_Obj);
        }

        this.v_Adapter.notifyDataSetChanged();
    }

    //设置选择索引
    public void vSetSelectIndex(int a_Index) {
        // Both range checks use the data size, so an index outside 0..size-1 is stored but matched
        // to no view.
        int a_Size = this.v_Adapter.vGetSize();

        if (this.v_SelectIndex >= 0 && this.v_SelectIndex < a_Size) {
            //获取选择项
            this.v_Adapter.vGetListItem(this.v_SelectIndex);
        }

        this.v_SelectIndex = a_Index;

        if (this.v_SelectIndex >= 0 && this.v_SelectIndex < a_Size) {
            //获取选择项
            CVListItem a_Item = this.v_Adapter.vGetListItem(this.v_SelectIndex);
            // ListView.setSelection is called only when vGetListItem finds no recorded view with
            // this row index.
            if (a_Item == null) {
                this.setSelection(v_SelectIndex);
            }
        }
    }

    //设置选择最后一项
    public void vSetSelectLast() {
        // On an empty list this stores -1, which both range checks in vSetSelectIndex skip.
        this.vSetSelectIndex(this.v_Adapter.vGetSize() - 1);
    }

    /**
     * Records the clicked index as the selection; the result is always false.
     */
    public final boolean vDispatchClickItem(int a_Index, Object a_Item) {
        this.vSetSelectIndex(a_Index);

        return false;
    }

    public void vRefresh() {
        this.v_Adapter.notifyDataSetChanged();
    }

    public class CVListAdapter extends BaseAdapter {
        //列表数据
        public ArrayList<Object> v_ListData = new ArrayList<>();
        /**
         * Every CVListItem this adapter has returned from getView, each held once; its v_RowIndex
         * tells which row it last showed.
         */
        public ArrayList<CVListItem> v_ListView = new ArrayList<>();
        //子项定义
        public JSONObject v_JsonItem = null;

        public CVListAdapter() {
            super();
        }

        public final void vSetItemJson(JSONObject a_JsonItem) {
            this.v_JsonItem = a_JsonItem;
        }

        public final int vGetSize() {
            return this.v_ListData.size();
        }

        @Override
        public int getCount() {
            if (this.v_ListData == null) {
                return 0;
            }

            return this.v_ListData.size();
        }

        @Override
        public Object getItem(int a_Index) {
            if (this.v_ListData == null) {
                return null;
            }

            return this.v_ListData.get(a_Index);
        }

        @Override
        public long getItemId(int a_Index) {
            // The position doubles as the id, so ids shift when rows are inserted or removed.
            return a_Index;
        }

        @Override
        public View getView(int a_ItemIndex, View a_ItemView, ViewGroup a_Parent) {
            CVListItem a_Item = null;

            // A null convertView means nothing to recycle: a new panel is built from v_JsonItem
            // and vOnItem_Render runs once for it, while recycled views skip that call.
            if (a_ItemView == null) {
                String a_Name = EORInfo.vCreateName("panel");

                a_Item = new CVListItem(a_Name, v_JsonItem, a_Parent);

                if (v_ItemRenderDelegate != null) {
                    v_ItemRenderDelegate.vOnItem_Render(a_ItemIndex, a_Item);
                }
            } else {
                a_Item = (CVListItem) a_ItemView;
            }

            // Re-stamps the view with this row, so a recycled view moving from row 2 to row 9 is
            // found under 9 afterwards.
            this.vAddListItem(a_ItemIndex, a_Item);

            if (v_ItemRenderDelegate != null) {
                Object a_Data = null;

                if (this.v_ListData != null) {
                    // A position beyond the data leaves a_Data null for the delegate.
                    if (this.v_ListData.size() > a_ItemIndex) {
                        a_Data = this.v_ListData.get(a_ItemIndex);
                    }
                }

                v_ItemRenderDelegate.vOnItem_Data(a_ItemIndex, a_Item, a_Data);
            }

            return a_Item;
        }

        public boolean vAddListItem(int a_RowIndex, CVListItem a_Item) {
            a_Item.v_RowIndex = a_RowIndex;

            // The row index is updated even for a view already in the list, so repeated calls
            // change only that field.
            if (this.v_ListView.contains(a_Item)) {
                return false;
            }

            this.v_ListView.add(a_Item);

            return true;
        }

        /**
         * Linear scan that returns the first recorded view whose row index matches, or null when
         * none does.
         */
        public CVListItem vGetListItem(int a_RowIndex) {
            CVListItem result = null;

            for (final CVListItem vListItem : this.v_ListView) {
                if (vListItem.v_RowIndex == a_RowIndex) {
                    result = vListItem;
                    break;
                }
            }

            return result;
        }
    }
}
