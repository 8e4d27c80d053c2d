/*
 * Builds the picture-editing screen for the project held in CMMainData's m_PrjCurrent: the
 * constructor loads that project's pictures from the database, recomputes its duration, wires the
 * back, help and view-toggle controls, and creates four sub-UIs that all receive this frame. Each
 * time the frame is shown, it defers the sub-UIs' PostCreateUI through CRMainTimer and then fills
 * the picture list for layer 0. m_LayerID, m_PicIndex and m_PrjInfo are shared state that the
 * sub-UIs and the selection methods read. Leaving the screen and entering play view both go
 * through DoDBSave, which writes to the database only when m_DBSaveFlag is set and then runs the
 * callback kept in m_EventClose.
 */
package cn.velravia.app.paeochildmv.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRParent;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class FRMEdit extends CVFrame {
    public static final  int     LAYER_EDIT         = 1;
    public static final  int     LAYER_PLAY         = 2;
    public static final  String  IMAGE_PIC_SEL      = "frmedit_image_pic_item_sel_border9";
    private CVPanel              m_VPanelBorder;
    private CVLabel              m_VLabelFrame;
    public FRMTips               m_FrameTips;
    public int                   m_LayerID          = 0;
    public int                   m_PicIndex;
    private CMPrjInfo            m_PrjInfo;

    public CTEditPicList         m_TEditPicList;
    public CTEditParam           m_TEditParam;
    public CTEditViewEdit        m_TEditViewEdit;
    public CTEditViewPlay        m_TEditViewPlay;

    private IDFrameEventHandler m_EventClose;

    public FRMEdit(Context context) { super(context); }

    public FRMEdit(ViewGroup viewParent) {
        super(viewParent, "ui/ui_frm_edit.txt");

        // The project must already be stored as current in CMMainData before this frame is built,
        // because every later method reads it through m_PrjInfo.
        this.m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
        CMMainData.GHandle().DBLoadPicList(this.m_PrjInfo);
        this.m_PrjInfo.UpdateDuration();
        // Clearing the flag here means pressing back right away skips the database write unless an
        // edit sets the flag again.
        this.m_PrjInfo.m_DBSaveFlag = false; // 后台更新 duration 时, 不算保存

        this.m_VPanelBorder = (CVPanel)v_Container.vFindChild("PN_BORDER");
        // Centres the border panel in its parent with no offset.
        this.m_VPanelBorder.v_Info.vAlignView(this.m_VPanelBorder, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0, 0);

        this.m_VLabelFrame = (CVLabel)v_Container.vFindChild("LB_FRAME");

        // 返回
        CVButton buttonBack = (CVButton)v_Container.vFindChild("BT_BACK");
        buttonBack.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                OnClick_Button_Back(eventName, sender, data);
            }
        });

        // 帮助
        CVButton buttonHelp = (CVButton)v_Container.vFindChild("BT_HELP");
        buttonHelp.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                FRMMain.GHandle().ShowHelp();
            }
        });

        // 视图切换
        CVCheck checkFrame = (CVCheck)v_Container.vFindChild("CHK_FRAME");
        checkFrame.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                OnClick_Check_Frame(eventName, sender, data);
            }
        });
        // OnClick_Check_Frame flips the check itself with vSwichCheck after picking a branch, so
        // its early return for too few pictures leaves the check unchanged.
        checkFrame.vSetAutoCheck(false);

        // 各子UI
        m_TEditParam = new CTEditParam(this);
        this.m_TEditPicList = new CTEditPicList(this);
        this.m_TEditViewEdit = new CTEditViewEdit(this);
        this.m_TEditViewPlay = new CTEditViewPlay(this);

        // 创建UI
        this.m_TEditPicList.CreateUI();
        this.m_TEditParam.CreateUI();
        this.m_TEditViewEdit.CreateUI();
        this.m_TEditViewPlay.CreateUI();

        // 显示UI
        SetViewLayer(v_Container, FRMEdit.LAYER_EDIT);
    }

    public void vOnLoad() {
    }

    @Override
    public void vOnCreate() {
        // 创建九宫格图
        CRImageAssets.GHandle().vCreateBitmapSlice9(FRMEdit.IMAGE_PIC_SEL, "image_border_red48", 160, 240, 16, 16, 16, 16);
    }

    /**
     * Clears the parameter panel before any picture is selected.
     */
    public void vOnBeShow(Object extFrom) {
        ShowPicInfo(null);

        // A new tips frame is created on every show. vOnBeHide closes it, so hide relies on show
        // having run first.
        this.m_FrameTips = new FRMTips(this.m_VPanelBorder);
        this.m_FrameTips.ShowTips("FRAME_EDIT_PIC_ADD");

        // 延时加载子UI
        CRMainTimer.vCreateTimer(1, new IDFrameEventHandler() {
            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                OnPost_InitShow();
            }
        }, null);
    }

    public void vOnBeHide(Object extTo) {
        this.m_TEditPicList.HideUI();
        this.m_FrameTips.CloseTips();
    }

    public void vOnUnLoad() {
        this.m_TEditPicList.DestoryUI();
        this.m_TEditParam.DestoryUI();
        this.m_TEditViewEdit.DestoryUI();
        this.m_TEditViewPlay.DestoryUI();
    }

    /** 延后加载子UI及图片列表 */
    private void OnPost_InitShow() {
        this.m_TEditPicList.PostCreateUI();
        this.m_TEditParam.PostCreateUI();
        this.m_TEditViewEdit.PostCreateUI();
        this.m_TEditViewPlay.PostCreateUI();

        // 加载图片
        m_LayerID = 0;
        LoadLayerPicList();
    }

    /**
     * Recursively walks the layout tree. A view whose v_Layer is 0 is a plain container, and only
     * its children are visited. A view with a non-zero layer is shown only if its layer equals
     * layerID; with layerID 1, a layer-2 view is hidden. The children of such a view are not
     * visited. Children that are not IRView are skipped.
     */
    private void SetViewLayer(IRParent viewParent, int layerID) {
        for (Map.Entry<String, View> entry : viewParent.vGetChilds().entrySet()) {
            View view = entry.getValue();
            if (view instanceof IRView) {
                IRView viewIR = (IRView)view;
                int layer = viewIR.vGetInfo().v_Layer;
                if (layer == 0) {       // 未设置 layer 的布局对象, 递归处理子View
                    if (view instanceof IRParent) {
                        SetViewLayer((IRParent)view, layerID);
                    }
                } else {
                    viewIR.vSetVisible(layer == layerID);
                }
            }
        }
    }

    /** 载入图片列表 */
    public void LoadLayerPicList() {
        // Sizes the list to the current layer's picture count, then reselects m_PicIndex and
        // refreshes the check info.
        this.m_TEditPicList.m_VListPicInfo.vCreateList(this.m_PrjInfo.m_ListLayer[m_LayerID].m_ListPic.size());
        SelectPicInfo(this.m_PicIndex);
        this.m_TEditViewEdit.ShowCheckInfo();
    }

    /** 选取图片信息, 并显示对应的子界面信息 */
    public void SelectPicInfo(int index) {
        ArrayList<CMPicInfo> listPic = this.m_PrjInfo.m_ListLayer[m_LayerID].m_ListPic;
        CMPicInfo picInfo = null;
        int picCount = listPic.size();
        // Clamps the index into range: with 5 pictures, 7 becomes 4 and -3 becomes 0. An empty
        // layer gives -1 and a null picInfo, and both are still passed on to the list and the
        // panels.
        if (picCount > 0) {
            if (index < 0) {
                index = 0;
            }
            if (index >= picCount) {
                index = picCount - 1;
            }

            picInfo = listPic.get(index);
        } else {
            index = -1;
        }

        this.m_PicIndex = index;
        // 选择
        this.m_TEditPicList.m_VListPicInfo.vScrollToItem(index);
        this.m_TEditPicList.m_VListPicInfo.vSetSelectIndex(index);
        this.m_TEditPicList.ShowPicImage(picInfo);
        ShowPicInfo(picInfo);
    }

    /** 显示图片信息 */
    private void ShowPicInfo(CMPicInfo picInfo) {
        if (picInfo != null) {
            // With a null picInfo the position label keeps its previous text. The format writes a
            // leading space, then the number with grouping, left-justified to width 5, so 12
            // prints as " 12  ".
            this.m_TEditViewEdit.m_VLabelPos.vSetText(String.format(Locale.CHINA, "横: % ,-5d  竖: % ,-5d", picInfo.m_PosX, picInfo.m_PosY));
        }
        this.m_TEditParam.ShowPicInfo(picInfo);
    }

    // -------------------------------------------------------------------------
    // region 事件处理

    /** 保存工程, 完成后回调 */
    private void DoDBSave(IDFrameEventHandler eventCallback) {
        // The callback is stored even when it is null, replacing any earlier one.
        this.m_EventClose = eventCallback;
        if (this.m_PrjInfo.m_DBSaveFlag) {
            this.m_TEditViewEdit.ShowWaiting(true);

            // 延时保存
            CRMainTimer.vCreateTimer(100, new IDFrameEventHandler() {
                @Override
                public void onCallback(String eventName, Object sender, Object data) {
                    OnDo_DBSave();
                }
            }, null);
        } else {
            // When there is nothing to save, the callback runs at once, in the same call.
            if (this.m_EventClose != null) {
                this.m_EventClose.onCallback(null, FRMEdit.this, null);
            }
        }
    }

    /** 真正的保存 */
    private void OnDo_DBSave() {
        CMMainData.GHandle().DBUpdatePrjEditFlag(this.m_PrjInfo);
        // The flag is cleared right after the edit flag is written, so a later DoDBSave skips the
        // write until another change sets the flag.
        this.m_PrjInfo.m_DBSaveFlag = false;

        CMMainData.GHandle().DBUpdatePicOrderIndex(this.m_PrjInfo);
        CMMainData.GHandle().DBUpdatePrjDuration(this.m_PrjInfo);

        this.m_TEditViewEdit.ShowWaiting(false);

        if (this.m_EventClose != null) {
            // Callbacks receive this frame as sender.
            this.m_EventClose.onCallback(null, FRMEdit.this, null);
        }
    }

    private void OnClick_Button_Back(String eventName, Object sender, Object data) {
        // Returns to the index frame only after the save finishes, or at once when nothing needs
        // saving.
        DoDBSave(new IDFrameEventHandler() {
            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                FRMMain.GHandle().ShowFrame(FRMMain.FRAME_INDEX, FRMMain.FRAME_ANI_LEFT);
            }
        });
    }

    private void OnClick_Check_Frame(String eventName, Object sender, Object data) {
        // Play view needs at least MOVIE_PIC_MIN pictures. Below that, only a tip is shown.
        if (this.m_PrjInfo.m_PicCount < CMPrjInfo.MOVIE_PIC_MIN) {
            this.m_FrameTips.ShowTips("FRAME_EDIT_PLAY_INFO1");
            return;
        }

        CVCheck check = (CVCheck)sender;
        // An unchecked box means the edit view is showing, so this branch switches to play. It
        // also turns on view mode and clears multi-select.
        if (!check.vGetCheck()) {
            this.m_VLabelFrame.vSetText("播放视图");
            this.m_TEditViewEdit.m_VCheckViewMode.vSetCheck(true);
            SetViewLayer(v_Container, FRMEdit.LAYER_PLAY);
            this.m_TEditViewEdit.m_VCheckMultSel.vSetCheck(false);
            this.m_TEditViewPlay.ShowFrame(true);
            this.m_TEditViewEdit.ShowFrame(false);
            this.m_FrameTips.ShowTips("FRAME_EDIT_MOVIE_PLAY");
            // Entering play view saves with no callback. Returning to the edit view does not save.
            DoDBSave(null);
        } else {
            this.m_VLabelFrame.vSetText("编辑视图");
            SetViewLayer(v_Container, FRMEdit.LAYER_EDIT);
            this.m_TEditViewPlay.ShowFrame(false);
            this.m_TEditViewEdit.ShowFrame(true);
            this.m_FrameTips.ShowTips("FRAME_EDIT_PIC_ADD");
        }

        check.vSwichCheck();
    }

    // -------------------------------------------------------------------------
    // endregion 事件处理
}
