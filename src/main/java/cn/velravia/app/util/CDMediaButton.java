/*
 * Sets up reception of hardware media-button events in one of four alternative ways, each storing
 * the given context. CreateMediaButton registers CDMediaButtonReceiver through AudioManager, and
 * CreateMediaButton1 builds a platform MediaSession held only in a local variable.
 * CreateMediaButton3 requests music audio focus, then builds a MediaSessionCompat that logs button
 * intents. CreateMediaButton2 enables the receiver component, prepares a broadcast PendingIntent,
 * and builds a MediaSessionCompat whose callback runs on the main thread and forwards intents to
 * the support library's MediaButtonReceiver. DestoryMediaButton releases only the session in
 * m_MediaSession, so after several variants only the last compat session is released.
 */
package cn.velravia.app.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import cn.velravia.app.inc.CDLog;

public class CDMediaButton
{
    /**
     * Tag shared by every session built here.
     */
    private final String SESSION_TAG = "EO_MEDIA_BUTTON_SESSION_CONTROL";

    private AudioManager m_AudioManager;
    private ComponentName m_ComponentName;

    // 媒体会话
    private MediaSessionCompat m_MediaSession;

    /**
     * Set only by CreateMediaButton2, bound to the main looper.
     */
    private Handler m_Handler;

    // 上下文对象
    private Context m_Context;
    /**
     * Broadcast aimed at CDMediaButtonReceiver. FLAG_CANCEL_CURRENT with request code 0 cancels
     * any earlier matching PendingIntent before a new one is made.
     */
    private PendingIntent m_PendingIntent;


    // 通过 AudioManager 注册媒体按键广播接收器
    public void CreateMediaButton(Context context) {
        m_Context = context;

        m_AudioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
        m_ComponentName = new ComponentName(m_Context.getPackageName(), CDMediaButtonReceiver.class.getName());
        m_AudioManager.registerMediaButtonEventReceiver(m_ComponentName);
    }

    /**
     * The session lives only in a local variable, so DestoryMediaButton has nothing to release for
     * it.
     */
    public void CreateMediaButton1(Context context) {
        m_Context = context;

        MediaSession mediaSession = new MediaSession(m_Context, SESSION_TAG);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                // 暂不处理，直接消费该事件
                return true;
            }
        });
        mediaSession.setActive(true);
    }

    public void CreateMediaButton3(Context context) {
        m_Context = context;

        m_AudioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
        m_ComponentName = new ComponentName(m_Context.getPackageName(), CDMediaButtonReceiver.class.getName());

        // 请求音频焦点
        AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                CDLog._td("onAudioFocusChange");
            }
        };

        // The focus result only decides whether a version message is logged; the session below is
        // created whether or not focus is granted.
        int result = m_AudioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CDLog._td(">= 21"); //Build.VERSION.SDK_INT = 23 是 android 6.0 版本
            } else {
                CDLog._td("< 21");
            }
        }

        // The receiver component is handed to the session, and the last argument passes no
        // PendingIntent.
        m_MediaSession = new MediaSessionCompat(m_Context, SESSION_TAG, m_ComponentName, null);
        m_MediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        m_MediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String intentAction = mediaButtonEvent.getAction();
                CDLog._td("**** MEDIA_BUTTON: " + intentAction);
                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                }
                // Returning true reports every button intent as handled, whatever its action.
                return true;
            }
        });
        m_MediaSession.setActive(true);
    }

    public void CreateMediaButton2(Context context) {
        m_Context = context;

        m_ComponentName = new ComponentName(m_Context.getPackageName(), CDMediaButtonReceiver.class.getName());
        // Enables the receiver component at runtime, and DONT_KILL_APP keeps the running process
        // alive through the change.
        m_Context.getPackageManager().setComponentEnabledSetting(m_ComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(m_ComponentName);

        m_PendingIntent = PendingIntent.getBroadcast(m_Context, 0, mediaButtonIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Passed along with the callback below, so button events are delivered on the main thread.
        m_Handler = new Handler(Looper.getMainLooper());
        m_MediaSession = new MediaSessionCompat(m_Context, SESSION_TAG, m_ComponentName, null);
        m_MediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        m_MediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String intentAction = mediaButtonEvent.getAction();
                CDLog._td("**** MEDIA_BUTTON: " + intentAction);
                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                }

                // After logging, hands the intent to the support library receiver using the stored
                // context.
                new MediaButtonReceiver().onReceive(m_Context, mediaButtonEvent);
                return true;
            }
        }, m_Handler);

        if (!m_MediaSession.isActive()) {
            m_MediaSession.setActive(true);
        }
    }

    /**
     * The field is not cleared after release, and sessions made by CreateMediaButton1 are not
     * covered.
     */
    public void DestoryMediaButton() {
        if (m_MediaSession != null) {
            m_MediaSession.release();
        }
    }
}
