/*
 * Wraps a VideoView so its layout comes from a JSON style through EORInfo and its playback is
 * reported to an IRPlayerDelegate. vCreate lays out the view, starts a repeating CRMainTimer whose
 * ticks push the current position and duration to the delegate, and installs prepared and
 * completion listeners that cache the MediaPlayer, report start, time and end, and resume or pause
 * that timer. The action methods wrap VideoView calls and keep m_IsStop and the timer in step with
 * them. vStop, vPause, vResume and vReStart use m_Timer, which exists only after vCreate has run
 * with a non-null style.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.velravia.app.frame.delegate.IRPlayerDelegate;
import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.inc.IDFrameEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

//EV
public class CVPlayer extends VideoView implements IRView
{
    //TYPE
    public EORInfo v_Info = new EORInfo();

    //VAR
    //控制
    protected MediaController m_Controller = null;
    //定时器
    protected CRMainTimer m_Timer = null;
    /**
     * Interval passed to CRMainTimer for the timer that reports playback time.
     */
    public static final long TIMER_UPDATE = 500;
    //播放器
    private MediaPlayer m_MediaPlayer;
    /**
     * Set true by completion and vStop, and false by prepare, vPlay, vResume and vReStart; vPause
     * leaves it unchanged, so a paused video reads as neither playing nor stopped.
     */
    protected boolean m_IsStop = false;
    /**
     * Kept here because a MediaPlayer only exists after prepare; onPrepared applies this value to
     * each newly prepared player.
     */
    private float m_Volume = 1.0f;
    //事件
    protected IRPlayerDelegate v_EventPlayer = null;

    /**
     * This constructor skips vCreate, so no layout, timer or listeners are set up.
     */
    public CVPlayer(Context context)
    {
        super(context);
    }

    //LIFECYCLE
    public CVPlayer(String name, String jsStyle, ViewGroup parent)
    {
        super(parent.getContext());
        // The String style is parsed first; if it is not valid JSON, nothing is created.
        vCreate(name, jsStyle, parent);
    }
    public CVPlayer(String name, JSONObject jsStyle, ViewGroup parent)
    {
        super(parent.getContext());
        vCreate(name, jsStyle, parent);
    }
    public void vCreate(String name, JSONObject jsStyle, ViewGroup parent)
    {
        v_Info.vLoadJson(name, jsStyle, parent);
        // With a null style only the name and parent are loaded; no layout, timer or listeners are
        // installed.
        if (jsStyle==null) return;
        v_Info.vSetLayout(this);
        //侦听
        m_Timer = new CRMainTimer(TIMER_UPDATE, -1, new IDFrameEventHandler() {
            @Override
            public void onCallback(String method, Object sender, Object info) {
                // A tick does nothing until a delegate is set, and it reads the position live from
                // the VideoView.
                if (v_EventPlayer!=null) {
                    CVPlayer player = CVPlayer.this;
                    v_EventPlayer.vOnPlayer_UpdateTime(player, "player", player.getCurrentPosition(), player.getDuration(), null);
                }
            }
        }, null);
        m_Timer.vStart(false);

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Cached so that vSetVolume can reach the player after it is prepared.
                m_MediaPlayer = mp;
                m_MediaPlayer.setVolume(m_Volume, m_Volume);
                if (v_EventPlayer != null) {
                    v_EventPlayer.vOnPlayer_Start(CVPlayer.this, "player");
                    // Reports position 0 with the real duration right away, so the delegate does
                    // not have to wait for the first timer tick.
                    v_EventPlayer.vOnPlayer_UpdateTime(CVPlayer.this, "player", 0, mp.getDuration(), null);
                }
                m_Timer.vResume();
                m_IsStop = false;
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_MediaPlayer = mp;
                // Marked stopped before the delegate runs, so vIsStop already returns true inside
                // vOnPlayer_End.
                m_IsStop = true;
                if (m_MediaPlayer != null) {
                    int iDur = 0;
                    try {
                        iDur = mp.getDuration();
                        if (v_EventPlayer != null) {
                            // Reports position equal to duration, so the delegate shows full
                            // progress even if the last tick came earlier.
                            v_EventPlayer.vOnPlayer_UpdateTime(CVPlayer.this, "player", iDur, iDur, null);
                            v_EventPlayer.vOnPlayer_End(CVPlayer.this, "player");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // iDur stays 0 when getDuration threw before assigning, so that failure also
                    // leads to suspend.
                    if (iDur <= 0) {
                        //另一种播放器的释放机制
                        CVPlayer.this.suspend();
                    }
                }
                // Pausing stops time updates after the end; onPrepared resumes the timer for the
                // next video.
                m_Timer.vPause();
            }
        });
    }
    public void vCreate(String name, String jsStyle, ViewGroup parent)
    {
        JSONObject json = null;
        try {
            json = new JSONObject(jsStyle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) return;
        vCreate(name, json, parent);
    }

    //ACTION
    //正常播放
    public void vPlay(String pathVideo)
    {
        try {
            // A clip that is still playing is suspended before the new path is set. Any Throwable
            // is only printed, so a failed play leaves m_IsStop unchanged.
            if (isPlaying())
                suspend();
            setVideoPath(pathVideo);
            requestFocus();
            // Called before prepare finishes; VideoView starts playback once the player is
            // prepared, which then fires onPrepared.
            start();
            m_IsStop = false;
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    //获取音量
    public final float vGetVolume()
    {
        return m_Volume;
    }
    //设置音量
    public final void vSetVolume(float v)
    {
        try {
            // Stored even without a player, so a volume set before prepare takes effect in
            // onPrepared.
            m_Volume = v;
            if (m_MediaPlayer != null)
                m_MediaPlayer.setVolume(m_Volume, m_Volume);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //停止播放
    public void vStop()
    {
        m_Timer.vStop();
        suspend();
        m_IsStop = true;
    }
    //暂停播放
    public void vPause()
    {
        // The timer is paused first, then one last position is sent so the delegate shows exactly
        // where playback paused.
        m_Timer.vPause();
        if (v_EventPlayer != null) {
            v_EventPlayer.vOnPlayer_UpdateTime(CVPlayer.this, "player", getCurrentPosition(), getDuration(), null);
        }
        pause();
    }
    //恢复播放
    public void vResume()
    {
        start();
        m_IsStop = false;
        m_Timer.vResume();
    }
    //重新播放
    public void vReStart()
    {
        // Rewinds to 0 and plays without reloading the path.
        seekTo(0);
        start();
        m_IsStop = false;
        m_Timer.vResume();
    }
    //跳转到
    public void vSeekTo(int iPos)
    {
        // The delegate is told immediately rather than at the next tick; vSetPosition seeks
        // without this notice.
        seekTo(iPos);
        if (v_EventPlayer != null) {
            v_EventPlayer.vOnPlayer_UpdateTime(CVPlayer.this, "player", getCurrentPosition(), getDuration(), null);
        }
    }
    //获取总时间
    public final int vGetDuration()
    {
        return getDuration();
    }
    //获取播放位置
    public final int vGetPosition()
    {
        return getCurrentPosition();
    }
    //设置播放位置
    public final void vSetPosition(int pos)
    {
        seekTo(pos);
    }
    //是否正在播放
    public final boolean vIsPlaying()
    {
        return isPlaying();
    }
    //播放是否结束
    public final boolean vIsStop()
    {
        return m_IsStop;
    }

    //EVENT
    //设置播放器委托
    public void vSetPlayerDelegate(IRPlayerDelegate delegate)
    {
        v_EventPlayer = delegate;
    }

    public final void vSetRect(EORInfo rect) {
        // Copies only position and size from the given info into this view's layout.
        v_Info.vSetRect(this, rect.v_PosX, rect.v_PosY, rect.v_Width, rect.v_Height);
    }

    //IRView
    @Override
    public String vGetName() {
        return v_Info.v_Name;
    }
    @Override
    public EORInfo vGetInfo() {
        return v_Info;
    }
    @Override
    public void vSetRect(float posX, float posY, float width, float height) {
        v_Info.vSetRect(this, posX, posY, width, height);
    }
    @Override
    public void vSetSize(float width, float height) {
        v_Info.vSetSize(this, width, height);
    }
    @Override
    public void vSetPos(float posX, float posY) {
        v_Info.vSetPos(this, posX, posY);
    }
    @Override
    public void vSetVisible(boolean visible) {
        // Hiding uses INVISIBLE, so the view keeps its layout space.
        if (visible) setVisibility(View.VISIBLE);
        else setVisibility(View.INVISIBLE);
    }
    @Override
    public void vSetEnable(boolean enable) {
        setEnabled(enable);
    }
    @Override
    public boolean vGetVisible() {
        return getVisibility()==View.VISIBLE;
    }
    @Override
    public boolean vGetEnable() {
        return isEnabled();
    }
}
