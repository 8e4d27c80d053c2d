/*
 * Drives the image-editing toolbar of the photo screen: it wires the toolbar's buttons, check
 * boxes and sliders, forwards each edit to the CTImageOpenCV helper, and then redraws the edited
 * bitmap in the IMG_EDIT view. ShowEditPanel is the single switch for the edit mode, and every
 * action calls it first so that at most one sub-panel is open. Slider moves only update a label,
 * and the edit is applied when the drag ends. Saving runs as a chain: a short timer, then writing
 * the PNG, then a media scan, then a post back to the handler's thread, and only then does the
 * waiting overlay close. Deletion goes through a confirm dialog that carries the photo index as
 * its tag.
 */
package cn.velravia.app.paeochildmv.ui;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVImageEdit;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.CVSeekBarEx;
import cn.velravia.app.frame.delegate.IRSeekBarDelegate;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;

import java.io.File;
import java.util.Locale;

public class CTImagesEdit {
    private FRMImages m_FRMImages;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object;
     * the save chain uses it to return from the media-scan callback.
     */
    private Handler m_Handler;
    public CTImageOpenCV m_TOpenCV;
    private CVImageEdit m_VImageEdit;
    private CVPanel m_VPanelEditBack;
    private CVPanel m_VPanelEdit11;
    private CVPanel m_VPanelEdit12;
    private CVPanel m_VPanelEdit60;
    private CVLabel m_VLabelEdit11;
    private CVLabel m_VLabelEdit12;
    private CVCheck m_VCheckEdit11;
    private CVCheck m_VCheckEdit12;
    private CVCheck m_VCheckEdit60;
    private CVSeekBarEx m_VSeekEdit11;
    private CVSeekBarEx m_VSeekEdit12;

    CTImagesEdit(FRMImages vFRMImages) {
        m_FRMImages = vFRMImages;
        m_TOpenCV = new CTImageOpenCV();
        m_Handler = new Handler();
    }

    /**
     * The helper's CreateUI runs before any view lookup. The image view starts with no edit mode,
     * so touches do not select a point until panel 60 is opened.
     */
    public void CreateUI() {
        m_TOpenCV.CreateUI();
        m_VImageEdit = (CVImageEdit) m_FRMImages.v_Container.vFindChild("IMG_EDIT");
        m_VImageEdit.vSetEditType(CVImageEdit.TIMAGE_EDIT_NONE);
        CreateUI_Edit_Tool();
    }

    public void PostCreateUI() {
        m_TOpenCV.PostCreateUI();
    }

    public void DestoryUI() {
        m_TOpenCV.DestoryUI();
    }

    /**
     * All the panel and label fields are looked up here, and ShowEditPanel dereferences them
     * without checks, so it must not run before this method has finished.
     */
    private void CreateUI_Edit_Tool() {
        CVButton btEdit01 = (CVButton) m_FRMImages.v_Container.vFindChild("CHK_EDIT01");
        btEdit01.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit01(strAction, vChild, vData);
            }
        });
        CVButton btEdit02 = (CVButton) m_FRMImages.v_Container.vFindChild("CHK_EDIT02");
        btEdit02.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit02(strAction, vChild, vData);
            }
        });
        m_VCheckEdit11 = (CVCheck) m_FRMImages.v_Container.vFindChild("CHK_EDIT11");
        // Auto-check is off, so a click does not toggle the box itself; ShowEditPanel sets the
        // state of boxes 11, 12 and 60 together, so that at most one of them is checked.
        m_VCheckEdit11.vSetAutoCheck(false);
        m_VCheckEdit11.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit11(strAction, vChild, vData);
            }
        });
        m_VCheckEdit12 = (CVCheck) m_FRMImages.v_Container.vFindChild("CHK_EDIT12");
        m_VCheckEdit12.vSetAutoCheck(false);
        m_VCheckEdit12.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit12(strAction, vChild, vData);
            }
        });
        m_VCheckEdit60 = (CVCheck) m_FRMImages.v_Container.vFindChild("CHK_EDIT60");
        m_VCheckEdit60.vSetAutoCheck(false);
        m_VCheckEdit60.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit60(strAction, vChild, vData);
            }
        });
        CVButton btDel = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_DEL");
        btDel.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Button_EditDel(strAction, vChild, vData);
            }
        });
        CVButton btUnDo = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_UNDO");
        btUnDo.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Button_EditUndo(strAction, vChild, vData);
            }
        });
        CVButton btSave = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_SAVE");
        btSave.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Button_EditSave(strAction, vChild, vData);
            }
        });
        m_VPanelEditBack = (CVPanel) m_FRMImages.v_Container.vFindChild("PN_EDIT");
        m_VPanelEdit11 = (CVPanel) m_FRMImages.v_Container.vFindChild("PN_EDIT_11");
        m_VPanelEdit12 = (CVPanel) m_FRMImages.v_Container.vFindChild("PN_EDIT_12");
        m_VPanelEdit60 = (CVPanel) m_FRMImages.v_Container.vFindChild("PN_EDIT_60");
        m_VLabelEdit11 = (CVLabel) m_FRMImages.v_Container.vFindChild("LB_EDIT_11");
        m_VLabelEdit12 = (CVLabel) m_FRMImages.v_Container.vFindChild("LB_EDIT_12");
        // The edit panel starts hidden and becomes visible only when ShowEditPanel gets a positive
        // type.
        m_VPanelEditBack.vSetVisible(false);
        CreateUI_Edit_Track();
        CreateUI_Edit_60();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void CreateUI_Edit_60() {
        CVButton btColor1 = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_60_COLOR1");
        btColor1.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit60_Color1(strAction, vChild, vData);
            }
        });
        CVButton btColor2 = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_60_COLOR2");
        btColor2.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit60_Color2(strAction, vChild, vData);
            }
        });
        CVButton btColor3 = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_60_COLOR3");
        btColor3.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit60_Color3(strAction, vChild, vData);
            }
        });
        CVButton btColor4 = (CVButton) m_FRMImages.v_Container.vFindChild("BT_EDIT_60_COLOR4");
        btColor4.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                OnClick_Check_Edit60_Color4(strAction, vChild, vData);
            }
        });
    }

    private void CreateUI_Edit_Track() {
        m_VSeekEdit11 = (CVSeekBarEx) m_FRMImages.v_Container.vFindChild("SKB_EDIT_11");
        // The slider covers -100 to 100 with 0 as neutral, and the signed value goes straight to
        // EditColorStrength when the drag ends.
        m_VSeekEdit11.vSetRange(-100, 100);
        m_VSeekEdit11.vSetValue(0);
        m_VSeekEdit11.vSetTrackDelegate(new IRSeekBarDelegate() {
            @Override
            public void vTrack_Begin(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
            }
            @Override
            public void vTrack_Change(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
                // While dragging, only the label changes; the image is not edited until
                // vTrack_End.
                ShowEditTrackValue(11, fTrackValue);
            }
            @Override
            public void vTrack_End(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
                OnTrack_End_Edit11(vSender, strTrackID, fTrackValue, fTrackMin, fTrackMax);
            }
        }, true);
        m_VSeekEdit12 = (CVSeekBarEx) m_FRMImages.v_Container.vFindChild("SKB_EDIT_12");
        m_VSeekEdit12.vSetRange(-100, 100);
        m_VSeekEdit12.vSetValue(0);
        m_VSeekEdit12.vSetTrackDelegate(new IRSeekBarDelegate() {
            @Override
            public void vTrack_Begin(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
            }
            @Override
            public void vTrack_Change(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
                ShowEditTrackValue(12, fTrackValue);
            }
            @Override
            public void vTrack_End(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
                OnTrack_End_Edit12(vSender, strTrackID, fTrackValue, fTrackMin, fTrackMax);
            }
        }, true);
    }

    /**
     * With bTemp true it shows the helper's temporary image, which the slider edits use; with
     * false it shows the main edited image. Both paths read the result from m_BitmapView and
     * re-centre the view.
     */
    public void ShowImageView(boolean bTemp) {
        if (!bTemp) {
            m_TOpenCV.GetImageView();
        } else {
            m_TOpenCV.GetTempImageView();
        }
        m_VImageEdit.vSetImage(m_TOpenCV.m_BitmapView, false);
        m_VImageEdit.vShowCenter();
    }

    /**
     * Only indexes 11 and 12 have a label, and any other index is ignored. The float is cast to
     * int, which truncates toward zero, so -37.8 shows as "-37".
     */
    private void ShowEditTrackValue(int iIndex, float fTrackValue) {
        CVLabel label = null;
        if (iIndex == 11) {
            label = m_VLabelEdit11;
        } else if (iIndex == 12) {
            label = m_VLabelEdit12;
        }
        if (label == null) {
            return;
        }
        label.vSetText(String.valueOf((int) fTrackValue));
    }
    
    /**
     * Takes 11, 12 or 60 to open that sub-panel, or a value of 0 or less, such as the -1 the other
     * actions pass, to close them all. SetEditBuffer runs on every call, including a close.
     */
    public void ShowEditPanel(int iType) {
        m_TOpenCV.SetEditBuffer();
        m_VCheckEdit11.vSetCheck(iType == 11);
        m_VCheckEdit12.vSetCheck(iType == 12);
        m_VCheckEdit60.vSetCheck(iType == 60);
        m_VPanelEdit11.vSetVisible(iType == 11);
        m_VPanelEdit12.vSetVisible(iType == 12);
        m_VPanelEdit60.vSetVisible(iType == 60);
        // A positive type also hides any tip that is showing, so a tip does not cover the open
        // panel.
        m_VPanelEditBack.vSetVisible(iType > 0);
        if (iType > 0) {
            if (m_FRMImages.m_FrameTips != null) {
                m_FRMImages.m_FrameTips.HideTips();
            }
        }
        // Both value labels go back to "0" on every mode change; the sliders themselves are reset
        // by the click handlers for 11 and 12.
        m_VLabelEdit11.vSetText("0");
        m_VLabelEdit12.vSetText("0");
        // Only mode 60 lets the user pick a position on the image, and EditColorAlpha later reads
        // that position through vGetEditRect.
        if (iType == 60) {
            m_VImageEdit.vSetEditType(CVImageEdit.TIMAGE_EDIT_POS);
        } else {
            m_VImageEdit.vSetEditType(CVImageEdit.TIMAGE_EDIT_NONE);
        }
    }

    private void OnClick_Check_Edit01(String strAction, Object vChild, Object vData) {
        ShowEditPanel(-1);
        // The result decides the feedback: a negative value shows INFO1 and leaves the view
        // unchanged; 0 to 3 shows INFO5 but still redraws; 4 or more just redraws.
        int iRet = m_TOpenCV.EditSplitTransform();
        if (iRet < 0)
        {
            m_FRMImages.m_FrameTips.ShowTips("FRAME_IMAGES_INFO1");
            return;
        }
        if (iRet < 4)
        {
            m_FRMImages.m_FrameTips.ShowTips("FRAME_IMAGES_INFO5");
        }
        ShowImageView(false);
    }

    private void OnClick_Check_Edit02(String strAction, Object vChild, Object vData) {
        ShowEditPanel(-1);
        m_TOpenCV.EditRotate90();
        ShowImageView(false);
    }

    private void OnClick_Check_Edit11(String strAction, Object vChild, Object vData) {
        // The slider is set back to 0 before the panel opens, so each session starts from neutral,
        // just like the label that ShowEditPanel resets.
        m_VSeekEdit11.vSetValue(0);
        ShowEditPanel(11);
    }

    private void OnClick_Check_Edit12(String strAction, Object vChild, Object vData) {
        m_VSeekEdit12.vSetValue(0);
        ShowEditPanel(12);
    }

    private void OnClick_Check_Edit60(String strAction, Object vChild, Object vData) {
        ShowEditPanel(60);
    }

    private void EditColorAlpha(int iType)
    {
        // Only the left/top corner of the edit rectangle is used, as a point.
        RectF rt = m_VImageEdit.vGetEditRect();
        // convert the selected point from view to image coordinates
        double dLeft = rt.left;
        double dTop = rt.top;
        // Dividing by m_ViewScale maps view pixels to image pixels; for example, left 300 at a
        // scale of 0.5 gives image x 600. The cast to int truncates any fraction.
        m_TOpenCV.EditColorAlpha(iType, (int)(dLeft / m_TOpenCV.m_ViewScale), (int)(dTop / m_TOpenCV.m_ViewScale));
        ShowImageView(false);
    }

    private void OnClick_Check_Edit60_Color1(String strAction, Object vChild, Object vData)
    {
        EditColorAlpha(1);
    }

    private void OnClick_Check_Edit60_Color2(String strAction, Object vChild, Object vData)
    {
        EditColorAlpha(2);
    }

    private void OnClick_Check_Edit60_Color3(String strAction, Object vChild, Object vData)
    {
        EditColorAlpha(3);
    }

    /**
     * The fourth colour button passes type 0, not 4; buttons 1 to 3 pass 1 to 3.
     */
    private void OnClick_Check_Edit60_Color4(String strAction, Object vChild, Object vData)
    {
        EditColorAlpha(0);
    }

    private void OnTrack_End_Edit11(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
        // The slider value goes in the first argument and the second stays 0; the slider 12
        // handler does the reverse.
        m_TOpenCV.EditColorStrength((int)fTrackValue, 0);
        // The result is shown from the temporary image (bTemp true), not the main one.
        ShowImageView(true);
    }

    private void OnTrack_End_Edit12(Object vSender, String strTrackID, float fTrackValue, float fTrackMin, float fTrackMax) {
        m_TOpenCV.EditColorStrength(0, (int)fTrackValue);
        ShowImageView(true);
    }

    private void OnDialog_EditDel(String strAction, Object vChild, Object vData)
    {
        FRMDialog dlgConfirm = (FRMDialog)vChild;
        // DIALOG_ID_INDEX has the same value as DIALOG_ID_OK, so the photo is removed only when
        // the confirm button is pressed; a cancel sets v_DialogID to 0 and does nothing here.
        if (dlgConfirm.v_DialogID == FRMDialog.DIALOG_ID_INDEX) {
            // The tag is the Integer boxed from iIndex when the dialog was built, and it is
            // unboxed here.
            int iIndex = (int)dlgConfirm.v_Tag;
            m_FRMImages.RemovePhoto(iIndex);
        }
    }

    private void OnClick_Button_EditDel(String strAction, Object vChild, Object vData) {
        ShowEditPanel(-1);
        int iIndex = m_FRMImages.m_VListPhoto.vGetSelectIndex();
        // The bounds check skips the dialog when nothing is selected (a negative index) or the
        // index is past the URL list.
        if (iIndex >= 0 && iIndex < m_FRMImages.m_ListImageURL.size()) {
            String strPath = m_FRMImages.m_ListImageURL.get(iIndex).m_Path;
            // Only the part after the last '/' is shown in the prompt; a path with no '/' is shown
            // whole.
            int iBegin = strPath.lastIndexOf('/');
            if (iBegin >= 0) {
                strPath = strPath.substring(iBegin+1);
            }
            String strMessage = String.format(Locale.CHINA,"\t\t确信要删除项目\r\n%s\r\n一旦操作将失去所有数据并且无法恢复？", strPath);
            new FRMDialog(m_FRMImages.v_Container, true, "提示", strMessage, new IDFrameEventHandler() {
                @Override
                public void onCallback(String strAction, Object vChild, Object vData) {
                    OnDialog_EditDel(strAction, vChild, vData);
                }
            }, iIndex);
        }
    }

    private void OnClick_Button_EditUndo(String strAction, Object vChild, Object vData) {
        ShowEditPanel(-1);
        m_FRMImages.LoadPhoto(null);
    }

    /**
     * Each early return below closes the waiting overlay, because that overlay was opened by
     * OnClick_Button_EditSave and nothing else would close it on these paths.
     */
    private void DoEditSaveImage_Begin() {
        String strPath = m_FRMImages.m_Path;
        // With no photo loaded there is no path, and nothing is saved.
        int iBegin = strPath == null ? -1 : strPath.lastIndexOf('/');
        if (iBegin < 0) {
            m_FRMImages.m_FRMWaiting.ShowWaiting(false);
            return;
        }
        int iInfo = strPath.lastIndexOf('.');
        if (iInfo < 0) {
            m_FRMImages.m_FRMWaiting.ShowWaiting(false);
            return;
        }
        // Rejects paths whose last '.' comes before the last '/', such as "/a.b/photo", where
        // there is no extension.
        if (iBegin >= iInfo) {
            m_FRMImages.m_FRMWaiting.ShowWaiting(false);
            return;
        }
        String strDir = "/EOChildMV/动图动画";
        // The file name keeps the base name and adds a suffix; for example, "/x/pic.jpg" gives
        // "pic_cocmv_edit.png".
        String strName = strPath.substring(iBegin+1, iInfo) + "_cocmv_edit.png";
        File file = CMMainData.CheckFile(strDir, strName, true);
        if (file == null) {
            m_FRMImages.m_FRMWaiting.ShowWaiting(false);
            return;
        }
        if (!m_TOpenCV.EditSavePhoto(file)) {
            m_FRMImages.m_FRMWaiting.ShowWaiting(false);
            return;
        }
        // On success the overlay stays open until the scan callback leads to DoEditSaveImage_End.
        MediaScannerConnection.scanFile(m_FRMImages.getContext(), new String[] { file.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                OnMediaScannerConnection_Completed();
            }
        });
    }

    private void OnMediaScannerConnection_Completed() {
        // MediaScannerConnection reports completion on a thread of its own, so the UI refresh is
        // posted to m_Handler before it touches any views.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                DoEditSaveImage_End();
            }
        });
    }

    private void DoEditSaveImage_End()
    {
        // The edited-photo list is reloaded after the scan, then the overlay that was opened for
        // the save is closed.
        m_FRMImages.LoadEditPhotoList();
        m_FRMImages.m_FRMWaiting.ShowWaiting(false);
    }

    private void OnClick_Button_EditSave(String strAction, Object vChild, Object vData) {
        ShowEditPanel(-1);
        m_FRMImages.m_FRMWaiting.ShowWaiting(true);
        // The 100 tick delay, with 100 passed to vCreateTimer, defers the save until after this
        // click handler has returned, after the waiting overlay was asked to show.
        CRMainTimer.vCreateTimer(100, new IDFrameEventHandler() {
            @Override
            public void onCallback(String strAction, Object vChild, Object vData) {
                DoEditSaveImage_Begin();
            }
        }, null);
    }

}
