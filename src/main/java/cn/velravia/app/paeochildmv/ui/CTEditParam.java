/*
 * Drives the parameter panel of the edit screen. It looks up six labels and eight step buttons in
 * the FRMEdit container, and each button moves one setting of the current project or the selected
 * picture by a fixed step within a clamp range. Every handler first ORs an edit flag into the
 * project and persists it, then changes the value, stores what depends on it and refreshes the
 * labels. CreateUI must run before PostCreateUI or ShowPicInfo, because those write to the labels
 * it fetches. The music volume is global state in CMMainData, saved through UpdateSharedData, not
 * a project field.
 */
package cn.velravia.app.paeochildmv.ui;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.util.Locale;

public class CTEditParam
{
	private FRMEdit m_FRMEdit;

	private CVLabel m_VLabelDuration;
	private CVLabel m_VLabelPicCount;
	private CVLabel m_VLabelLoopCount;
	private CVLabel m_VLabelMusicVolume;
	private CVLabel m_VLabelFps;
	private CVLabel m_VLabelTimeSpan;

	/**
	 * The project is captured once, at construction, from CMMainData's current project, and the
	 * handlers edit this object in place.
	 */
	private CMPrjInfo m_PrjInfo;

	public CTEditParam( FRMEdit frmEdit )
	{
		m_FRMEdit = frmEdit;
		m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
	}

	/**
	 * Binds labels and buttons by their names in the frame container; each listener only forwards
	 * to the matching private handler.
	 */
	public void CreateUI()
	{
		m_VLabelDuration = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_DURATION");
		m_VLabelPicCount = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_PIC_COUNT");
		m_VLabelLoopCount = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_LOOP");
		m_VLabelMusicVolume = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_MUSIC");
		m_VLabelFps = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_FPS");
		m_VLabelTimeSpan = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_TIMESPAN");

		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_FPS_UP")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_FpsUp(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_FPS_DOWN")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_FpsDown(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_LOOP_UP")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_LoopUp(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_LOOP_DOWN")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_LoopDown(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_MUSIC_UP")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_MusicVolumeUp(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_MUSIC_DOWN")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_MusicVolumeDown(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_TIMESPAN_UP")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_TimeSpanUp(button,sender,data);
			}
		});
		((CVButton)m_FRMEdit.v_Container.vFindChild("BT_TIMESPAN_DOWN")).vSetClickListener(new IDFrameEventHandler() {
			@Override
			public void onCallback(String button, Object sender, Object data) {
				OnClick_Button_TimeSpanDown(button,sender,data);
			}
		});
	}

	public void DestoryUI()
	{
	}

	public void PostCreateUI() {
		ShowPrjInfo();
	}

	/**
	 * A picture time span of zero or less means the picture uses the project's frame rate; values
	 * are milliseconds shown as seconds, e.g. a span of 0 with a frame rate of 1500 shows 1.5. A
	 * null picture skips the time label but still updates the counter, which shows the 1-based
	 * index, e.g. index 0 of 12 as 1 / 12.
	 */
	public void ShowPicInfo( CMPicInfo picInfo ) {
		if( picInfo != null ) {
			float time;
			if( picInfo.m_TimeSpan <= 0 ) {
				time = (float)m_PrjInfo.m_FrameRate / 1000;
			} else {
				time = (float)picInfo.m_TimeSpan / 1000;
			}
			m_VLabelTimeSpan.vSetText( String.format( Locale.CHINA, "%.1f", time ) );
		}
		m_VLabelPicCount.vSetText( String.format( Locale.CHINA, "%d / %d", m_FRMEdit.m_PicIndex + 1, m_PrjInfo.m_PicCount ));
	}

	/**
	 * Also asks the play panel to refresh its loop display, so loop changes reach both views.
	 */
	public void ShowPrjInfo() {
		m_VLabelDuration.vSetText(CMMainData.GetMovieTime(m_PrjInfo.m_Duration,false));
		m_FRMEdit.m_TEditViewPlay.m_TEditPlay.ShowLoopInfo();
		m_VLabelLoopCount.vSetText(String.format( Locale.CHINA, "%d",m_PrjInfo.m_LoopCount));
		m_VLabelFps.vSetText( String.format( Locale.CHINA,"%.1f",(float)m_PrjInfo.m_FrameRate / 1000 ) );
		m_VLabelPicCount.vSetText( String.format( Locale.CHINA, "%d / %d",m_FRMEdit.m_PicIndex + 1,m_PrjInfo.m_PicCount) );
	}

	private void OnClick_Button_FpsUp(String ButtonName, Object sender, Object data)
	{
		// The edit flag is persisted before the value changes, so the project is marked as edited
		// even when the clamp leaves the value unchanged.
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_INFO;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		// Lowers the per-picture millisecond value by 100, clamped at 100 (shown as 0.1);
		// UpdateDuration then recomputes the project duration from it before it is stored.
		m_PrjInfo.m_FrameRate -= 100;
		if( m_PrjInfo.m_FrameRate < 100 ) m_PrjInfo.m_FrameRate = 100;
		m_PrjInfo.UpdateDuration();
		CMMainData.GHandle().DBUpdatePrjDuration( m_PrjInfo );
		ShowPrjInfo();
	}

	private void OnClick_Button_FpsDown(String ButtonName, Object sender, Object data)
	{
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_INFO;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		// Raises the value by 100, clamped at 10000 (shown as 10.0).
		m_PrjInfo.m_FrameRate += 100;
		if( m_PrjInfo.m_FrameRate > 10000 ) m_PrjInfo.m_FrameRate = 10000;
		m_PrjInfo.UpdateDuration();
		CMMainData.GHandle().DBUpdatePrjDuration( m_PrjInfo );
		ShowPrjInfo();
	}

	private void OnClick_Button_LoopUp(String ButtonName, Object sender, Object data)
	{
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_INFO;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		// The loop count stays within 1 to 100 and is stored through DBUpdatePrjDuration.
		m_PrjInfo.m_LoopCount--;
		if( m_PrjInfo.m_LoopCount < 1 ) m_PrjInfo.m_LoopCount = 1;
		CMMainData.GHandle().DBUpdatePrjDuration( m_PrjInfo );
		ShowPrjInfo();
	}

	private void OnClick_Button_LoopDown(String ButtonName, Object sender, Object data)
	{
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_INFO;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		m_PrjInfo.m_LoopCount++;
		if( m_PrjInfo.m_LoopCount > 100 ) m_PrjInfo.m_LoopCount = 100;
		CMMainData.GHandle().DBUpdatePrjDuration(m_PrjInfo);
		ShowPrjInfo();
	}

	private void OnClick_Button_MusicVolumeUp(String ButtonName, Object sender, Object data)
	{
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_MUSIC;
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_VOICE;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		// The background volume steps by 0.01 between 0.01 and 0.1, is saved with the shared
		// settings and is shown multiplied by 100 and truncated to an int.
		CMMainData.gMovieBackVolume -= 0.01f;
		if( CMMainData.gMovieBackVolume < 0.01f ) CMMainData.gMovieBackVolume = 0.01f;
		CMMainData.GHandle().UpdateSharedData( m_FRMEdit.getContext() );
		m_VLabelMusicVolume.vSetText( String.valueOf( (int)(CMMainData.gMovieBackVolume * 100) ) );
	}

	private void OnClick_Button_MusicVolumeDown(String ButtonName, Object sender, Object data)
	{
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_MUSIC;
		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_VOICE;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		CMMainData.gMovieBackVolume += 0.01f;
		if( CMMainData.gMovieBackVolume > 0.1f ) CMMainData.gMovieBackVolume = 0.1f;
		CMMainData.GHandle().UpdateSharedData( m_FRMEdit.getContext() );
		m_VLabelMusicVolume.vSetText( String.valueOf( (int)(CMMainData.gMovieBackVolume * 100) ) );
	}

	private void OnClick_Button_TimeSpanUp(String ButtonName, Object sender, Object data)
	{
		// A negative index means no picture is selected, so nothing is flagged or changed.
		if( m_FRMEdit.m_PicIndex < 0 ) {
			return;
		}

		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_INFO;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		// Only the picture list of the first layer is edited.
		CMPicInfo picInfo = m_PrjInfo.m_ListLayer[0].m_ListPic.get(m_FRMEdit.m_PicIndex);
		int time_span = picInfo.m_TimeSpan;
		// A zero span is treated as the frame rate before stepping, and a result equal to the
		// frame rate is stored as 0, so the picture keeps following later frame-rate changes. For
		// example, with a frame rate of 1000, a span of 1100 steps down to 1000 and stores 0,
		// while a span of 0 steps to 900 and stores 900.
		if( time_span <= 0 ) time_span = m_PrjInfo.m_FrameRate;
		time_span -= 100;
		if( time_span < 100 ) {
			time_span = 100;
		}
		if( time_span == m_PrjInfo.m_FrameRate ) {
			picInfo.m_TimeSpan = 0;
		} else {
			picInfo.m_TimeSpan = time_span;
		}
		m_PrjInfo.UpdateDuration();
		CMMainData.GHandle().DBUpdatePicTimeSpan( m_PrjInfo, picInfo );
		ShowPrjInfo();
		ShowPicInfo( picInfo );
		// Redraws the picture list so the picture's entry shows the new span.
		m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);
	}

	private void OnClick_Button_TimeSpanDown(String ButtonName, Object sender, Object data)
	{
		if( m_FRMEdit.m_PicIndex < 0 ) {
			return;
		}

		m_PrjInfo.m_EditFlag |= CMPrjInfo.EDIT_FLAG_INFO;
		CMMainData.GHandle().DBUpdatePrjEditFlag(m_PrjInfo);

		CMPicInfo picInfo = m_PrjInfo.m_ListLayer[0].m_ListPic.get(m_FRMEdit.m_PicIndex);
		int time_span = picInfo.m_TimeSpan;
		if( time_span <= 0 ) time_span = m_PrjInfo.m_FrameRate;
		time_span += 100;
		// The upper bound is 99900 ms, shown as 99.9.
		if( time_span > 99900 ) {
			time_span = 99900;
		}
		if( time_span == m_PrjInfo.m_FrameRate ) {
			picInfo.m_TimeSpan = 0;
		} else {
			picInfo.m_TimeSpan = time_span;
		}
		m_PrjInfo.UpdateDuration();
		CMMainData.GHandle().DBUpdatePicTimeSpan( m_PrjInfo, picInfo );
		ShowPrjInfo();
		ShowPicInfo( picInfo );
		m_FRMEdit.m_TEditPicList.m_VListPicInfo.vUpdateView(true);
	}
}
