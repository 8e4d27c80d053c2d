package cn.velravia.app.frame.delegate;

import android.view.View;
import android.view.ViewGroup;

// list view一行渲染
public interface IRListItemDelegate extends IRListItemRenderDelegate {
    // 编辑完毕
    void vOnEdit_Complete(int Index);
    // 交换
    void vOnItem_Exchange(int nPos1,Object pObject1,int nPos2,Object pObject2);
    // 渲染记录界面
    View vOnItem_Render(int nPos, ViewGroup parent);
    // 获得一行高度
    float vGetItemHeight(int Index);
    // 获得一行宽度
    float vGetItemWidth(int Index);
}
