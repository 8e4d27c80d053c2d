/*
 * Callbacks a list view uses to size, create, fill and highlight its item views, and to report
 * when two items swap places or an edit finishes.
 */
package cn.velravia.app.frame.delegate;

import android.view.View;
import android.view.ViewGroup;

public interface IRItemRenderDelegate
{
	float vGetItemHeight( int nViewWidth);
	float vGetItemWidth( int nViewHeight);
	View vOnItem_Render( int ItemType, ViewGroup Parent);
	void vOnItem_Data( int Position, View ItemView, Object Data);
	void vOnItem_Select2( int Position, View ItemView, boolean bSel);
	void vOnItem_Exchange( int FromId, Object FromTag, int ToId, Object ToTag);
	void vOnEdit_Complete( int EditType);
}
