/*
 * Plays the project as a slideshow in the edit screen. A timer advances the selected base-layer
 * picture whenever the current picture's end time is reached, with background music and recorded
 * voice playing alongside. StartPlay fixes the start frame and loop and aligns a start time and
 * the players' positions with that frame. OnTimer_Play compares the clock with frame end times,
 * wraps over m_LoopCount loops and stops after the last one. While playing, list clicks in
 * CTEditPicList are disabled, and StopPlay also stops the voice recorder.
 */
package cn.velravia.app.paeochildmv.ui;

import android.media.MediaPlayer;

import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPicInfo;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.io.IOException;
import java.util.Locale;

/**
 * @description 编辑框播放运行器
 */
@SuppressWarnings("WeakerAccess")
public class CTEditPlay {

    /*! 显示循环标签 */
    private CVLabel m_VLabelLoopInfo;
    /*! 播放标签 */
    private CVCheck m_VCheckPlay;
    /*! 从头播放按钮 */
    public CVButton m_VButtonPlayFirst;

    private FRMEdit m_FRMEdit;
    private CMPrjInfo m_PrjInfo;

    /*! 当前播放帧标记 */
    private int m_PlayFrameIndex = 0;
    /*! 当前播放循环标记 */
    private int m_PlayLoopIndex = 0;
    /*! 播放开始时间点 */
    private long m_PlayTimeStart = 0;
    /*! 主计时器 */
    private CRMainTimer m_TimerPlay;
    /*! 播放器 */
    private MediaPlayer m_PlayerMusic;
    /**
     * Plays the recorded voice from the project's voice wave file, started at the same offset as
     * the music.
     */
    private MediaPlayer m_PlayerVoice;

    public CTEditPlay(FRMEdit cFRMEdit) {
        m_FRMEdit = cFRMEdit;
        m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;
        /* 创建主计时器 */
        m_TimerPlay = new CRMainTimer(50L, Integer.MAX_VALUE, new IDFrameEventHandler() {
            @Override
            public void onCallback(String strID, Object cWhoSend, Object cEventData) {
                OnTimer_Play(strID, cWhoSend, cEventData);
            }
        }, null);
        m_TimerPlay.vStart(false);
    }

    /**
     * 创建UI
     */
    public void CreateUI() {
        m_VLabelLoopInfo = (CVLabel)m_FRMEdit.v_Container.vFindChild("LB_INFO_LOOP");
        /* 播放标签 */
        m_VCheckPlay = (CVCheck) m_FRMEdit.v_Container.vFindChild("CHK_PLAY");
        // The click handler reads the check to choose between starting and stopping. StartPlay and
        // StopPlay then set the check themselves, so it always reflects real playback state.
        m_VCheckPlay.vSetAutoCheck(false);
        m_VCheckPlay.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strID, Object cWhoSend, Object cEventData) {
                OnClick_Check_Play(strID, cWhoSend, cEventData);
            }
        });
        /* 从头播放 */
        m_VButtonPlayFirst = (CVButton)m_FRMEdit.v_Container.vFindChild("BT_PLAY_FIRST");
        m_VButtonPlayFirst.vSetClickListener(new IDFrameEventHandler() {
            @Override
            public void onCallback(String strID, Object cWhoSend, Object cEventData) {
                OnClick_Button_PlayFirst(strID, cWhoSend, cEventData);
            }
        });
        ShowLoopInfo();
    }
    public void PostCreateUI() {
        // The players are created here, so StartPlay and StopPlay need PostCreateUI to have run
        // first.
        m_PlayerMusic = new MediaPlayer();
        m_PlayerVoice = new MediaPlayer();
    }

    /**
     * @brief 删除UI
     */
    public void DestoryUI() {
        m_TimerPlay.vStop();
        // A tick queued before vStop then finds playback past its end and leaves the released
        // players alone.
        m_PlayFrameIndex = Integer.MAX_VALUE;
        // The players exist only once PostCreateUI has run.
        if (m_PlayerMusic != null)
            m_PlayerMusic.release();
        if (m_PlayerVoice != null)
            m_PlayerVoice.release();
    }

    /**
     * @brief 定时器事件
     * @param cWhoSend 消息发送者
     */
    private void OnTimer_Play(String strID, Object cWhoSend, Object cEventData) {
        /* 底片数目 */
        int nPicCount = m_PrjInfo.m_ListLayer[0].m_ListPic.size();
        // A frame index past the end, including the one DestoryUI sets, makes the tick do nothing.
        if (m_PlayFrameIndex >= nPicCount)
            return;
        /* 获取当前时间 */
        long lTimeNow = m_PlayerMusic.isPlaying() ? m_PlayerMusic.getCurrentPosition() : System.currentTimeMillis() - m_PlayTimeStart;
        /* 播放图片 */
        CMPicInfo cPicInfo = m_PrjInfo.m_ListLayer[0].m_ListPic.get(m_PlayFrameIndex);
        /* 检测播放状态 */
        long lTimeOffset = m_PrjInfo.m_Duration * m_PlayLoopIndex + cPicInfo.m_OrderTime + (cPicInfo.m_TimeSpan > 0 ? cPicInfo.m_TimeSpan : m_PrjInfo.m_FrameRate);
        // While music plays its position is the clock, keeping pictures in step with the audio;
        // otherwise elapsed wall time is used. A frame ends at m_Duration × loop + m_OrderTime +
        // its span (the default m_FrameRate when m_TimeSpan is 0, as in UpdateDuration). With
        // duration 10000, loop 1, order time 3000 and span 2000, the frame advances at 15000 ms.
        if (lTimeNow < lTimeOffset)
            return;
        /* 播放下一帧 */
        ++m_PlayFrameIndex;
        // Passing the last picture ends a loop. With m_LoopCount 2, finishing loop 1 raises the
        // loop index to 2, which stops playback, resets both counters and selects the first
        // picture. Otherwise the next loop starts again at picture 0.
        if (m_PlayFrameIndex >= nPicCount) {
            ++m_PlayLoopIndex;
            /* 判断播放需完成 */
            if (m_PlayLoopIndex >= m_PrjInfo.m_LoopCount) {
                m_PlayFrameIndex = 0;
                m_PlayLoopIndex = 0;
                StopPlay();
                m_FRMEdit.m_TEditViewPlay.m_TEditRecord.StopVoiceRecord();
                ShowLoopInfo();
                m_FRMEdit.SelectPicInfo(m_PlayFrameIndex);
                return;
            }
            ShowLoopInfo();
            m_PlayFrameIndex = 0;
        }
        // Selecting the next frame through FRMEdit moves the list selection on.
        m_FRMEdit.SelectPicInfo(m_PlayFrameIndex);
    }
    /**
     * @brief 显示循环信息
     */
    public void ShowLoopInfo() {
        // The loop number is shown 1-based, e.g. "2 / 3" during loop index 1 of three.
        m_VLabelLoopInfo.vSetText(String.format(Locale.CHINA, "%d / %d", m_PlayLoopIndex + 1, m_PrjInfo.m_LoopCount));
    }
    /**
     * @brief 开始播放
     */
    public void StartPlay(boolean bPlayFirst, boolean bMute) {
        // A second start while already playing is ignored.
        if (m_VCheckPlay.vGetCheck())
            return;
        m_VCheckPlay.vSetCheck(true);
        // Clicks on list items and the play-first button are disabled until StopPlay turns them
        // back on.
        m_FRMEdit.m_TEditPicList.EnableSelectClick(false);
        m_VButtonPlayFirst.vSetEnable(false);
        /* 判断播放位置 */
        int nPicCount = m_PrjInfo.m_ListLayer[0].m_ListPic.size();
        if (bPlayFirst) {
            /* 从头播放 */
            m_PlayLoopIndex = 0;
            m_PlayFrameIndex = 0;
            m_FRMEdit.SelectPicInfo(m_PlayFrameIndex);
        }
        else {
            // Playback resumes at the selected picture; a selection outside the base layer starts
            // at picture 0.
            int nSelectIndex = m_FRMEdit.m_TEditPicList.m_VListPicInfo.vGetSelectIndex();
            /* 判断播放位置 */
            if (nSelectIndex >= 0 && nSelectIndex < nPicCount)
                m_PlayFrameIndex = nSelectIndex;
            else
                m_PlayFrameIndex = 0;
            /* 检测是否播放需要重置 */
            if (m_PlayFrameIndex == nPicCount - 1) {
                // Starting on the last picture of the last loop wraps to picture 0 of loop 0.
                // Otherwise m_PlayLoopIndex keeps its value from the previous playback.
                if (m_PlayLoopIndex >= m_PrjInfo.m_LoopCount - 1) {
                    m_PlayLoopIndex = 0;
                    m_PlayFrameIndex = 0;
                }
            }
        }
        long lPlayTimeOffset = 0;
        long lTimeNow = System.currentTimeMillis();
        /* 计算播放时间差 */
        if (m_PlayFrameIndex < nPicCount) {
            CMPicInfo cPicInfo = m_PrjInfo.m_ListLayer[0].m_ListPic.get(m_PlayFrameIndex);
            // The start time is moved back by the frame's offset, so elapsed wall time already
            // equals that offset. For example, with m_Duration 10000, loop 1 and order time 3000,
            // the offset is 13000 and the start lies 13 s before now. The same offset is the
            // players' seek position.
            lPlayTimeOffset = m_PrjInfo.m_Duration * m_PlayLoopIndex + cPicInfo.m_OrderTime;
            m_PlayTimeStart = lTimeNow - lPlayTimeOffset;
        }
        else
            m_PlayTimeStart = lTimeNow;
        /* 开始播放 */
        m_TimerPlay.vResume();
        /* 刷新循环信息 */
        ShowLoopInfo();
        // When muted, no audio starts, so OnTimer_Play uses wall time as its clock.
        if (!bMute) {
            /* 播放音乐 */
            if (!m_PrjInfo.m_MusicPath.isEmpty()) {
                // If preparing the music fails, the exception is printed and playback continues
                // without music.
                try {
                    m_PlayerMusic.reset();
                    m_PlayerMusic.setDataSource(m_PrjInfo.m_MusicPath);
                    m_PlayerMusic.setVolume(CMMainData.gMovieBackVolume, CMMainData.gMovieBackVolume);
                    m_PlayerMusic.prepare();
                    m_PlayerMusic.seekTo((int) lPlayTimeOffset);
                    m_PlayerMusic.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!m_PrjInfo.m_VoicePath.isEmpty()) {
                // A voice file that fails to load is printed and skipped in the same way, leaving
                // picture playback running.
                try {
                    String strFilePath = CMMainData.GetExternalStoragePath(m_PrjInfo.GetVoiceWavePath());
                    m_PlayerVoice.reset();
                    m_PlayerVoice.setDataSource(strFilePath);
                    m_PlayerVoice.setVolume(1.0f, 1.0f);
                    m_PlayerVoice.prepare();
                    m_PlayerVoice.seekTo((int) lPlayTimeOffset);
                    m_PlayerVoice.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * @brief 停止播放
     */
    public void StopPlay() {
        /* 停止播放 */
        m_PlayerMusic.stop();
        m_PlayerVoice.stop();
        m_TimerPlay.vPause();
        // Clearing the check makes the next checkbox click start playback again. The play-first
        // button and list clicks are re-enabled alongside it.
        m_VCheckPlay.vSetCheck(false);
        m_VButtonPlayFirst.vSetEnable(true);
        m_FRMEdit.m_TEditPicList.EnableSelectClick(true);
        /* 停止录制 */
        m_FRMEdit.m_TEditViewPlay.m_TEditRecord.StopVoiceRecord();
    }

    /**
     * @brief 复选框选项操作事件回调
     * @param strID 控件ID
     * @param cWhoSend 消息发送者
     * @param cEventData 事件数据
     */
    private void OnClick_Check_Play(String strID, Object cWhoSend, Object cEventData) {
        /* 播放状态切换 */
        if (m_VCheckPlay.vGetCheck())
            StopPlay();
        else
            StartPlay(false, false);
    }

    /**
     * @brief 按钮选项操作事件回调
     * @param strID 控件ID
     * @param cWhoSend 消息发送者
     * @param cEventData 事件数据
     */
    private void OnClick_Button_PlayFirst(String strID, Object cWhoSend, Object cEventData) {
        // Restarts playback from the first picture of the first loop.
        StartPlay(true, false);
    }
}
