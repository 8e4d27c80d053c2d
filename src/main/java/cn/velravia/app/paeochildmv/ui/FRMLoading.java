/*
 * Runs a loading overlay made of a centered panel with a label, a progress bar and a cancel
 * button. Callers set the range, value and text through its methods. The cancel button stays
 * hidden until ShowCancel(true). Pressing it calls the handler given at construction with "button"
 * and this frame as the sender.
 */
package cn.velravia.app.paeochildmv.ui;

import android.view.ViewGroup;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.CVProgressEx;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.inc.IDFrameEventHandler;

public class FRMLoading extends CVFrame
{
	protected CVLabel  m_VLabelText = null;
	protected CVProgressEx m_VProgress = null;
	protected CVButton m_VButtonCancel = null;
	protected IDFrameEventHandler m_EventCancel = null;
	
	public FRMLoading(ViewGroup _ParentFrame,IDFrameEventHandler _EventCancel)
	{
		super(_ParentFrame, "ui/ui_frm_loading.txt");
		
		// Can be null; clicking cancel then does nothing.
		m_EventCancel = _EventCancel;
		
		CVPanel m_PanelBorder = (CVPanel) v_Container.vFindChild("PN_BORDER");
		m_PanelBorder.v_Info.vAlignView(m_PanelBorder,null,EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0.0f,0.0f);
		
		m_VLabelText = (CVLabel) v_Container.vFindChild("LB_LOADING");
		m_VProgress  = (CVProgressEx) v_Container.vFindChild("PB_LOADING");
		m_VButtonCancel = (CVButton) v_Container.vFindChild("BT_CANCEL");
		m_VButtonCancel.vSetVisible(false);
		m_VButtonCancel.vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender, Object _Data) 
			{
				if (m_EventCancel != null)
				{
					m_EventCancel.onCallback("button", FRMLoading.this, null);
				}
			}
		});
	}
	
	@Override
	public void vOnBeShow(Object _Param)  
	{
		super.vOnBeShow(_Param);
	}
	
	@Override
	public void vOnBeHide(Object _Param)  
	{
		super.vOnBeHide(_Param);
	}
	
	/**
	 * Later values and SetLoadingMax are read against this range.
	 */
	public void SetRange(float _Min,float _Max)
	{
		m_VProgress.vSetRange(_Min,_Max);
	}
	
	public void ShowCancel(boolean _Show)
	{
		m_VButtonCancel.vSetVisible(_Show);
	}
	
	public void SetLoadingLabel(String _Text)
	{
		m_VLabelText.vSetText(_Text);
	}
	
	public void SetLoadingValue(float _Value)
	{
		m_VProgress.vSetValue(_Value);
	}
	
	public void SetLoadingMin()
	{
		// Sets the value to 0, whatever minimum SetRange set.
		m_VProgress.vSetValue(0);
	}
	
	public void SetLoadingMax()
	{
		// Reads the bar's current maximum, so the bar fills to the last range set.
		m_VProgress.vSetValue(m_VProgress.vGetMax());
	}
}
