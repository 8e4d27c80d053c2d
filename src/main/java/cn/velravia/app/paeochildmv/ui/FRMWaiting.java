/*
 * Full-screen overlay with a centered spinner that a frame shows while it waits, blocking touches
 * to everything beneath it.
 */
package cn.velravia.app.paeochildmv.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.inc.IDFrameEventHandler;

public class FRMWaiting extends CVPanel implements IDFrameEventHandler
{
    private ProgressBar m_PBar;

    // 构造函数
    public FRMWaiting(CVFrame _frameParent)
    {
        super(_frameParent.getContext());

        EORInfo _frameInfo = _frameParent.vGetInfo();
        // Covers the parent frame's whole screen with a translucent black background.
        EORInfo.vSetLayoutView(this, 0, 0, _frameInfo.vGetScreenWidth(), _frameInfo.vGetScreenHeight());
        this.setBackgroundColor(0xCC000000);

        EORInfo _info = new EORInfo();
        // 创建进度条
        m_PBar = new ProgressBar(_frameParent.getContext());
        _info.vSetLayout(m_PBar, 0, 0, 40, 40);
        // The 40x40 spinner is centered relative to the parent frame.
        _info.vAlignView(m_PBar, _frameParent, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0, 0);
        this.addView(m_PBar);

        _frameParent.vAddChild("FRMWaiting", this);
        // Registered as a child of the frame and starts hidden; ShowWaiting switches between
        // VISIBLE and GONE, and GONE also takes it out of layout.
        this.setVisibility(View.GONE);
    }

    // 显示等待
    public void ShowWaiting(boolean _show)
    {
        if (_show)
            this.setVisibility(View.VISIBLE);
        else
            this.setVisibility(View.GONE);
    }

    @Override
    public void onCallback(String _name, Object _sender, Object _param)
    {

    }

    // 拦截触摸事件，等待期间屏蔽下层操作
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consuming every touch keeps the views beneath from getting input while the overlay is
        // shown.
        return true;
    }
}
