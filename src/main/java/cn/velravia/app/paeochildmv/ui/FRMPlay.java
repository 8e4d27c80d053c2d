/*
 * Plays the current project's rendered movie and manages the top and bottom tool panels laid over
 * it. The player delegate drives the UI: the start callback enables the play toggle, time updates
 * refresh the seek bar and time label, and the end callback rewinds the display and pins the
 * panels visible. m_TimerSwitchBarTick is shared by the switch timer, SwitchBar and the playback
 * handlers. It counts timer ticks while the panels are up and toggles them after 16, and -1 turns
 * the countdown off. Panel visibility changes only inside SwitchBar, which fades both panels with
 * the two alpha animations.
 */
package cn.velravia.app.paeochildmv.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRActivityResult;
import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRMainTimer;
import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.frame.CVPlayer;
import cn.velravia.app.frame.CVSeekBarEx;
import cn.velravia.app.frame.EORInfo;
import cn.velravia.app.frame.delegate.IRPlayerDelegate;
import cn.velravia.app.frame.effect.CRAniAlpha;
import cn.velravia.app.inc.IDEventHandler;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 视频播放
 */
public class FRMPlay extends CVFrame
{
    private CVPanel m_VPanelToolTop;                                    // 顶部工具面板
    private CVPanel m_VPanelToolBottom;                                 // 底部时间条和状态
    private CVPanel m_VPanelBorder;                                     // 边框
    /**
     * Display only: it is disabled at creation, and ShowMovieTime sets its range and value from
     * player time.
     */
    private CVSeekBarEx m_VSeekBarTime;                                 // 进度条
    private CVLabel m_VLabelTime;                                       // 时间
    private CVCheck m_VCheckPlay;                                       // 播放按钮
    private CVPlayer m_VMoviePlay;                                      // 视频播放器

    /**
     * True while the panels are shown or fading in; SwitchBar reads it to choose a direction and
     * then flips it.
     */
    private boolean m_ShowToolPanel;                                    // 显示工具栏
    private CRAniAlpha m_AniAlphaShow;                                  // 显示动画
    private CRAniAlpha m_AniAlphaHide;                                  // 隐藏动画
    /**
     * -1 means the countdown is off; 0 or more counts timer ticks since the countdown was last
     * reset, and reaching 16 calls SwitchBar.
     */
    private int m_TimerSwitchBarTick;                                   // 计数器，16次后切换
    private CRMainTimer m_TimerSwitchBar;                               // 切换定时器

    private FRMTips m_FrameTips;                                        // 提示框
    /**
     * Read once in the constructor from CMMainData's current project; playback, save and share all
     * take the movie path from this object.
     */
    private CMPrjInfo m_PrjInfo;                                        // 活动数据

    // 构造函数
    public FRMPlay(ViewGroup _parent)
    {
        super(_parent, "ui/ui_frm_play.txt");

        // Starts true, so the first SwitchBar call fades the panels out.
        m_ShowToolPanel = true;
        m_AniAlphaShow = new CRAniAlpha(null, 500);
        m_AniAlphaHide = new CRAniAlpha(null, 1000);
        // -1 keeps the countdown off until vOnBeShow starts playback.
        m_TimerSwitchBarTick = -1;

        // 边框居中
        m_VPanelBorder = (CVPanel) v_Container.vFindChild("PN_BORDER");
        m_VPanelBorder.v_Info.vAlignView(m_VPanelBorder, null, EORInfo.EO_CENTER | EORInfo.EO_MIDDLE, 0, 0);
        m_VPanelToolTop = (CVPanel) v_Container.vFindChild("PN_TOOL_TOP");
        m_VPanelToolBottom = (CVPanel) v_Container.vFindChild("PN_TOOL_BOTTOM");
        ((CVButton) v_Container.vFindChild("BT_BACK")).vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                OnClick_Button_Back(_name, _sender, _param);
            }
        });
        ((CVButton) v_Container.vFindChild("BT_HELP")).vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                FRMMain.GHandle().ShowHelp();
            }
        });
        ((CVButton) v_Container.vFindChild("BT_MOVIE_TOOL")).vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                OnClick_Button_MovieTool(_name, _sender, _param);
            }
        });
        ((CVButton) v_Container.vFindChild("BT_SHARE")).vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                // BT_SHARE runs the save-to-gallery handler.
                OnClick_Button_Save(_name, _sender, _param);
            }
        });

        CreateUI_MoviePlayer();
        CreateUI_MovieTool();

        m_PrjInfo = CMMainData.GHandle().m_PrjCurrent;

        // Each animation targets both panels, so they fade together: show goes from alpha 0 to 1,
        // hide from 1 to 0.
        m_AniAlphaShow.vAddTarget(m_VPanelToolTop, 0, 1);
        m_AniAlphaShow.vAddTarget(m_VPanelToolBottom, 0, 1);
        m_AniAlphaHide.vAddTarget(m_VPanelToolTop, 1, 0);
        m_AniAlphaHide.vAddTarget(m_VPanelToolBottom, 1, 0);

        // 定时器
        m_TimerSwitchBar = CRMainTimer.vCreateTimer(500, Integer.MAX_VALUE, new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                OnTimer_SwitchBar(_name, _sender, _param);
            }
        }, null);

        // The tips panel is attached as a child of the centered border panel.
        m_FrameTips = new FRMTips(m_VPanelBorder);
    }

    // 显示事件
    @Override
    public void vOnBeShow(Object _param)
    {
        // 视频文件路径
        String strPathAvc = CMMainData.GetExternalStoragePath(m_PrjInfo.GetMoviePath());

        // 开始播放
        m_VMoviePlay.vPlay(strPathAvc);
        // Restarts the countdown from zero; after 16 timer ticks SwitchBar toggles the panels.
        m_TimerSwitchBarTick = 0;
    }

    // 关闭事件
    @Override
    public void vOnUnLoad()
    {
        // Stops tick callbacks once the frame is closed.
        m_TimerSwitchBar.vStop();
    }

    // 点击返回按钮
    private void OnClick_Button_Back(String _name, Object _sender, Object _param)
    {
        FRMMain.GHandle().ShowFrame(FRMMain.FRAME_INDEX, FRMMain.FRAME_ANI_LEFT);
    }

    ///////////////////////////////////////////////////////////

    // 创建影片工具栏
    private void CreateUI_MovieTool()
    {
        // 进度条
        m_VSeekBarTime = (CVSeekBarEx) v_Container.vFindChild("SKB_MOVIE");
        // Disabled so the user cannot drag it; it only mirrors the playback position.
        m_VSeekBarTime.vSetEnable(false);

        // 进度
        m_VLabelTime = (CVLabel) v_Container.vFindChild("LB_TIME");

        // 播放按钮
        m_VCheckPlay = (CVCheck) v_Container.vFindChild("CHK_PLAY");
        // Auto-check is off, so a click does not flip the state; OnCheck_Button_Play reads the
        // pre-click state and flips it itself with vSwichCheck.
        m_VCheckPlay.vSetAutoCheck(false);
        m_VCheckPlay.vSetClickListener(new IDFrameEventHandler()
        {
            @Override
            public void onCallback(String _name, Object _sender, Object _param)
            {
                OnCheck_Button_Play(_name, _sender, _param);
            }
        });
        m_VCheckPlay.vSetCheck(false);
        // Stays disabled until OnMovie_Start, so the toggle cannot act before the player reports a
        // start.
        m_VCheckPlay.setEnabled(false);
    }

    ///////////////////////////////////////////////////////////

    // 创建视频播放器
    private void CreateUI_MoviePlayer()
    {
        m_VMoviePlay = (CVPlayer) v_Container.vFindChild("AVP_MOVIE");
        m_VMoviePlay.vSetPlayerDelegate(new IRPlayerDelegate()
        {
            // 播放开始时回调
            @Override
            public void vOnPlayer_Start(Object sender, String pathName)
            {
                OnMovie_Start(sender, pathName);
            }

            // 播放时回调
            @Override
            public void vOnPlayer_UpdateTime(Object sender, String pathName, long timePos, long duration, Object param)
            {
                // Times arrive as long and are narrowed to int; a negative value would make
                // ShowMovieTime query the player instead.
                ShowMovieTime((int) timePos, (int) duration);
            }

            // 播放结束时回调
            @Override
            public void vOnPlayer_End(Object sender, String pathName)
            {
                OnMovie_End(sender, pathName);
            }
        });
    }

    // 更新进度条时间
    // _timePos 当前时间，小于0时取播放器当前位置
    // _duration 总时间，小于0时取播放器总时长
    private void ShowMovieTime(int _timePos, int _duration)
    {
        // Negative arguments fall back to the player's own values; for example, OnMovie_End passes
        // (0, -1) to show zero against the full length, with the bar at its start.
        if (_timePos < 0)
            _timePos = m_VMoviePlay.vGetPosition();
        if (_duration < 0)
            _duration = m_VMoviePlay.vGetDuration();
        // The range is reset on every update, so a duration that changes during playback is picked
        // up.
        m_VSeekBarTime.vSetRange(0, _duration);
        m_VSeekBarTime.vSetValue(_timePos);
        // The label reads current / total, with both values formatted by CMMainData.GetMovieTime.
        m_VLabelTime.vSetText(String.format(Locale.CHINA, "%s / %s", CMMainData.GetMovieTime(_timePos, false),
                CMMainData.GetMovieTime(_duration, false)));
    }

    // 切换上下面板
    private void SwitchBar()
    {
        // Both fades are stopped first so that only one fade drives the panels at a time.
        m_AniAlphaShow.vStop();
        m_AniAlphaHide.vStop();

        if (m_ShowToolPanel)
        {
            m_AniAlphaHide.vStart(new IDEventHandler()
            {
                @Override
                public void onCallback(Object sender, String funcName, String pathName, int iParam, Object oParam,
                                       Object result)
                {
                    // The panels are hidden only when the fade-out completes, so they stay visible
                    // while fading.
                    m_VPanelToolTop.vSetVisible(false);
                    m_VPanelToolBottom.vSetVisible(false);
                }
            }, null);
        }
        else
        {
            // The panels must be visible before the fade-in starts, or the fade could not be seen.
            m_VPanelToolTop.vSetVisible(true);
            m_VPanelToolBottom.vSetVisible(true);

            m_AniAlphaShow.vStart(new IDEventHandler()
            {
                @Override
                public void onCallback(Object sender, String funcName, String pathName, int iParam, Object oParam,
                                       Object result)
                {
                }
            }, null);
        }
        m_ShowToolPanel = !m_ShowToolPanel;

        // Each time the bars are shown, the countdown restarts from zero; hiding them stops it.
        // Callers that want the bars to stay up set the tick to -1 after this call.
        if (m_ShowToolPanel)
            m_TimerSwitchBarTick = 0;
        else
            m_TimerSwitchBarTick = -1;
    }

    // 播放影片开始事件
    private void OnMovie_Start(Object sender, String pathName)
    {
        // Marks the toggle checked, which OnCheck_Button_Play treats as playing.
        m_VCheckPlay.setEnabled(true);
        m_VCheckPlay.vSetCheck(true);
    }

    // 播放影片停止事件
    private void OnMovie_End(Object sender, String pathName)
    {
        ShowMovieTime(0, -1);
        m_VCheckPlay.vSetCheck(false);
        // Forcing the flag false makes SwitchBar take the show branch, which sets the tick to 0;
        // resetting it to -1 afterwards keeps the panels up after the movie ends.
        m_ShowToolPanel = false;
        SwitchBar();
        m_TimerSwitchBarTick = -1;
    }

    ///////////////////////////////////////////////////////////

    // 计数满16次后切换状态条
    private void OnTimer_SwitchBar(String _name, Object _sender, Object _param)
    {
        // Ticks are ignored until vOnBeShow, a resume or a SwitchBar show resets the tick to 0.
        if (m_TimerSwitchBarTick < 0)
            return;

        m_TimerSwitchBarTick++;
        // Example: counting from 0, the 16th tick reaches 16, turns the countdown off and toggles
        // the panels; if they were showing, SwitchBar hides them and leaves the tick at -1.
        if (m_TimerSwitchBarTick >= 16)
        {
            m_TimerSwitchBarTick = -1;
            SwitchBar();
        }
    }

    // 播放按钮
    private void OnCheck_Button_Play(String _name, Object _sender, Object _param)
    {
        // Checked means playing (see OnMovie_Start); since auto-check is off, this is the state
        // before the click.
        if (m_VCheckPlay.vGetCheck())
        {
            if (!m_VMoviePlay.vIsStop())
                m_VMoviePlay.vPause();
            // Pausing shows the panels and pins them with -1, as OnMovie_End does.
            m_ShowToolPanel = false;
            SwitchBar();
            m_TimerSwitchBarTick = -1;
        }
        else
        {
            // A stopped player, for example after the movie ended, restarts from the beginning;
            // otherwise playback resumes where it paused, and the countdown restarts so the panels
            // hide again.
            if (m_VMoviePlay.vIsStop())
                m_VMoviePlay.vReStart();
            else
                m_VMoviePlay.vResume();
            m_TimerSwitchBarTick = 0;
        }
        // Flips the toggle by hand to match the new playback state.
        m_VCheckPlay.vSwichCheck();
    }

    // 工具按钮
    private void OnClick_Button_MovieTool(String _name, Object _sender, Object _param)
    {
        // A manual toggle; showing the panels through SwitchBar restarts the countdown, so panels
        // shown this way also hide on their own.
        SwitchBar();
    }

    ///////////////////////////////////////////////////////////

    // 保存视频到相册
    private void OnClick_Button_Save(String _name, Object _sender, Object _param)
    {
        // Asks the Android media scanner to index the movie file so gallery apps list it; no MIME
        // type is passed, so the scanner infers it from the file.
        MediaScannerConnection.scanFile(getContext(), new String[]{CMMainData.GetExternalStoragePath(m_PrjInfo.GetMoviePath())}, null, new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
            }
        });

        // The tip appears right away, without waiting for the scan to finish.
        m_FrameTips.ShowTips("FRAME_PLAY_SAVE_INFO1");
    }

    ///////////////////////////////////////////////////////////

    // 分享
    private void OnClick_Button_Share(String _name, Object _sender, Object _param)
    {
        // 视频地址
        Uri uriMovie = Uri.parse(CMMainData.GetExternalStoragePath(m_PrjInfo.GetMoviePath()));

        // 发送
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        imageUris.add(uriMovie);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // The single video URI travels in the list-valued EXTRA_STREAM that ACTION_SEND_MULTIPLE
        // uses, and the video/mp4 type limits the chooser to apps that accept it.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType("video/mp4");

        Intent intentChooser = Intent.createChooser(intent, "分享到");
        try
        {
            // Launched through CRActivityResult under the tag SHARE_FILE_MOVIE; the result
            // delegate does nothing, and the catch below leaves the screen unchanged when no
            // activity can handle the chooser.
            CRActivityResult.GHandle().createActivityResult(CRAppInfo.gActivity, intentChooser,
                    "SHARE_FILE_MOVIE", null, new CRActivityResult.IRActivityResultDelegate()
                    {
                        @Override
                        public void vOnActivityResult(String _sign, Object _obj, Object _param, int _activityRequestCode,
                                                      int _resultCode, Intent _data)
                        {
                        }
                    });
        } catch (ActivityNotFoundException _exp)
        {
        }
    }
    ///////////////////////////////////////////////////////////
}
