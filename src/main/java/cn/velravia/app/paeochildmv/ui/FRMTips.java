/*
 * Floating tip bubble that fades in, stays for each tip's delay, and then fades out or moves to
 * the next tip in a chain. One ObjectAnimator handles both fades, and m_IsHide tells its end
 * listener whether to make the panel invisible or start m_Timer for the display time. Tips are
 * loaded from CMMainData by catalog name or id. Each tip's m_NextID is kept in m_NextTipID, and
 * when m_Timer fires, OnTimer_Show shows that tip or, for 0 or below, hides the panel.
 */
package cn.velravia.app.paeochildmv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.delegate.IRParent;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMTipInfo;

public class FRMTips extends CVPanel
{
    /**
     * Used as the duration of both the fade-in and the fade-out, in milliseconds.
     */
    private final int ANI_DELAY = 3000;                    // 动画时长3秒
    private CVLabel m_LabelTip;
    private CVImage m_ImageBack;
    private ObjectAnimator m_AniAlpha;
    private boolean m_IsHide = false;                           // 正在隐藏
    private int m_NextTipID = 0;                           // 下一句提示id
    private String m_FirstCatalog = "";                      // 第一句提示的目录
    private CRMainTimer m_Timer;

    // 构造函数
    public FRMTips(ViewGroup _parent)
    {
        super(_parent.getContext());

        vCreate("FRMTips", "{\"t\":\"panel\",\"x\":0,\"y\":0,\"w\":380,\"h\":100}", _parent);

        // 创建背景
        m_ImageBack = vCreateImage("image_tips_left", 0, 0, 380, 100, this);
        m_ImageBack.vSetImage("image_tips_right", CDInc.IMAGE_ID);

        // 创建文字
        m_LabelTip = vCreateLabel("", 0, 10, 380, 40, 32, 0xFFFFFFFF, this);

        // 渐隐动画效果
        m_AniAlpha = ObjectAnimator.ofFloat(this, "Alpha", 1.0F, 0.0F);
        m_AniAlpha.setRepeatCount(0);
        m_AniAlpha.setDuration(ANI_DELAY);
        m_AniAlpha.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator _animation)
            {
                super.onAnimationEnd(_animation);
                // On Android, cancel() also ends up here, so m_IsHide must hold the intended
                // direction before any cancel.
                if (m_IsHide)
                    FRMTips.this.vSetVisible(false);
                else
                    m_Timer.vStart();
            }
        });
        ((IRParent) _parent).vAddChild(this.vGetName(), this);

        // Starts hidden and flagged as hiding, so the first ShowTips fades in from 0.
        m_IsHide = true;
        this.vSetVisible(false);

        // 定时器
        m_Timer = new CRMainTimer(0, 0, new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                OnTimer_Show();
            }
        }, null);
    }

    // 定时器事件
    private void OnTimer_Show()
    {
        // End of the chain: clearing m_FirstCatalog lets the same catalog be shown again later.
        if (m_NextTipID <= 0)
        {
            m_FirstCatalog = "";
            HideTips();
        }
        else
            ShowTips(m_NextTipID);
    }

    // 显示提示
    public void ShowTips(String _tips, float _x, float _y, int _delay)
    {
        // Points in the right half use the right-hand bubble placed 308 to the left of the point,
        // and other points use the left-hand bubble 72 to the left; for example, x=200 puts the
        // left edge at 128. Subtracting 95 lifts the 100-high panel above the point.
        if (_x > CRAppInfo.GRectLogic.width() / 2.0F)
        {
            m_ImageBack.vSetImage("image_tips_right", CDInc.IMAGE_ID);
            this.vSetPos(_x - 308, _y - 95);
        }
        else
        {
            m_ImageBack.vSetImage("image_tips_left", CDInc.IMAGE_ID);
            this.vSetPos(_x - 72, _y - 95);
        }
        m_LabelTip.vSetText(_tips);
        m_Timer.vSetTime(_delay, 0);
        m_Timer.vReset();

        // If the panel is already fully shown, only the text and delay change and the timer
        // restarts without a new fade.
        if (!m_AniAlpha.isRunning() && vGetVisible())
        {
            m_Timer.vStart();
            return;
        }
        else
        {
            if (m_AniAlpha.isRunning())
                m_AniAlpha.cancel();
        }

        // A visible panel fades in from its current alpha; a cancelled fade-out has already hidden
        // the panel through the end listener, so that case starts from 0.
        float _from;
        if (vGetVisible())
            _from = getAlpha();
        else
            _from = 0.0f;

        this.vSetVisible(true);
        m_IsHide = false;
        m_AniAlpha.setFloatValues(_from, 1.0F);
        m_AniAlpha.start();
    }

    // 显示提示
    public void ShowTips(CMTipInfo _tip)
    {
        // When m_Repeat is 0 and CMMainData.gShowTips equals 255, the tip is skipped and the
        // current one is hidden.
        if (_tip.m_Repeat == 0 && CMMainData.gShowTips == 255)
        {
            HideTips();
            return;
        }
        _tip.m_OpUpdate = 1;
        CMMainData.GHandle().CheckShowTips(getContext(), _tip.m_FrameID);
        // m_TipTime is multiplied by 1000 for the timer delay, so 3 becomes 3000.
        ShowTips(_tip.m_TipText, _tip.m_PosX, _tip.m_PosY, _tip.m_TipTime * 1000);
    }

    // 显示提示
    public void ShowTips(int _catalog)
    {
        if (_catalog <= 0)
        {
            HideTips();
            return;
        }
        // Unknown ids are ignored, and the current tip stays as it is.
        CMTipInfo _info = CMMainData.GHandle().GetTipInfo(_catalog);
        if (_info == null)
            return;

        m_NextTipID = _info.m_NextID;
        ShowTips(_info);
    }

    // 显示提示
    public void ShowTips(String _catalog)
    {
        if (_catalog == null)
        {
            m_FirstCatalog = "";
            HideTips();
            return;
        }
        // A repeated request for the catalog whose chain is running is ignored; only a null
        // catalog or the end of a chain clears this, not HideTips alone.
        if (m_FirstCatalog.equals(_catalog))
            return;
        m_FirstCatalog = _catalog;

        CMTipInfo _info = CMMainData.GHandle().GetTipInfo(_catalog);
        if (_info == null)
            return;

        m_NextTipID = _info.m_NextID;
        ShowTips(_info);
    }

    // 隐藏提示
    public void HideTips()
    {
        // Clearing the next id ends any chain; m_IsHide is set before the cancel so the end
        // listener takes the hide branch.
        m_NextTipID = 0;
        m_Timer.vStop();

        m_IsHide = true;
        try
        {
            if (m_AniAlpha.isRunning())
                m_AniAlpha.cancel();

            m_AniAlpha.setFloatValues(getAlpha(), 0.0f);
            m_AniAlpha.start();
        } catch (Exception exp)
        {
            exp.printStackTrace();
            // If the fade cannot run, the panel is closed at once.
            vClosePanel();
        }
    }

    // 关闭所有提示
    public void CloseTips()
    {
        m_Timer.vStop();

        if (m_AniAlpha.isRunning())
            m_AniAlpha.cancel();
        vClosePanel();
    }
}
