/*
 * Runs the project list screen. It loads the saved projects into a horizontal list, where each
 * item shows a splash image, name, duration and picture count. It also shows tips that depend on
 * the current state. The create, edit, play, delete and images buttons work on the shared project
 * list in CMMainData and on the list's first selected item. To switch screens they store the
 * chosen project as the current one and ask FRMMain for the next frame. Each time the frame is
 * shown, the list is rebuilt from the database.
 */
package cn.velravia.app.paeochildmv.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CRPermit;
import cn.velravia.app.frame.CVAlert;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRListItemDelegate;
import cn.velravia.app.frame.list.CVListH;
import cn.velravia.app.frame.list.CVListItem;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.R;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FRMIndex extends CVFrame
{
	/**
	 * Tip overlay placed inside the border panel; it is used by vOnBeShow, vOnBeHide and the click
	 * handlers.
	 */
	private FRMTips  m_FrameTips = null;
	private CVPanel  m_VPanelBorder = null;
	/**
	 * Horizontal project list; its item positions match the indexes of CMMainData.m_ListPrj, which
	 * the handlers rely on.
	 */
	private CVListH m_VListPrjInfo = null;
	
	/**
	 * Only calls super; no children are looked up, so the three fields stay null.
	 */
	public FRMIndex(Context _Context)
	{
		super(_Context);
	}
	public FRMIndex(ViewGroup _ParentFrame)
	{
		// The layout is read from the frame's UI file, and the ids looked up below must exist in
		// it.
		super(_ParentFrame, "ui/ui_frm_index.txt");
		
		m_VPanelBorder = (CVPanel) v_Container.vFindChild("PN_BORDER");
		// Centers the border panel both ways with zero offset.
		m_VPanelBorder.v_Info.vAlignView(m_VPanelBorder,null,EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0.0f,0.0f);
		
		CVButton m_ButtonNew = (CVButton) v_Container.vFindChild("BT_PRJ_ADD");
		m_ButtonNew.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				OnClick_Button_PrjCreate(_FuncName, _Sender, _Data);
			}
		});
		
		CVButton m_ButtonHelp = (CVButton) v_Container.vFindChild("BT_HELP");
		m_ButtonHelp.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				FRMMain.GHandle().ShowHelp();
			}
		});
		
		VCreate_PrjMenu();
		VCreateList_PrjInfo();
		
		// The tips are created last, so the list and buttons exist before any tip is shown.
		m_FrameTips = new FRMTips(m_VPanelBorder);

		v_Container.addView(new SurfaceView(this.getContext()));
	}
	
	@Override  
	public void vOnCreate()  
	{
		// These slice names are the ones vOnItem_Select2 passes with IMAGE_CREATE to draw the
		// normal and selected item borders.
		CRImageAssets.GHandle().vCreateBitmapSlice9("frmindex_image_prj_item_border9","image_border_white24",512,500,8,8,8,8);
		CRImageAssets.GHandle().vCreateBitmapSlice9("frmindex_image_prj_item_sel_border9","image_border_red48",512,500,16,16,16,16);
	}

	@Override
	public void vOnLayoutFirst()
	{
	}
	
	@Override
	public void vOnBeShow(Object _Param)  
	{
		super.vOnBeShow(_Param);
		
		// The list is reloaded on every show, so projects created, edited or deleted in other
		// frames appear when the user comes back.
		CMMainData.GHandle().DBLoadPrjList();
		ArrayList<Object> m_ListPrj = CMMainData.GHandle().m_ListPrj;
		m_VListPrjInfo.vSetData(m_ListPrj,true);

		CMPrjInfo m_Info = CMMainData.GHandle().m_PrjCurrent;
		// Reselects the current project by its id; with no current project the first item is
		// selected.
		int m_SelectIndex = m_Info != null ? CMMainData.GHandle().GetPrjIndex(m_Info.m_PrjID) : 0;
		m_VListPrjInfo.vSetSelect(m_SelectIndex,true);
		
		// An empty list prompts the user to create a project; otherwise the edit tip is shown.
		if (m_ListPrj.size() <= 0)
			m_FrameTips.ShowTips("FRAME_INDEX_CREATE_PRJ");
		else
			m_FrameTips.ShowTips("FRAME_INDEX_PRJ_EDIT");
	}
	
	@Override
	public void vOnBeHide(Object _Param)
	{
		// FRMMain calls this on the outgoing frame before building the next one, so the tip does
		// not stay on screen.
		m_FrameTips.CloseTips();
	}
	
	/**
	 * Each of these handlers reads the list's first selected index and returns without acting if
	 * nothing is selected.
	 */
	public void VCreate_PrjMenu()
	{
		CVButton m_ButtonEdit = (CVButton) v_Container.vFindChild("BT_PRJ_EDIT");
		m_ButtonEdit.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				OnClick_Button_PrjEdit(_FuncName, _Sender, _Data);
			}
		});
		
		CVButton m_ButtonPlay = (CVButton) v_Container.vFindChild("BT_PRJ_PLAY");
		m_ButtonPlay.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				OnClick_Button_PrjPlay(_FuncName, _Sender, _Data);
			}
		});

		CVButton m_ButtonDel = (CVButton) v_Container.vFindChild("BT_PRJ_DEL");
		m_ButtonDel.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				OnClick_Button_PrjDel(_FuncName, _Sender, _Data);
			}
		});

		CVButton m_ButtonIMG = (CVButton) v_Container.vFindChild("BT_IMAGES");
		m_ButtonIMG.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				OnClick_Button_Images(_FuncName, _Sender, _Data);
			}
		});
	}
	
	public void VCreateList_PrjInfo()
	{
		// Every item is built from ui_list_prj.txt and has a fixed size of 552 by 540.
		m_VListPrjInfo = (CVListH) v_Container.vFindChild("LS_LIST_PRJ");
		m_VListPrjInfo.vSetItemJsonUIFile("ui/ui_list_prj.txt");
		m_VListPrjInfo.vSetItemRenderDelegate(new IRListItemDelegate() {
			@Override
			public float vGetItemWidth(int _Position) {
				return 552.0f;
			}

			@Override
			public float vGetItemHeight(int _Position) {
				return 540.0f;
			}

			@Override
			public View vOnItem_Render(int _Position, ViewGroup _DataContainer) {
				// The container built from the item file is itself the item view and is used
				// unchanged.
				return _DataContainer;
			}

			@Override
			public void vOnItem_Data(int _Position, View _View, Object _Data) {
				CVPanel m_PanelItem = (CVPanel) _View;
				CMPrjInfo m_Info = (CMPrjInfo) _Data;
				
				CVButton  m_ButtonInfo = (CVButton) m_PanelItem.vFindChild("BT_PRJ_INFO");
				// The project is stored on the button so that OnClick_Button_PrjInfo can find its
				// index in the shared list.
				m_ButtonInfo.v_Tag = _Data;
				m_ButtonInfo.vSetClickListener(new IDFrameEventHandler() {
					@Override
					public void onCallback(String _FuncName, Object _Sender, Object _Data) {
						OnClick_Button_PrjInfo(_FuncName,_Sender,_Data);
					}
				});
				
				CVImage m_VImageSplash = (CVImage) m_PanelItem.vFindChild("IMG_SPLASH");
				Bitmap  m_BitmapSplash = m_Info.LoadSplash();
				// A project with no splash bitmap shows the grey placeholder image.
				if (m_BitmapSplash == null)
					m_VImageSplash.vSetImage("splash_grey",CDInc.IMAGE_ID);
				else
					m_VImageSplash.vSetImage(m_BitmapSplash);
				
				CVLabel m_VLabelPrjName = (CVLabel) m_PanelItem.vFindChild("LB_NAME");
				m_VLabelPrjName.vSetText(m_Info.m_PrjName);
				
				CVLabel m_VLabelDuration = (CVLabel) m_PanelItem.vFindChild("LB_DURATION");
				m_VLabelDuration.vSetText(CMMainData.GetMovieTime(m_Info.m_Duration,false));
				
				CVLabel m_VLabelPicCount = (CVLabel) m_PanelItem.vFindChild("LB_PIC_COUNT");
				// The picture count is printed as a plain decimal number.
				m_VLabelPicCount.vSetText(String.format(Locale.CHINA,"%d",m_Info.m_PicCount));
			}
			
			@Override
			public void vOnItem_Exchange(int _Position1, Object _Data1, int _Position2, Object _Data2) {}

			@Override
			public void vOnItem_Render2(int _Position, View _View, int _Select) {}

			@Override
			public void vOnEdit_Complete(int _Position) {}

			@Override
			public void vOnItem_Select2(int _Position, View _View, boolean _Selected) 
			{
				// The border follows the item's v_Check flag: the red selected border when it is
				// set, the white border otherwise.
				CVListItem m_ListItem = (CVListItem) _View;
				CVImage    m_VImageBorder = (CVImage) m_ListItem.vFindChild("IMG_BORDER");
				if (m_ListItem.v_Check)
					m_VImageBorder.vSetImage("frmindex_image_prj_item_sel_border9",CDInc.IMAGE_CREATE);
				else
					m_VImageBorder.vSetImage("frmindex_image_prj_item_border9",CDInc.IMAGE_CREATE);
			}
		});
	}
	
	private void OnClick_Button_PrjInfo(String _FuncName, Object _Sender, Object _Data)
	{
		CVButton m_Button = (CVButton) _Sender;
		CMPrjInfo m_Info = (CMPrjInfo) m_Button.v_Tag;
		// The index comes from the shared list by identity; it matches the list view because
		// vOnBeShow fills the view from that same list.
		int       m_SelectIndex = CMMainData.GHandle().m_ListPrj.indexOf(m_Info);
		// The edit tip is shown only when the selection moves; tapping the already selected item
		// just reselects it.
		if (m_SelectIndex != m_VListPrjInfo.vGetFirstSelectIndex())
			m_FrameTips.ShowTips("FRAME_INDEX_PRJ_EDIT");
		
		m_VListPrjInfo.vSetSelect(m_SelectIndex,true);
	}
	
	private void OnClick_Button_PrjCreate(String _FuncName, Object _Sender, Object _Data)
	{
		// A new database record is created, its folder is ensured, and it becomes the current
		// project before the edit frame slides in from the right.
		CMPrjInfo m_Info = CMMainData.GHandle().DBCreatePrjInfo();
		CMMainData.CheckDir(m_Info.GetPrjPath(),true);
		CMMainData.GHandle().m_PrjCurrent = m_Info;
		FRMMain.GHandle().ShowFrame(FRMMain.FRAME_EDIT,FRMMain.FRAME_ANI_RIGHT);
	}
	
	private void OnClick_Button_PrjDel(String _FuncName, Object _Sender, Object _Data)
	{
		int m_SelectIndex = m_VListPrjInfo.vGetFirstSelectIndex();
		if (m_SelectIndex < 0)
			return;
		
		CMPrjInfo m_Info = (CMPrjInfo) CMMainData.GHandle().m_ListPrj.get(m_SelectIndex);
		if (m_Info == null)
			return;
		
		// The confirmation message names the project being deleted.
		String m_Message = String.format("\t\t确信要删除项目 [%s]，一旦操作将失去所有数据并且无法恢复？",m_Info.m_PrjName);
		// the selected index is handed to the dialog as its tag
		new FRMDialog(v_Container,true,"提示", m_Message, new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) {
				FRMDialog m_Dialog = (FRMDialog) _Sender;
				if (m_Dialog.v_DialogID == FRMDialog.DIALOG_ID_OK)
				{
					// On OK the item is removed from the view first and then from the database, by
					// the same index.
					int m_SelectIndex = (int) m_Dialog.v_Tag;
					if (m_SelectIndex < 0)
						return;
					
					m_VListPrjInfo.vRemoveAt(m_SelectIndex);
					m_VListPrjInfo.vSetSelect(m_SelectIndex + 1,true);
					
					CMMainData.GHandle().DBDeletePrjInfo(m_SelectIndex);
				}
			}
		}, m_SelectIndex);
	}
	
	private void OnClick_Button_PrjEdit(String _FuncName, Object _Sender, Object _Data)
	{
		int m_SelectIndex = m_VListPrjInfo.vGetFirstSelectIndex();
		if (m_SelectIndex < 0)
			return;
		
		CMPrjInfo m_Info = (CMPrjInfo) CMMainData.GHandle().m_ListPrj.get(m_SelectIndex);
		if (m_Info == null)
			return;
		
		CMMainData.CheckDir(m_Info.GetPrjPath(),true);
		CMMainData.GHandle().m_PrjCurrent = m_Info;
		FRMMain.GHandle().ShowFrame(FRMMain.FRAME_EDIT, FRMMain.FRAME_ANI_RIGHT);
	}
	
	private void OnClick_Button_PrjPlay(String _FuncName, Object _Sender, Object _Data)
	{
		int m_SelectIndex = m_VListPrjInfo.vGetFirstSelectIndex();
		if (m_SelectIndex < 0)
			return;
		
		CMPrjInfo m_Info = (CMPrjInfo) CMMainData.GHandle().m_ListPrj.get(m_SelectIndex);
		if (m_Info == null)
			return;
		
		// Playback needs the rendered movie file on external storage; if the file is missing, a
		// tip is shown and the frame stays put.
		String m_MoviePath = CMMainData.GetExternalStoragePath(m_Info.GetMoviePath());
		File m_File = new File(m_MoviePath);
		if (!m_File.exists())
		{
			m_FrameTips.ShowTips("FRAME_INDEX_PRJ_PLAY_INFO1");
			return;
		}
		
		// Same hand-off as editing: the folder is ensured and the project made current before the
		// play frame opens.
		CMMainData.CheckDir(m_Info.GetPrjPath(),true);
		CMMainData.GHandle().m_PrjCurrent = m_Info;
		FRMMain.GHandle().ShowFrame(FRMMain.FRAME_PLAY, FRMMain.FRAME_ANI_RIGHT);
	}

	private void OnClick_Button_Images(String _FuncName, Object _Sender, Object _Data)
	{
		FRMMain.GHandle().ShowFrame(FRMMain.FRAME_IMAGES, FRMMain.FRAME_ANI_RIGHT);
	}

	/**
	 * Logs each permission result; a denied permission shows an alert.
	 */
	public CRPermit.IRPermitDelegate m_PermitCallback = new CRPermit.IRPermitDelegate() {
		@Override
		public void vOnRequestPermissionsResult(int _RequestCode, String _PermitName, int _Result)
		{
			CDLog._td("%s = %d", _PermitName, _Result);
			// Closing the alert ends the process.
			if (_Result == PackageManager.PERMISSION_DENIED)
			{
				new CVAlert().vCreateAlert("提示", CRAppInfo.vGetString(R.string.permit_msg), new IDFrameEventHandler() {
					@Override
					public void onCallback(String _FuncName, Object _Sender, Object _Data)
					{
						System.exit(0);
					}
				});
			}
		}
	};
}
