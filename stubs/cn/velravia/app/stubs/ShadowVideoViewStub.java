package cn.velravia.app.stubs;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's VideoView (replaces Robolectric's ShadowVideoView, which only records
 * calls; a SurfaceView, so on the surface stand-in): like the real view it plays its file through a
 * MediaPlayer, here Robolectric's, told the movie's length read from the file the muxer stand-in
 * wrote. Preparing, position, pause, seek and the completion callback then follow the main
 * looper's clock as on a device.
 */
@Implements(VideoView.class)
public class ShadowVideoViewStub extends ShadowSurfaceViewStub
{
	private MediaPlayer.OnPreparedListener m_OnPrepared;
	private MediaPlayer.OnCompletionListener m_OnCompletion;
	private MediaPlayer.OnErrorListener m_OnError;
	private MediaPlayer m_Player;
	private String m_Path;
	private boolean m_Prepared;
	private boolean m_Playing;

	@Implementation
	protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		m_OnPrepared = listener;
	}

	@Implementation
	protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		m_OnCompletion = listener;
	}

	@Implementation
	protected void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		m_OnError = listener;
	}

	@Implementation
	protected void setVideoPath(String path)
	{
		release();
		m_Path = path;
	}

	@Implementation
	protected void start()
	{
		m_Playing = true;
		if (m_Player == null && m_Path != null)
		{
			open();
		}
		else if (m_Prepared)
		{
			m_Player.start();
		}
	}

	private void open()
	{
		long micros = ShadowMediaMuxerStub.read(new File(m_Path), -1, null);
		if (micros >= 0)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_Path), new ShadowMediaPlayer.MediaInfo((int) (micros / 1000), 0));
		}
		m_Player = new MediaPlayer();
		m_Player.setOnPreparedListener(mp -> {
			m_Prepared = true;
			if (m_OnPrepared != null)
			{
				m_OnPrepared.onPrepared(mp);
			}
			if (m_Playing)
			{
				mp.start();
			}
		});
		m_Player.setOnCompletionListener(mp -> {
			m_Playing = false;
			if (m_OnCompletion != null)
			{
				m_OnCompletion.onCompletion(mp);
			}
		});
		m_Player.setOnErrorListener((mp, what, extra) -> m_OnError != null && m_OnError.onError(mp, what, extra));
		try
		{
			m_Player.setDataSource(m_Path);
			m_Player.prepareAsync();
		}
		catch (Exception e)
		{
			release(); // a file no player can open: nothing plays, as on a device
		}
	}

	private void release()
	{
		if (m_Player != null)
		{
			m_Player.release();
		}
		m_Player = null;
		m_Prepared = false;
		m_Playing = false;
	}

	@Implementation
	protected void pause()
	{
		m_Playing = false;
		if (m_Prepared && m_Player.isPlaying())
		{
			m_Player.pause();
		}
	}

	@Implementation
	protected void suspend()
	{
		release();
	}

	@Implementation
	protected void stopPlayback()
	{
		release();
	}

	@Implementation
	protected boolean isPlaying()
	{
		return m_Prepared && m_Player.isPlaying();
	}

	@Implementation
	protected void seekTo(int msec)
	{
		if (m_Prepared)
		{
			m_Player.seekTo(msec);
		}
	}

	@Implementation
	protected int getCurrentPosition()
	{
		return m_Prepared ? m_Player.getCurrentPosition() : 0;
	}

	@Implementation
	protected int getDuration()
	{
		return m_Prepared ? m_Player.getDuration() : -1;
	}
}
