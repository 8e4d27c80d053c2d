/*
 * Shows a modal message or confirm dialog built from the "ui/ui_frm_dialog.txt" layout. The full
 * constructor centres the border panel, runs a scale-in animation on it, sets the texts, and shows
 * either the single message button or the confirm and cancel pair. Each button records its result
 * in v_DialogID, calls the caller's handler with the dialog itself as vChild, so the handler can
 * read v_DialogID and v_Tag, and then closes the frame. The caller's handler is dropped on unload.
 */
package cn.velravia.app.paeochildmv.ui;

import android.view.ViewGroup;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.effect.CRAniScale;
import cn.velravia.app.inc.IDFrameEventHandler;

public class FRMDialog extends CVFrame {
    public final static int DIALOG_ID_CANCEL = 0;
    public final static int DIALOG_ID_OK = 1;
    /**
     * DIALOG_ID_INDEX is equal to DIALOG_ID_OK (both 1), so a check against either one matches a
     * press of either OK button.
     */
    public final static int DIALOG_ID_INDEX = 1;
    protected IDFrameEventHandler m_EventDialog;
    protected CVLabel m_VLabelTitle;
    protected CVLabel m_VLabelMessage;
    protected CVButton m_VButtonMessageOk;
    protected CVButton m_VButtonConfirmOk;
    protected CVButton m_VButtonConfirmCancel;
    public int v_DialogID = DIALOG_ID_CANCEL;

    /**
     * This constructor only loads the named frame: it looks up no labels or buttons, so every such
     * field stays null here.
     */
    public FRMDialog(ViewGroup vParent, String strFrameID) {
        super(vParent, strFrameID);
    }

    public FRMDialog(ViewGroup vParent, boolean bConfirmDialog, String strTitle, String strMessage,  IDFrameEventHandler eventHandler, Object vTag) {
        super(vParent, "ui/ui_frm_dialog.txt");
        CVPanel pnBorder = (CVPanel)v_Container.vFindChild("PN_BORDER");
        pnBorder.v_Info.vAlignView(pnBorder, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0, 0);
        CRAniScale aniScale = new CRAniScale(null, 300);
        // The border grows from a near-zero scale to full size over the duration of 300 given to
        // CRAniScale.
        aniScale.vAddTarget(pnBorder, 0.0001F, 1);
        aniScale.vStart(null, null);
        m_EventDialog = eventHandler;
        // The tag is stored on the frame so the handler can read it back from the dialog it
        // receives; CTImagesEdit stores the photo index here.
        v_Tag = vTag;
        m_VLabelTitle = (CVLabel)v_Container.vFindChild("LB_TITLE");
        // The message label is looked up only when the title label exists, so a layout with no
        // title leaves both text fields null.
        if (m_VLabelTitle != null) {
            m_VLabelTitle.vSetText(strTitle);
            m_VLabelMessage = (CVLabel)v_Container.vFindChild("LB_MESSAGE");
            m_VLabelMessage.vSetText(strMessage);
        }
        m_VButtonMessageOk = (CVButton)v_Container.vFindChild("BT_MESSAGE_OK");
        if (m_VButtonMessageOk != null) {
            m_VButtonMessageOk.vSetVisible(!bConfirmDialog);
            m_VButtonMessageOk.vSetClickListener(new IDFrameEventHandler() {
                @Override
                public void onCallback(String strAction, Object vChild, Object vData) {
                    // v_DialogID is set before the handler runs, so the handler sees the pressed
                    // button. If the handler is null the dialog still closes.
                    v_DialogID = DIALOG_ID_OK;
                    if (m_EventDialog != null) {
                        m_EventDialog.onCallback(strAction, FRMDialog.this, vData);
                    }
                    vCloseFrame();
                }
            });
        }
        m_VButtonConfirmOk = (CVButton)v_Container.vFindChild("BT_CONFIRM_OK");
        if (m_VButtonConfirmOk != null) {
            m_VButtonConfirmOk.vSetVisible(bConfirmDialog);
            m_VButtonConfirmOk.vSetClickListener(new IDFrameEventHandler() {
                @Override
                public void onCallback(String strAction, Object vChild, Object vData) {
                    v_DialogID = DIALOG_ID_OK;
                    if (m_EventDialog != null) {
                        m_EventDialog.onCallback(strAction, FRMDialog.this, vData);
                    }
                    vCloseFrame();
                }
            });
        }
        m_VButtonConfirmCancel = (CVButton)v_Container.vFindChild("BT_CONFIRM_CANCEL");
        if (m_VButtonConfirmCancel != null) {
            m_VButtonConfirmCancel.vSetVisible(bConfirmDialog);
            m_VButtonConfirmCancel.vSetClickListener(new IDFrameEventHandler() {
                @Override
                public void onCallback(String strAction, Object vChild, Object vData) {
                    v_DialogID = DIALOG_ID_CANCEL;
                    if (m_EventDialog != null) {
                        m_EventDialog.onCallback(strAction, FRMDialog.this, vData);
                    }
                    vCloseFrame();
                }
            });
        }
    }

    @Override
    public void vOnLoad() {
        super.vOnLoad();
    }

    @Override
    public void vOnUnLoad() {
        // Clearing the handler means nothing is called back after unload, and the view references
        // are dropped together with it.
        m_EventDialog = null;
        m_VButtonConfirmOk = null;
        m_VButtonConfirmCancel = null;
        m_VButtonMessageOk = null;
        m_VLabelTitle = null;
        m_VLabelMessage = null;
        super.vOnUnLoad();
    }

    /**
     * Swaps the dialog to confirm mode and replaces the handler. The buttons and labels must have
     * been found, as in the full constructor, because they are used here without null checks.
     */
    public void vShowConfirm(String strTitle, String strMessage, IDFrameEventHandler eventHandler) {
        m_VButtonMessageOk.vSetVisible(false);
        m_VButtonConfirmOk.vSetVisible(true);
        m_VButtonConfirmCancel.vSetVisible(true);
        m_VLabelTitle.vSetText(strTitle);
        m_VLabelMessage.vSetText(strMessage);
        m_EventDialog = eventHandler;
    }

    public void vShowMessage(String strTitle, String strMessage, IDFrameEventHandler eventHandler) {
        m_VButtonMessageOk.vSetVisible(true);
        m_VButtonConfirmOk.vSetVisible(false);
        m_VButtonConfirmCancel.vSetVisible(false);
        m_VLabelTitle.vSetText(strTitle);
        m_VLabelMessage.vSetText(strMessage);
        m_EventDialog = eventHandler;
    }
}
