/*
 * Drives the preview-and-audio panel of the edit frame. It owns the play and record helpers, which
 * are both built on the same FRMEdit, and passes CreateUI, PostCreateUI and DestoryUI on to them
 * in that order. Hiding the frame stops playback and any recording, which saves a pending voice
 * take. The create button moves to the movie frame once there are enough pictures. The music
 * button opens a music list, and the result when the list closes updates the project.
 */
package cn.velravia.app.paeochildmv.ui;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

public class CTEditViewPlay
{
	private FRMEdit		m_FRMEdit;
	private	CMPrjInfo	m_PrjInfo;
	// creator embUI
	private	CVCheck		m_VCheckInfoMusic;
	// local ui
	public CTEditPlay	m_TEditPlay;
	public CTEditRecord	m_TEditRecord;
	
	public CTEditViewPlay(FRMEdit frmedit)
	{
		m_FRMEdit = frmedit;
		m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
		m_TEditPlay     = new CTEditPlay( m_FRMEdit );
		m_TEditRecord   = new CTEditRecord( m_FRMEdit );
	}
	
	// CreateUI
	public void CreateUI()
	{
		// m_TEditPlay m_TEditRecord
		m_TEditPlay.CreateUI();
		m_TEditRecord.CreateUI();
		// m_VCheckInfoMusic
		m_VCheckInfoMusic = (CVCheck)m_FRMEdit.v_Container.vFindChild( "CHK_INFO_MUSIC" );
		m_VCheckInfoMusic.vSetAutoCheck( false );
		// The info check only shows whether a music path is stored; auto check is off, so taps do
		// not change it.
		m_VCheckInfoMusic.vSetCheck( !m_PrjInfo.m_MusicPath.isEmpty() );
		((CVButton)m_FRMEdit.v_Container.vFindChild( "BT_MUSIC" )).vSetClickListener( new IDFrameEventHandler(){ public void onCallback(String id,Object sender,Object parameter)
		{
			OnClick_Button_Music( id, sender, parameter );
		}});
		((CVButton)m_FRMEdit.v_Container.vFindChild( "BT_CREATE" )).vSetClickListener( new IDFrameEventHandler(){ public void onCallback(String id,Object sender,Object parameter)
		{
			OnClick_Button_Create( id, sender, parameter );
		}});
	}
	
	public void	PostCreateUI()
	{
		m_TEditPlay.PostCreateUI();
		m_TEditRecord.PostCreateUI();
	}
	
	public void DestoryUI()
	{
		m_TEditPlay.DestoryUI();
		m_TEditRecord.DestoryUI();
	}
	
	public void	ShowFrame(boolean bshow)
	{
		if ( !bshow )
		{
			m_TEditPlay.StopPlay();
			m_TEditRecord.StopVoiceRecord();
		}
	}
	
	// Button Function
	private void OnClick_Button_Create(String id,Object sender,Object parameter)
	{
		// With fewer than MOVIE_PIC_MIN pictures, a tip is shown and the frame stays as it is;
		// otherwise playback stops before the switch.
		if ( m_PrjInfo.m_PicCount < CMPrjInfo.MOVIE_PIC_MIN )
		{
			m_FRMEdit.m_FrameTips.ShowTips( "FRAME_EDIT_CREATE_INFO2" );
			return;
		}
		m_TEditPlay.StopPlay();
		FRMMain.GHandle().ShowFrame( FRMMain.FRAME_MOVIE, FRMMain.FRAME_ANI_RIGHT );
	}
	private void OnClick_Button_Music(String id,Object sender,Object parameter)
	{
		// Playback stops before the list opens. The list object is not kept here; the close
		// handler receives it as the sender.
		m_TEditPlay.StopPlay();
		// FrameMusicList
		new FRMMusicList( m_FRMEdit, new IDFrameEventHandler(){public void onCallback(String id,Object sender,Object parameter)
		{
			OnClose_FrameMusic( id,sender,parameter );
		}});
	}
	private void OnClose_FrameMusic(String id,Object sender,Object parameter)
	{
		FRMMusicList	FrameMusic;
		boolean			donotuse;
		
		FrameMusic = (FRMMusicList)sender;
		// A DialogID of 0 leaves the project unchanged. 2 clears the music, and any other nonzero
		// value takes the chosen path. Confirming with no music chosen changes nothing.
		if ( FrameMusic.v_DialogID!=FRMDialog.DIALOG_ID_CANCEL )
		{
			if ( FrameMusic.m_MusicURL==null && FrameMusic.v_DialogID!=FRMMusicList.DIALOG_ID_RESET )	return;
			donotuse = (FrameMusic.v_DialogID==FRMMusicList.DIALOG_ID_RESET);
			if ( donotuse )
				m_PrjInfo.m_MusicPath = "";
			else
				m_PrjInfo.m_MusicPath = FrameMusic.m_MusicURL.m_Path;
			// The audio update stores the new music path. The edit flag is then set and saved by a
			// separate update call.
			CMMainData.GHandle().DBUpdatePrjAudio( m_PrjInfo );
			m_VCheckInfoMusic.vSetCheck( !m_PrjInfo.m_MusicPath.isEmpty() );
			// 配置变化
			m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_MUSIC;
			CMMainData.GHandle().DBUpdatePrjEditFlag( m_PrjInfo );
		}
	}
	
}
