/*
 * List row panel: a CVPanel that also carries its row position, a check flag, an attached data
 * object and an integer flag for list code to use.
 */
package cn.velravia.app.frame.list;

import android.content.Context;
import android.view.ViewGroup;

import cn.velravia.app.frame.CVPanel;

import org.json.JSONObject;

public class CVListItem extends CVPanel {
    //View在List中的位置
    public int v_RowIndex = -1;
    //选择标记
    public boolean v_Check = false;
    //数据区域
    public Object v_Data = null;
    //表项标记
    public int v_Flag = 0;

    public CVListItem(Context context) {
        super(context);
    }

    public CVListItem(String a_Name, String a_Json, ViewGroup a_Parent) {
        super(a_Name, a_Json, a_Parent);
    }

    public CVListItem(String a_Name, JSONObject a_Json, ViewGroup a_Parent) {
        super(a_Name, a_Json, a_Parent);
    }
}
