package cn.velravia.app.frame.delegate;

import android.view.View;

// 只处理显示事件
public interface IRListItemRenderDelegate {
    // 选择
    void vOnItem_Select2(int Index,View v, boolean bSel);
    // 数据关联
    void vOnItem_Data(int Index,View v, Object vData);
    // 渲染事件
    void vOnItem_Render2(int Index,View vItem, int nFlag);
}
