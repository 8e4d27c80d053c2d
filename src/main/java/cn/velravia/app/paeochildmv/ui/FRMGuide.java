/*
 * Shows a centred guide panel whose only control, an OK button, switches FRMMain back to its index
 * frame with the right-hand animation. The frame keeps no state apart from the border panel it
 * centres.
 */
package cn.velravia.app.paeochildmv.ui;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.inc.IDFrameEventHandler;

/**
 * The class has only a ViewGroup constructor, not the Context-based ones that Android view
 * inflation uses, so lint's ViewConstructor warning is suppressed.
 */
@SuppressLint("ViewConstructor")
public class FRMGuide extends CVFrame {
    private CVPanel  m_VPanelBorder;

    public FRMGuide(ViewGroup viewParent) {
        super(viewParent, "ui/ui_frm_guide.txt");

        this.m_VPanelBorder = (CVPanel)v_Container.vFindChild("PN_BORDER");
        // Centres the border panel with no offset, the same way FRMEdit does.
        this.m_VPanelBorder.v_Info.vAlignView(this.m_VPanelBorder, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0, 0);

        CVButton buttonOK = (CVButton)v_Container.vFindChild("BT_OK");
        buttonOK.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                // The frame's only action is sending OK on to FRMMain. The frame matches FRMEdit's
                // back button, the animation differs (FRAME_ANI_RIGHT versus FRAME_ANI_LEFT).
                FRMMain.GHandle().ShowFrame(FRMMain.FRAME_INDEX, FRMMain.FRAME_ANI_RIGHT);
            }
        });
    }
}
