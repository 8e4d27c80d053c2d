/*
 * Robolectric tests that drive the app through AppHost taps to build a four-photo project,
 * optionally add a generated tune, run movie creation, and then check the files it leaves behind:
 * merged frames, decoded and mixed audio waves, and the samples the muxer stub recorded. playView
 * must run first, because it starts AppHost and sets app, which every other helper reads.
 * pickMusic and create then act on that same play view. The shared state is the current project
 * from CMMainData.GHandle(), which prj() reads fresh on every call, so paths follow whichever
 * project the app has made current. Further tests cover watching the movie, cancelling during
 * creation, and rebuilding after only the voice changed.
 */
package cn.velravia.app.paeochildmv;

import android.graphics.Bitmap;
import android.widget.TextView;

import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.frame.CVSeekBarEx;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.stubs.AppHost;
import cn.velravia.app.stubs.ShadowMediaMuxerStub;
import cn.velravia.app.util.CDMMediaDataFile;
import cn.velravia.app.util.JNICWaveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Make the movie (J17) and watch it (J18). */
@RunWith(RobolectricTestRunner.class)
public class MovieTest
{
	/**
	 * Set by playView; until then it is null and every helper that reads it fails.
	 */
	private AppHost app;

	private CMPrjInfo prj()
	{
		return CMMainData.GHandle().m_PrjCurrent;
	}

	private File file(String path)
	{
		// Resolves an app path through CMMainData.GetExternalStoragePath, so tests can check the
		// file's length, existence and contents.
		return new File(CMMainData.GetExternalStoragePath(path));
	}

	private String text(String name)
	{
		// Fails if the view is not shown, so callers check find first wherever the view may be
		// absent.
		return ((TextView) app.find(name)).getText().toString();
	}

	/** A new project of four red photos added in the editor, played loops times, on its play view. */
	private void playView(int loops) throws Exception
	{
		app = AppHost.start(true);
		// Four pictures are needed because PreviewTest shows that with fewer the play view only
		// shows a tip. Each photo is filled with 0xFFC03020 (red 0xC0, green 0x30, blue 0x20), and
		// j17 checks this colour as the luma of the first decoded pixel.
		for (int i = 0; i < 4; i++)
		{
			File file = new File(AppHost.ROOT, "DCIM/Trip/p" + i + ".jpg");
			file.getParentFile().mkdirs();
			Bitmap bmp = Bitmap.createBitmap(864, 480, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFFC03020);
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		app.tap("BT_PRJ_ADD");
		app.tap("BT_PIC_ADD");
		// Album indices start at 1, and the loop ends at the first index with no label. Every
		// album labelled Trip gets tapped.
		for (int i = 1; app.find("LB_ALBUM", i) != null; i++)
		{
			if (((TextView) app.find("LB_ALBUM", i)).getText().toString().equals("Trip"))
			{
				app.tap("BT_ALBUM", i);
			}
		}
		for (int i = 0; i < 4; i++)
		{
			app.tap("BT_PHOTO", i);
		}
		app.tap("BT_OK");
		// Photos are added asynchronously, so the helper waits up to 5 s for the count to reach
		// four.
		assertTrue(app.waitFor(() -> prj().m_PicCount == 4, 5000));
		// One BT_LOOP_DOWN tap shows "1 / 2" in PreviewTest, so loops - 1 taps reach a loop count
		// of loops.
		for (int i = 1; i < loops; i++)
		{
			app.tap("BT_LOOP_DOWN");
		}
		app.tap("CHK_FRAME");
	}

	/** A 3 s 44.1 kHz stereo tune on the device, picked as the project's music. */
	private void pickMusic()
	{
		// 3 s × 44100 frames × 2 channels × 2 bytes gives 529200 bytes. The loop fills the buffer
		// until it is full, with i counting frames.
		ByteBuffer pcm = ByteBuffer.allocate(3 * 44100 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; pcm.hasRemaining(); i++)
		{
			// A sine of amplitude 6000 plus a step of 10 every 4410 frames (0.1 s), so different
			// stretches of the tune differ from one another. The right channel is the negation of
			// the left.
			short s = (short) (6000 * Math.sin(i * 0.05) + 10 * (i / 4410));
			pcm.putShort(s).putShort((short) -s);
		}
		File tune = new File(AppHost.ROOT, "Music/tune.wav");
		tune.getParentFile().mkdirs();
		JNICWaveFile wav = new JNICWaveFile();
		// The rate, channel count and bit width match the buffer layout filled above.
		wav.BeginWriteWaveFile(tune.getPath(), 44100, 2, 16);
		wav.WritePcmData(pcm.array(), 0, pcm.capacity());
		wav.EndWriteWaveFile();
		app.tap("BT_MUSIC");
		app.tap("BT_MUSIC", 1);
		app.tap("BT_CONFIRM_OK");
		assertEquals(tune.getPath(), prj().m_MusicPath);
	}

	/** BT_CREATE, then the loading screen until the player plays; returns the stages ("[n/6]...") seen. */
	private List<String> create()
	{
		// Polls for up to 120 s. Each new loading text that starts with "[" is recorded once, in
		// the order seen, until CHK_PLAY shows the player playing.
		app.tap("BT_CREATE");
		List<String> stages = new ArrayList<>();
		assertTrue(app.waitFor(() -> {
			if (app.find("LB_LOADING") != null && text("LB_LOADING").startsWith("[") && !stages.contains(text("LB_LOADING")))
			{
				stages.add(text("LB_LOADING"));
			}
			return playing();
		}, 120000));
		return stages;
	}

	/** The movie's samples of one track (0 video, 1 audio), as the muxer stand-in wrote them. */
	private List<byte[]> samples(int track)
	{
		List<byte[]> samples = new ArrayList<>();
		// The stub fills the list with the samples of the given track read from the movie file.
		ShadowMediaMuxerStub.read(file(prj().GetMoviePath()), track, samples);
		return samples;
	}

	@Test
	public void j17MakeMovieWithMusicLoopedOverItsLength() throws Exception
	{
		playView(2);
		pickMusic();
		List<String> stages = create();
		// Only these three stages must have been seen; other stages may or may not appear among
		// those collected.
		for (String stage : List.of("[2/6]", "[3/6]", "[5/6]"))
		{
			assertTrue(stages.toString(), stages.stream().anyMatch(s -> s.startsWith(stage)));
		}
		List<String> sorted = new ArrayList<>(stages);
		// Sorting and comparing proves the stages were seen in ascending order, since the "[n/6]"
		// prefixes sort by their single digit.
		sorted.sort(null);
		assertEquals(sorted, stages);
		for (int i = 0; i < 4; i++)
		{
			// Each merged picture is raw 864 × 480 at 4 bytes per pixel, which is 1658880 bytes.
			assertEquals(864 * 480 * 4, file(prj().GetMergePath(i)).length());
		}
		// the 3 s music was decoded into vbmusic/, then read looping over the 4 s movie
		File[] music = file("/EOChildMV/vbmusic").listFiles((d, n) -> n.startsWith("GWM") && n.endsWith("_tune.wav.wav"));
		assertEquals(1, music.length);
		assertEquals(3.0f, new JNICWaveFile().GetWaveFileDuration(music[0].getPath()), 0.01f);
		byte[] mix = Files.readAllBytes(file(prj().GetAudioWavePath()).toPath());
		// A 44-byte header plus 4 s × 176400 bytes/s (44100 × 2 channels × 2 bytes), the length of
		// the 4-second movie.
		assertEquals(44 + 4 * 176400, mix.length);
		// The first 44100 bytes (0.25 s) must equal the bytes at the 3 s mark, where the 3-second
		// tune starts over.
		assertArrayEquals(Arrays.copyOfRange(mix, 44, 44 + 44100), Arrays.copyOfRange(mix, 44 + 3 * 176400, 44 + 3 * 176400 + 44100));
		// the movie holds every frame (4 pictures x 2 loops + the last twice) and the audio
		CDMMediaDataFile data = new CDMMediaDataFile();
		data.BeginReadMediaFile(file(prj().GetVideoDataPath()).getPath());
		// The video format must carry codec-specific data under csd-0.
		assertNotNull(data.ReadVideoFormat().getByteBuffer("csd-0"));
		data.EndReadMediaFile();
		List<byte[]> video = samples(0);
		assertEquals(10, video.size());
		// 4 s of mix is 8 AAC chunks of 90 KiB, the first one too
		assertEquals(8, samples(1).size());
		Inflater inflater = new Inflater();
		// Skips the sample's first 5 bytes and inflates the rest into an I420 frame of 864 × 480 ×
		// 1.5 = 622080 bytes. The equality check proves a whole frame came back.
		inflater.setInput(video.get(0), 5, video.get(0).length - 5);
		byte[] i420 = new byte[864 * 480 * 3 / 2];
		assertEquals(i420.length, inflater.inflate(i420));
		// The first Y byte should be the luma of the fill: 0.299·192 + 0.587·48 + 0.114·32 ≈ 89.2,
		// give or take 12 to allow for JPEG and colour conversion.
		assertEquals(0.299 * 0xC0 + 0.587 * 0x30 + 0.114 * 0x20, i420[0] & 0xFF, 12);
		// A finished build leaves the edit flag at 0.
		assertEquals(0, prj().m_EditFlag);
	}

	/** Runs the device about as fast as real time (the player's clock ticks in real time) until cond holds. */
	private boolean realTime(BooleanSupplier cond, long millis) throws InterruptedException
	{
		// Advances device time 20 ms per step and sleeps 18 ms of wall time, for up to millis of
		// device time. The condition is checked once more at the end, so a late success still
		// counts.
		for (long t = 0; t < millis && !cond.getAsBoolean(); t += 20)
		{
			app.settle(20);
			Thread.sleep(18);
		}
		return cond.getAsBoolean();
	}

	private boolean playing()
	{
		// CHK_PLAY is absent on screens without the player, such as during loading.
		return app.find("CHK_PLAY") != null && ((CVCheck) app.find("CHK_PLAY")).vGetCheck();
	}

	@Test
	public void j18WatchMovieMadeWithoutMusic() throws Exception
	{
		playView(2);
		create();
		assertEquals(10, samples(0).size());
		// Without music, the audio track gets no samples.
		assertTrue(samples(1).isEmpty());
		assertEquals("00:00 / 00:04", text("LB_TIME"));
		// the shown time passes 00:02 while playing (it may leap: animations advance the device clock)
		assertTrue(realTime(() -> text("LB_TIME").compareTo("00:02") >= 0, 4000));
		app.tap("CHK_PLAY");
		assertFalse(playing());
		String paused = text("LB_TIME");
		// 1.2 s pass with playback paused, and the label must not move.
		realTime(() -> false, 1200);
		assertEquals(paused, text("LB_TIME"));
		assertEquals(4000, ((CVSeekBarEx) app.find("SKB_MOVIE")).vGetMax(), 0);
		app.tap("CHK_PLAY");
		assertTrue(playing());
		// Playing through to the end stops playback and resets the time label to 00:00.
		assertTrue(realTime(() -> !playing(), 5000));
		assertEquals("00:00 / 00:04", text("LB_TIME"));
		app.tap("BT_MOVIE_TOOL");
		// The first BT_MOVIE_TOOL tap hides the bar that holds LB_TIME once 1.5 s have settled;
		// the second tap shows it again.
		app.settle(1500);
		assertNull(app.find("LB_TIME"));
		app.tap("BT_MOVIE_TOOL");
		assertNotNull(app.find("LB_TIME"));
		app.tap("BT_SHARE");
		// Sharing passes the movie's path to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file(prj().GetMoviePath()).getPath()));
		app.tap("BT_BACK");
		app.tap("BT_PRJ_INFO");
		app.tap("BT_PRJ_PLAY");
		assertTrue(app.waitFor(this::playing, 3000));
	}

	@Test
	public void cancelDuringMusicDecodeReturnsToEditor() throws Exception
	{
		playView(2);
		pickMusic();
		app.tap("BT_CREATE");
		// BT_CANCEL appears while the loading text is at stage 3.
		assertTrue(app.waitFor(() -> app.find("BT_CANCEL") != null, 40000));
		assertTrue(text("LB_LOADING").startsWith("[3/6]"));
		app.tap("BT_CANCEL");
		// After cancelling, the movie player must not appear within 3 s, and the editor's play
		// view stays.
		assertFalse(realTime(() -> app.find("AVP_MOVIE") != null, 3000));
		assertNotNull(app.find("CHK_FRAME"));
		// Cancelling leaves no mix wave and no audio samples, and the project stays marked as
		// edited.
		assertFalse(file(prj().GetAudioWavePath()).exists());
		assertTrue(samples(1).isEmpty());
		assertTrue(prj().m_EditFlag != 0);
	}

	@Test
	public void rebuildWithOnlyTheVoiceChangedKeepsVideoAndMusic() throws Exception
	{
		playView(2);
		pickMusic();
		create();
		File videoData = file(prj().GetVideoDataPath());
		File music = file("/EOChildMV/vbmusic").listFiles((d, n) -> n.startsWith("GWM"))[0];
		// Modification times are recorded, so later checks can prove the video data and the
		// decoded music were not rewritten.
		long video = videoData.lastModified(), decoded = music.lastModified();
		byte[] mix = Files.readAllBytes(file(prj().GetAudioWavePath()).toPath());
		app.tap("BT_BACK");
		app.tap("BT_PRJ_INFO");
		app.tap("BT_PRJ_EDIT");
		app.tap("CHK_FRAME");
		app.tap("CHK_VOICE");
		app.answerPermission(true);
		// the countdown and the microphone run in real time
		assertTrue(realTime(() -> playing(), 10000));
		assertTrue(realTime(() -> !((CVCheck) app.find("CHK_VOICE")).vGetCheck(), 10000));
		File voice = new File(prj().m_VoicePath);
		assertTrue(app.waitFor(() -> new JNICWaveFile().GetWaveFileDuration(voice.getPath()) > 3, 5000));
		// Only the voice changed, and the flag must be exactly 0x400.
		assertEquals(0x400, prj().m_EditFlag);
		// Waits past one second so that a rewrite would show up as a changed modification time,
		// even with coarse timestamps.
		Thread.sleep(1100);
		create();
		assertEquals(video, videoData.lastModified());
		assertEquals(decoded, music.lastModified());
		// the voice was mixed into the recorded music's wave
		byte[] remix = Files.readAllBytes(file(prj().GetAudioWavePath()).toPath());
		// Compares only the first mix.length bytes of the new mix against the old one.
		assertFalse(Arrays.equals(mix, Arrays.copyOf(remix, mix.length)));
		assertEquals(10, samples(0).size());
		assertFalse(samples(1).isEmpty());
	}
}
