/*
 * Shows a centered panel whose OK button asks CRPermit for write access to external storage. The
 * result goes to ShowPermitInfo, which either initializes the main data and switches frames, or
 * reveals the info label so the user can press OK again.
 */
package cn.velravia.app.paeochildmv.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRPermit;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;

/**
 * Asks for write access to external storage and goes on to the guide frame only when access is
 * granted and the file check passes.
 */
public class FRMPermit extends CVFrame
{
    //region 定义属性
    private CVPanel m_VPanelBorder;
    private CVLabel m_VLabelInfo;

    //endregion

    public FRMPermit(ViewGroup aContent)
    {
        super(aContent, "ui/ui_frm_permit.txt");
        this.m_VPanelBorder = (CVPanel) this.v_Container.vFindChild("PN_BORDER");
        // The border panel is centered both horizontally and vertically in the frame.
        this.m_VPanelBorder.v_Info.vAlignView(this.m_VPanelBorder, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0f, 0f);
        CVButton aBT_OK = (CVButton) v_Container.vFindChild("BT_OK");
        aBT_OK.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String aEvent, Object aSender, Object aData)
            {
                RequestStoragePermit();
            }
        });

        this.m_VLabelInfo = (CVLabel)v_Container.vFindChild("LB_INFO");
        // The label stays hidden until a request ends without the file check passing.
        this.m_VLabelInfo.vSetVisible(false);
    }

    //region 请求写权限
    private void RequestStoragePermit()
    {
        // The label is hidden at the start of each attempt, so it reappears only if this attempt
        // fails too.
        this.m_VLabelInfo.vSetVisible(false);
        CRPermit.GHandle().vRequestPermit(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null, new CRPermit.IRPermitDelegate() {
            @Override
            public void vOnRequestPermissionsResult(int aRequestCode, String aPermit, int aResult)
            {
                CDLog._td("%s = %d", aPermit, aResult);
                boolean aIsPermitted = true;
                // Only PERMISSION_DENIED is a refusal; any other result value counts as granted.
                if(aResult == PackageManager.PERMISSION_DENIED) aIsPermitted = false;
                ShowPermitInfo(aIsPermitted);
            }
        });
    }
    //endregion

    //region 显示请求写权限信息
    private void ShowPermitInfo(boolean aIsPermitted)
    {
        // Stays false unless permission was granted and CMMainData.CheckFilePermit also returns
        // true.
        boolean aIsExist = false;
        if(aIsPermitted)
        {
            // 检查是否有文件处理权限
            aIsExist = CMMainData.CheckFilePermit();
        }

        if(aIsExist)
        {
            // Main data is initialized with the activity before the frame switch.
            CMMainData.GHandle().InitData(CRAppInfo.gActivity);
            FRMMain.GHandle().ShowFrame(FRMMain.FRAME_GUIDE, FRMMain.FRAME_ANI_RIGHT);
        }
        else
        {
            // On failure the user stays on this frame and can press OK to request again.
            this.m_VLabelInfo.vSetVisible(true);
        }
    }
    //endregion
}
