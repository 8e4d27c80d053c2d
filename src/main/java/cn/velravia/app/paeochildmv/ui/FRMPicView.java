/*
 * Shows one picture of a project in a frame built from a UI layout file, letting the user step
 * backward and forward through the project's picture list with wraparound and adjust the current
 * picture's time span in steps of 100. ShowPic must run first, because it sets the project, index
 * and picture that the navigation and time handlers read. Every picture change goes through
 * LoadPicView, which releases the previous bitmap path before creating the next one. Time edits
 * are passed to CMMainData and set a change flag, which the back button hands to the close
 * callback as it hides the frame.
 */
package cn.velravia.app.paeochildmv.ui;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.util.Locale;

//====================================================================================================
// 定义查看图片的窗口.
//====================================================================================================
public class FRMPicView
extends CVFrame
{
	/**
	 * Set by either time handler and sent as the tag of the "close" callback.
	 */
	private boolean 				m_DataChange = false;

	private IDFrameEventHandler 	m_EventClose;

	/**
	 * Position in m_PrjInfo.m_ListPic of the picture on show; the navigation handlers keep it
	 * within 0 to size-1.
	 */
	private int 					m_PicIndex;
	private CMPrjInfo 				m_PrjInfo;
	private CMPicInfo 				m_PicInfo;
	/**
	 * Null until the first load; kept so this bitmap can be released when another picture loads.
	 */
	private String 					m_ImagePath;
	private CVImage 				m_VImageView;
	private CVLabel 				m_VLabelPicInfo;
	private CVLabel 				m_VLabelTimeSpan;
	private CVLabel 				m_VLabelTimeScale;

	// 构造函数.
	public FRMPicView(ViewGroup vViewGroup)
	{
		super(vViewGroup, "ui/ui_frm_pic_view.txt");

		CVPanel VPanelBorder = (CVPanel)v_Container.vFindChild("PN_BORDER");
		VPanelBorder.v_Info.vAlignView(VPanelBorder, null, 514, 0, 0);

		CVButton VButtonBack = (CVButton)v_Container.vFindChild("BT_BACK");
		VButtonBack.vSetClickListener(new IDFrameEventHandler(){public void onCallback(String strType, Object vSender, Object vTag){
			// The tag carries m_DataChange so the owner can tell whether any time span was edited.
			if (m_EventClose != null) m_EventClose.onCallback("close", this, m_DataChange);
			vSetVisible(false);
		};});

		CVButton VButtonPrev = (CVButton)v_Container.vFindChild("BT_PIC_PREV");
		VButtonPrev.vSetClickListener(new IDFrameEventHandler(){public void onCallback(String strType, Object vSender, Object vTag){
			OnClick_Button_PicPrev(strType, vSender, vTag);
		};});

		CVButton VButtonNext = (CVButton)v_Container.vFindChild("BT_PIC_NEXT");
		VButtonNext.vSetClickListener(new IDFrameEventHandler(){public void onCallback(String strType, Object vSender, Object vTag){
			OnClick_Button_PicNext(strType, vSender, vTag);
		};});

		m_VImageView = (CVImage)v_Container.vFindChild("IMG_VIEW");
		m_VLabelPicInfo = (CVLabel)v_Container.vFindChild("LB_PIC_INFO");
		m_VLabelTimeScale = (CVLabel)v_Container.vFindChild("LB_TIMESCALE");
		m_VLabelTimeSpan = (CVLabel)v_Container.vFindChild("LB_TIMESPAN");

		// Starts hidden; ShowPic makes the frame visible.
		vSetVisible(false);
	}

	// 设置关闭页面时候的回调处理函数.
	public void SetEventCloseDelegate(IDFrameEventHandler eEventCloseDeleagte)
	{
		m_EventClose = eEventCloseDeleagte;
	}

	private void LoadPicView(CMPicInfo vPicInfo)
	{
		if (m_ImagePath != null)
		{
			// The previous picture's bitmap is released before the next is created.
			CRImageAssets.GHandle().vReleaseBitmap(m_ImagePath, null);
		}
		m_ImagePath = vPicInfo.GetViewPath(m_PrjInfo);

		Bitmap VBitmap = CRImageAssets.GHandle().vCreateBitmap(m_ImagePath, 2, null);
		m_VImageView.vSetImage(VBitmap);

		String strInfo = String.format(Locale.CHINA, "%s    ----    %d", m_PrjInfo.m_PrjName, vPicInfo.m_OrderIndex);
		m_VLabelPicInfo.vSetText(strInfo);
	}

	private void UpdatePicTimeSpan(CMPicInfo vPicInfo)
	{
		// 设置显示的播放系数.
		if (vPicInfo.m_TimeSpan <= 0) vPicInfo.m_TimeSpan = 1000;
		// For example, a span of 1500 shows as " 1.5".
		String strScale = String.format(Locale.CHINA, "%5.1f", (float)vPicInfo.m_TimeSpan/(float)1000);
		m_VLabelTimeScale.vSetText(strScale);

		// 显示的时间是播放系数调整之后的时间.
		int nFTS = (int)((float)m_PrjInfo.m_FrameRate * vPicInfo.m_TimeSpan / (float)1000);
		String strPlayTime = CMMainData.GetMovieTime(nFTS, true);
		m_VLabelTimeSpan.vSetText(strPlayTime);
	}

	public void ShowPic(CMPrjInfo vPrjInfo, int nPicIndex)
	{
		m_PicIndex = nPicIndex;
		m_PrjInfo = vPrjInfo;
		// nPicIndex must be a valid index into the list, or get throws.
		m_PicInfo = m_PrjInfo.m_ListPic.get(m_PicIndex);

		LoadPicView(m_PicInfo);
		vSetVisible(true);
	}

	public void OnClick_Button_PicPrev(String strType, Object vSender, Object vTag)
	{
		int nCount = m_PrjInfo.m_ListPic.size();
		m_PicIndex--;
		// Wraps to the last picture; with 3 pictures, index 0 becomes 2.
		if (m_PicIndex < 0) m_PicIndex = nCount - 1;
		m_PicInfo = m_PrjInfo.m_ListPic.get(m_PicIndex);

		LoadPicView(m_PicInfo);
	}

	public void OnClick_Button_PicNext(String strType, Object vSender, Object vTag)
	{
		int nCount = m_PrjInfo.m_ListPic.size();
		m_PicIndex++;
		// Wraps to the first picture; with 3 pictures, index 2 becomes 0.
		if (m_PicIndex >= nCount) m_PicIndex = 0;
		m_PicInfo = m_PrjInfo.m_ListPic.get(m_PicIndex);

		LoadPicView(m_PicInfo);
	}

	public void OnClick_Button_TimeAdd(String strType, Object vSender, Object vTag)
	{
		m_DataChange = true;
		m_PicInfo.m_TimeSpan += 100;
		// Caps the span below 1000000: 999900 plus 100 gives 1000000, which is set back to 999900.
		if (m_PicInfo.m_TimeSpan >= 1000000) m_PicInfo.m_TimeSpan = 999900;
		// The new span is stored through CMMainData before the labels are refreshed.
		CMMainData.GHandle().UpdatePicTimeSpan(m_PrjInfo, m_PicInfo);
		UpdatePicTimeSpan(m_PicInfo);
	}

	public void OnClick_Button_TimeSub(String strType, Object vSender, Object vTag)
	{
		m_DataChange = true;
		m_PicInfo.m_TimeSpan -= 100;
		// Floors the span at 100: 100 minus 100 gives 0, which is set back to 100.
		if (m_PicInfo.m_TimeSpan <= 0) m_PicInfo.m_TimeSpan = 100;
		CMMainData.GHandle().UpdatePicTimeSpan(m_PrjInfo, m_PicInfo);
		UpdatePicTimeSpan(m_PicInfo);
	}

};
