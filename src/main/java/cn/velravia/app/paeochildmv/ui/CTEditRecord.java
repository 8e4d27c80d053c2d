/*
 * Records a voice track for the current project while the preview plays. A tap on the voice check
 * stops recording when it is checked; otherwise it asks for the audio permission. Once permission
 * is granted, playback stops and a three-image countdown runs. The countdown's callback deletes
 * the old wave file, starts a recorder on that path, and restarts playback with an animated
 * border. StopVoiceRecord saves the path to the database, ticks the info check and sets the voice
 * edit flag. CreateUI must run first, because it looks up the views and builds the animations that
 * the other methods use.
 */
package cn.velravia.app.paeochildmv.ui;

import android.content.pm.PackageManager;

import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CRPermit;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.effect.CRAniImage;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDEventHandler;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.util.CDAudioRecord;

import java.io.File;

public class CTEditRecord
{
	private FRMEdit			m_FRMEdit;
	private	CMPrjInfo		m_PrjInfo;
	// creator EmbUI
	private	CVCheck			m_VCheckInfoVoice;
	private	CVCheck			m_VCheckVoice;
	private	CRAniImage		m_AniVoiceReady;
	private	CRAniImage		m_AniVoiceRecord;
	// audio record
	private	CDAudioRecord	m_AudioRecord;
	
	public					CTEditRecord(FRMEdit frmedit)
	{
		m_FRMEdit = frmedit;
		m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
	}
	
	public void CreateUI()
	{
		// m_VCheckInfoVoice
		m_VCheckInfoVoice = (CVCheck)m_FRMEdit.v_Container.vFindChild( "CHK_INFO_VOICE" );
		// Auto check is off on both checks, so only the code sets their state; the info check
		// shows whether the project already has a voice path.
		m_VCheckInfoVoice.vSetAutoCheck( false );
		m_VCheckInfoVoice.vSetCheck( !m_PrjInfo.m_VoicePath.isEmpty() );
		// m_VCheckVoice
		m_VCheckVoice = (CVCheck)m_FRMEdit.v_Container.vFindChild( "CHK_VOICE" );
		m_VCheckVoice.vSetAutoCheck( false );
		m_VCheckVoice.vSetClickListener( new IDFrameEventHandler(){ public void onCallback(String id,Object sender,Object parameter)
		{
			OnClick_Check_Voice( id, sender, parameter );
		}});
		// CreateVoiceAni
		this.CreateUI_AniVoice();
	}
	private void CreateUI_AniVoice()
	{
		CRImageAssets	assets;
		CVImage			vimage;
		
		assets = CRImageAssets.GHandle();
		
		vimage = (CVImage)m_FRMEdit.v_Container.vFindChild( "IMG_VOICE_READY" );
		m_AniVoiceReady = new CRAniImage( null, 1000, 0, vimage );
		m_AniVoiceReady.vAddImage( "image_number3", 4 );
		m_AniVoiceReady.vAddImage( "image_number2", 4 );
		m_AniVoiceReady.vAddImage( "image_number1", 4 );
		// m_VoiceBorder1
		assets.vCreateBitmapSlice9( "frmplay_image_voice_border1", "image_voice_border1", 1320, 795, 90, 90, 90, 90 );
		assets.vCreateBitmapSlice9( "frmplay_image_voice_border2", "image_voice_border2", 1320, 795, 90, 90, 90, 90 );
		vimage = (CVImage)m_FRMEdit.v_Container.vFindChild( "IMG_VOICE_BORDER" );
		m_AniVoiceRecord = new CRAniImage( null, 500, -1, vimage );
		m_AniVoiceRecord.vAddAssetImage( "frmplay_image_voice_border1" );
		m_AniVoiceRecord.vAddAssetImage( "frmplay_image_voice_border2" );
	}
	
	public	void	StopVoiceRecord()
	{
		// audio record
		m_VCheckVoice.vSetCheck( false );
		m_AniVoiceReady.vStop();
		m_AniVoiceRecord.vStop();
		// Only an active recorder is saved. When nothing is recording, for example when the frame
		// is hidden, this call just unchecks the box and stops the animations.
		if ( m_AudioRecord!=null )
		{
			m_AudioRecord.Stop();
			m_AudioRecord = null;
			// The saved path is built from the project's wave path, which is the same path that
			// OnReady_VoiceRecord records to.
			m_PrjInfo.m_VoicePath = CMMainData.GetExternalStoragePath( m_PrjInfo.GetVoiceWavePath() );
			CMMainData.GHandle().DBUpdatePrjAudio( m_PrjInfo );
			m_VCheckInfoVoice.vSetCheck( true );
			// 配置变化
			m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_VOICE;
		}
	}
	
	private void StartVoiceRecord()
	{
		CRPermit.GHandle().vRequestPermit( "android.permission.RECORD_AUDIO",null,new CRPermit.IRPermitDelegate(){
		public void vOnRequestPermissionsResult(int RequestCode, String Permissions, int state){
			CDLog._td( "%s = %d", Permissions, state );
			// Any result other than PERMISSION_DENIED counts as granted.
			OnPermit_Record( state!=PackageManager.PERMISSION_DENIED );
		}});
	}
	
	private void OnPermit_Record(boolean permit)
	{
		if ( !permit )
		{
			m_FRMEdit.m_FrameTips.ShowTips( "FRAME_EDIT_RECORD_INFO4" );
			return;
		}
		// start record
		
		if ( m_AudioRecord!=null )
		{
			m_AniVoiceRecord.vStop();
			m_AudioRecord.Stop();
		}
		
		m_FRMEdit.m_TEditViewPlay.m_TEditPlay.StopPlay();
		m_VCheckVoice.vSetCheck( true );
		
		m_AniVoiceReady.vStart( new IDEventHandler(){ public void onCallback(Object ani,String id,String group,int index,Object sender,Object parameter)
		{
		 OnReady_VoiceRecord( null, null, null );
		}},null );
	}
	
	private void OnReady_VoiceRecord(String id,Object sender,Object parameter)
	{
		// recordpath..
		String	recordpath;
		
		recordpath = CMMainData.GetExternalStoragePath( m_PrjInfo.GetVoiceWavePath() );
		// remove
		File	fd;
		
		fd = new File( recordpath );
		// Any earlier take at this path is deleted first; a failed delete is only logged, and
		// recording still goes ahead.
		if ( fd.exists() )
			if ( !fd.delete() )
				CDLog._td( "OnReady_VoiceRecord: fd.delete = false" );
		// m_AudioRecord
		m_AudioRecord = new CDAudioRecord( recordpath );
		// play...
		m_AniVoiceRecord.vStart( null, null );
		m_FRMEdit.m_TEditViewPlay.m_TEditPlay.StartPlay( true, true );
	}
	
	private void OnClick_Check_Voice(String id,Object sender,Object parameter)
	{
		CVCheck	vcheck = (CVCheck)sender;
		
		// Because auto check is off, the check still holds its state from before the tap. Checked
		// means a recording is running or counting down, and this tap ends it along with playback.
		if ( vcheck.vGetCheck() )
		{
			this.StopVoiceRecord();
			m_FRMEdit.m_TEditViewPlay.m_TEditPlay.StopPlay();
		}
		else
			this.StartVoiceRecord();
	}
	
	public void PostCreateUI()
	{
	}
	
	public void DestoryUI()
	{
		
		
	}
}
