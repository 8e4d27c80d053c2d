/*
 * Stand-in for the device's media player: Robolectric's MediaPlayer (ShadowMediaPlayer) is told
 * each audio file's real duration, read from the file's own header, for any file under the storage
 * root it is given; other sources stay unknown to it. (The microphone behind AudioRecord is
 * ShadowAudioRecordStub.)
 */
package cn.velravia.app.stubs;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class MediaPlayerStub
{
	private MediaPlayerStub()
	{
	}

	/** Set up from AppHost.start(). */
	public static void install()
	{
		ShadowMediaPlayer.setMediaInfoProvider(MediaPlayerStub::mediaInfo);
	}

	/** The player's view of a source: the audio file under the storage root it names, or null (unknown). */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
	{
		File file = find(AppHost.ROOT, source);
		int duration = file == null ? -1 : durationMillis(file);
		return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
	}

	private static File find(File dir, DataSource source)
	{
		File[] list = dir.listFiles();
		for (File f : list == null ? new File[0] : list)
		{
			File hit = f.isDirectory() ? find(f, source) : DataSource.toDataSource(f.getPath()).equals(source) ? f : null;
			if (hit != null)
			{
				return hit;
			}
		}
		return null;
	}

	/** Duration in ms read from the file's header (WAV, AIFF, AU), or -1 when it is no audio file. */
	public static int durationMillis(File file)
	{
		try (AudioInputStream in = AudioSystem.getAudioInputStream(file))
		{
			return (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
