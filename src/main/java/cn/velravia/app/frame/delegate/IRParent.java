/*
 * Contract for a container that exposes its parent view and a name-keyed child map, with add,
 * find, clear and remove operations.
 */
package cn.velravia.app.frame.delegate;

import android.view.View;

// elment parent
public interface IRParent {
    View vGetParent();
    CRMapList vGetChilds();
    // 添加自定义渲染记录
    boolean vAddChild(String psName,View aContent);
    // 查找序列
    View vFindChild(String psName);
    // 清空记录
    void vClearChild();
    // 移除记录
    void  vRemoveChild(String Name);
    // 移除记录
    void  vRemoveChild(View Item);
}
