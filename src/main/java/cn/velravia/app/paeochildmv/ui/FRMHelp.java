/*
 * Runs a help dialog that shows the installed version name, a two-entry catalog list and a help
 * image for the chosen entry. The list's item layout comes from an inline JSON template, and a
 * render delegate fills each row and tags its button with the row index. A tap on a row's button
 * selects that index in the list. When the list reports a selection to vOnItem_Select2, the label
 * colour changes and ShowImageHelp loads the matching image. The back button sets DIALOG_ID_OK,
 * notifies the handler passed in, and closes the dialog.
 */
package cn.velravia.app.paeochildmv.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.delegate.IRListItemRenderDelegate;
import cn.velravia.app.frame.list.CVListItem;
import cn.velravia.app.frame.list.CVPListV;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDJson;
import cn.velravia.app.inc.IDFrameEventHandler;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class FRMHelp extends FRMDialog {
    private int              m_ImageHelpIndex  = 0;
    private CVImage          m_VImageHelp;

    private CVPListV             m_VListCatalog;
    private ArrayList<String>    m_ListCatalog     = new ArrayList<String>();

    public FRMHelp(ViewGroup viewParent, IDFrameEventHandler eventDialog) {
        super(viewParent, "ui/ui_frm_help.txt");

        // The handler is optional; the back button checks it for null before calling it.
        this.m_EventDialog = eventDialog;

        this.m_VImageHelp = (CVImage)v_Container.vFindChild("IMG_HELP");

        // 返回
        CVButton buttonBack = (CVButton)v_Container.vFindChild("BT_BACK");
        buttonBack.vSetClickListener(new IDFrameEventHandler() {

            @Override
            public void onCallback(String eventName, Object sender, Object data) {
                // v_DialogID is set before the callback so the handler can read it from the frame
                // passed as sender. The frame closes even when no handler is set.
                v_DialogID = DIALOG_ID_OK;
                if (FRMHelp.this.m_EventDialog != null) {
                    FRMHelp.this.m_EventDialog.onCallback(eventName, FRMHelp.this, data);
                }
                vCloseFrame();
            }
        });

        VCreateUI_Version();
        VCreateUI_ListCatalog();
    }

    private void VCreateUI_Version() {
        // Starting from an empty string, a failed package lookup leaves the label showing just
        // "v".
        String versionName = "";
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        try {
            versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        CVLabel labelVersion = (CVLabel)v_Container.vFindChild("LB_VERSION");
        labelVersion.vSetText("v" + versionName);
    }

    /** 创建列表 */
    private void VCreateUI_ListCatalog() {
        // The order of these entries fixes the row index, and the index picks the help image: row
        // 0 shows h1 and row 1 shows h2.
        m_ListCatalog.add("1、联系我们");
        m_ListCatalog.add("2、关于《动图动画》");

        // Each row is 570 by 120. The label sits at 40,40, and the BT_CATALOG button spans the
        // row's full area, so the click handler works through the button, not the label.
        final JSONObject jsonItemRender = CDJson.JsonFromString("{" +
                "    \"t\":\"item\"," +
                "    \"x\":0,\"y\":0,\"w\":570,\"h\":120," +
                "    \"childs\": [" +
                "        {" +
                "            \"t\":\"label\", \"name\":\"LB_CATALOG\"," +
                "            \"x\":40, \"y\":40, \"w\":500, \"h\":40," +
                "            \"text_size\":32, \"text_color\":\"FF000000\"" +
                "        }," +
                "        {" +
                "            \"t\":\"button\"," +
                "            \"name\":\"BT_CATALOG\"," +
                "            \"x\":0, \"y\":0, \"w\":570,\"h\":120" +
                "        }" +
                "    ]" +
                "}");

        this.m_VListCatalog = (CVPListV)v_Container.vFindChild("LS_CATALOG");
        this.m_VListCatalog.vSetItemJson(jsonItemRender);
        this.m_VListCatalog.vSetListItemRenderDelegate(new IRListItemRenderDelegate() {
            @Override
            public void vOnItem_Render2(int itemIndex, View viewItem, int viewType) {
                CVListItem item = (CVListItem) viewItem;
                String catalog = m_ListCatalog.get(itemIndex);

                CVButton buttonCatalog = (CVButton)item.vFindChild("BT_CATALOG");
                // The row index is stored in the tag so OnClick_Button_Catalog can tell which row
                // was tapped.
                buttonCatalog.v_Tag = itemIndex;
                buttonCatalog.vSetClickListener(new IDFrameEventHandler() {
                    @Override
                    public void onCallback(String eventName, Object sender, Object data) {
                        OnClick_Button_Catalog(eventName, sender, data);
                    }
                });

                CVLabel labelCatalog = (CVLabel)item.vFindChild("LB_CATALOG");
                labelCatalog.vSetText(catalog);
            }

            @Override
            public void vOnItem_Select2(int itemIndex, View viewItem, boolean selected) {
                CVListItem item = (CVListItem)viewItem;
                CVLabel label = (CVLabel) item.vFindChild("LB_CATALOG");
                if (selected) {
                    // Colours are ARGB: the selected entry is orange and the others are opaque
                    // black.
                    label.vSetTextColor(0xFFFF6633);
                    ShowImageHelp(itemIndex);
                } else {
                    label.vSetTextColor(0xFF000000);
                }
            }

            @Override
            public void vOnItem_Data(int itemIndex, View viewItem, Object objData) {
            }
        });
        this.m_VListCatalog.vCreateList(this.m_ListCatalog.size());

        // Selecting index 0 right after the list is built makes the first entry the starting
        // choice.
        this.m_VListCatalog.vSetSelectIndex(0);
    }


    public void OnClick_Button_Catalog(String eventName, Object sender, Object data) {
        CVButton buttonCatalog = (CVButton)sender;
        // The tag is unboxed back to the index set in vOnItem_Render2, so it must hold an Integer.
        int catalogIndex = (int)buttonCatalog.v_Tag;

        m_VListCatalog.vSetSelectIndex(catalogIndex);
    }

    /** 显示帮助图片 */
    private void ShowImageHelp(int catalogIndex) {
        // Row indices start at 0 but image names start at 1: index 1 gives "h2".
        this.m_ImageHelpIndex = catalogIndex + 1;

        this.m_VImageHelp.vSetImage(String.format(Locale.CHINA, "h%d", this.m_ImageHelpIndex), CDInc.IMAGE_ID);
    }
}
