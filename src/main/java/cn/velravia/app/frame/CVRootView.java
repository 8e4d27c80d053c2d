/*
 * Inflates the given layout into this FrameLayout and, after a size change, hands the new width
 * and height to CRAppInfo.vOnAppStart.
 */
package cn.velravia.app.frame;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * 系统根视图: 加载启动布局, 布局完成后以自身大小通知 CRAppInfo.vOnAppStart
 */
public class CVRootView extends FrameLayout
{
	public CVRootView(Activity sActivity, int nLayoutId)
	{
		super(sActivity);
		LayoutInflater.from(sActivity).inflate(nLayoutId, this);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// 不在布局过程中创建界面
		post(new Runnable() {
			@Override
			public void run() {
				CRAppInfo.vOnAppStart(w, h);
			}
		});
	}
}
