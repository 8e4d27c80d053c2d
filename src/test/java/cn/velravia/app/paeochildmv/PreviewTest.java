/*
 * Robolectric tests of the editor's play view: preview playback across pictures and loops, picking
 * and clearing background music, and recording a voice-over. editor(n) starts AppHost, registers a
 * MediaPlayer create listener so every player the app makes lands in players, and adds n generated
 * photos through the picker. Later helpers read the views by name, the current project from
 * CMMainData, or the project's saved row in the app's SQLite database. playing() matches the
 * recorded players by data source to tell which file is sounding.
 */
package cn.velravia.app.paeochildmv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velravia.app.frame.CVCheck;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.paeochildmv.ui.FRMEdit;
import cn.velravia.app.stubs.AppHost;
import cn.velravia.app.util.CDMWaveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Preview (J14), background music (J15) and voice-over (J16) on the editor's play view. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest
{
	private AppHost app;
	/**
	 * Collects the shadow of every MediaPlayer created after editor registers the listener. It
	 * only grows during a test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** A new project with this many photos added through the editor's photo picker. */
	private void editor(int pics) throws Exception
	{
		app = AppHost.start(true);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		for (int i = 0; i < pics; i++)
		{
			File file = new File(AppHost.ROOT, "DCIM/Kids/p" + i + ".jpg");
			file.getParentFile().mkdirs();
			Bitmap bmp = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
			// Each photo gets a different colour, since i × 0x300000 adds 0x30 per photo to the
			// red byte.
			bmp.eraseColor(0xFF204080 + i * 0x300000);
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		app.tap("BT_PRJ_ADD");
		app.tap("BT_PIC_ADD");
		for (int i = 1; app.find("LB_ALBUM", i) != null; i++)
		{
			if (text("LB_ALBUM", i).equals("Kids"))
			{
				app.tap("BT_ALBUM", i);
			}
		}
		for (int i = 0; i < pics; i++)
		{
			app.tap("BT_PHOTO", i);
		}
		app.tap("BT_OK");
		// Photos are added asynchronously, so the helper waits up to 5 s for the count.
		assertTrue(app.waitFor(() -> prj().m_PicCount == pics, 5000));
	}

	private CMPrjInfo prj()
	{
		return CMMainData.GHandle().m_PrjCurrent;
	}

	/** The project's row in the app's database. */
	private String saved(String column)
	{
		// Opens the database read-only on every call and closes it in finally. The column name is
		// put into the SQL text as given. If the project has no row, the cursor stays off any row
		// and getString fails.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHost.ROOT, "EOChildMV/prj/eosql.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT " + column + " FROM tprj WHERE prj_id=?", new String[] {String.valueOf(prj().m_PrjID)}))
		{
			c.moveToNext();
			return c.getString(0);
		}
		finally
		{
			db.close();
		}
	}

	private String text(String name, int nth)
	{
		return ((TextView)app.find(name, nth)).getText().toString();
	}

	private boolean checked(String name)
	{
		return ((CVCheck)app.find(name)).vGetCheck();
	}

	private int picIndex()
	{
		// Reads the editor frame's current picture index straight from its field.
		return ((FRMEdit)app.find("FRMEdit")).m_PicIndex;
	}

	/** The text the tips panel shows. */
	private String tip()
	{
		ViewGroup tips = (ViewGroup)app.find("FRMTips");
		// Returns the text of the first TextView child, or null when the tips panel is absent or
		// has no such child.
		for (int i = 0; tips != null && i < tips.getChildCount(); i++)
		{
			if (tips.getChildAt(i) instanceof TextView)
			{
				return ((TextView)tips.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	/** The 3-2-1 countdown shows a number. */
	private boolean counting()
	{
		// The countdown counts as showing only while the image view exists and holds a drawable.
		return app.find("IMG_VOICE_READY") != null && ((ImageView)app.find("IMG_VOICE_READY")).getDrawable() != null;
	}

	private boolean playing(String path)
	{
		for (ShadowMediaPlayer p : players)
		{
			// A player counts as playing this file only if its data source equals the path's and
			// it is actually playing.
			if (DataSource.toDataSource(path).equals(p.getDataSource()) && p.isReallyPlaying())
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void j14PreviewPlaysEachPictureAndCountsLoops() throws Exception
	{
		editor(4);
		// One tap sets the loop count to 2, shown as "1 / 2".
		app.tap("BT_LOOP_DOWN");
		app.tap("CHK_FRAME");
		assertNull(app.find("BT_PIC_ADD"));
		assertEquals("1 / 2", text("LB_INFO_LOOP", 0));
		app.tap("BT_PLAY_FIRST");
		assertTrue(checked("CHK_PLAY"));
		// BT_PLAY_FIRST is disabled while the preview plays.
		assertFalse(app.find("BT_PLAY_FIRST").isEnabled());
		List<Integer> shown = new ArrayList<>();
		assertTrue(app.waitFor(() -> {
			// Records the picture index only when it changes from the last one recorded, so the
			// list holds the order of pictures shown.
			if (shown.isEmpty() || shown.get(shown.size() - 1) != picIndex())
			{
				shown.add(picIndex());
			}
			return text("LB_INFO_LOOP", 0).equals("2 / 2");
		}, 20000));
		assertEquals(List.of(0, 1, 2, 3), shown.subList(0, 4));
		// At the end of playback, the preview returns to loop 1 and picture 0.
		assertTrue(app.waitFor(() -> !checked("CHK_PLAY"), 20000));
		assertEquals("1 / 2", text("LB_INFO_LOOP", 0));
		assertEquals(0, picIndex());
		// Two taps start and then pause playback, which enables BT_PLAY_FIRST again.
		app.tap("CHK_PLAY");
		app.tap("CHK_PLAY");
		assertFalse(checked("CHK_PLAY"));
		assertTrue(app.find("BT_PLAY_FIRST").isEnabled());
	}

	@Test
	public void fewerThanFourPicturesOnlyShowTheTip() throws Exception
	{
		editor(3);
		app.tap("CHK_FRAME");
		// With three pictures, the play view keeps the picker, has no play control and shows the
		// FRAME_EDIT_PLAY_INFO1 tip.
		assertNotNull(app.find("BT_PIC_ADD"));
		assertNull(app.find("CHK_PLAY"));
		assertEquals(CMMainData.GHandle().GetTipInfo("FRAME_EDIT_PLAY_INFO1").m_TipText, tip());
	}

	/** Puts the test tune on the device and opens the play view's music list. */
	private File openMusicList() throws Exception
	{
		File tune = new File(AppHost.ROOT, "Music/tone.wav");
		tune.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/music/tone.wav"))
		{
			// Files.copy fails if the target already exists, so this helper runs once per test.
			Files.copy(in, tune.toPath());
		}
		app.tap("CHK_FRAME");
		app.tap("BT_MUSIC");
		return tune;
	}

	/** Opens the editor with four pictures and makes the test tune the project's music. */
	private File chooseMusic() throws Exception
	{
		editor(4);
		File tune = openMusicList();
		app.tap("BT_MUSIC", 1);
		app.tap("BT_CONFIRM_OK");
		return tune;
	}

	@Test
	public void j15PickMusicForTheProject() throws Exception
	{
		editor(4);
		File tune = openMusicList();
		assertEquals("tone.wav", text("LB_NAME", 0));
		assertEquals("00:01", text("LB_DURATION", 1));
		// No dialog message and no selection mark are shown until a tune is tapped.
		assertNull(app.find("LB_MESSAGE"));
		assertNull(app.find("IMG_MUSIC"));
		app.tap("BT_MUSIC", 1);
		assertNotNull(app.find("IMG_MUSIC"));
		app.tap("BT_CONFIRM_CANCEL");
		// Cancelling the confirmation leaves music_path empty in the database.
		assertEquals("", saved("music_path"));
		app.tap("BT_MUSIC");
		app.tap("BT_MUSIC", 1);
		app.tap("BT_CONFIRM_OK");
		assertNull(app.find("LS_MUSIC"));
		// Confirming closes the list, saves the absolute path and checks the music indicator.
		assertEquals(tune.getAbsolutePath(), saved("music_path"));
		assertTrue(checked("CHK_INFO_MUSIC"));
	}

	@Test
	public void leavingTheEditorReleasesThePreviewPlayers() throws Exception
	{
		File tune = chooseMusic();
		app.tap("BT_PLAY_FIRST");
		assertTrue(playing(tune.getAbsolutePath()));
		app.tap("BT_BACK");
		assertTrue(app.waitFor(() -> app.find("FRMEdit") == null, 3000));
		// Exactly two players were created, and leaving the editor brought every one of them to
		// END.
		assertEquals(2, players.size());
		assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
	}

	@Test
	public void musicResetClearsTheChosenMusic() throws Exception
	{
		chooseMusic();
		app.tap("BT_MUSIC");
		app.tap("BT_MUSIC_RESET");
		// Reset clears the saved path and the music indicator.
		assertEquals("", saved("music_path"));
		assertFalse(checked("CHK_INFO_MUSIC"));
	}

	@Test
	public void j16RecordVoiceOverWhilePreviewPlaysMuted() throws Exception
	{
		File tune = chooseMusic();
		app.tap("CHK_VOICE");
		app.answerPermission(true);
		// Right after the grant, the countdown shows and the preview has not started yet.
		assertTrue(counting());
		assertFalse(checked("CHK_PLAY"));
		assertTrue(app.waitFor(() -> checked("CHK_PLAY"), 30000));
		assertTrue(checked("CHK_VOICE"));
		assertNotNull(app.find("IMG_VOICE_BORDER"));
		// While recording, the preview plays but no player sounds.
		assertFalse(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
		assertTrue(app.waitFor(() -> !checked("CHK_PLAY"), 20000));
		assertFalse(checked("CHK_VOICE"));
		assertTrue(checked("CHK_INFO_VOICE"));
		File wav = new File(saved("voice_path"));
		assertTrue(wav.getName().startsWith("GWV"));
		// Waits until the header's data size equals the file length minus the 44-byte header,
		// meaning the header has been finalised.
		assertTrue(app.waitFor(() -> header(wav).m_PcmDataSize == wav.length() - 44, 5000));
		CDMWaveFile.CDMWaveFileHeader h = header(wav);
		assertEquals("RIFFWAVEfmt data", new String(h.m_FlagRiff) + new String(h.m_FlagWave)
				+ new String(h.m_FlagFmt) + new String(h.m_FlagData));
		// The RIFF length field counts every byte after its first 8.
		assertEquals(wav.length() - 8, h.m_FileLength);
		// More than 176400 bytes means more than 1 s at 44.1 kHz, stereo, 16-bit.
		assertTrue(h.m_PcmDataSize > 176400);
		assertEquals(44100, h.m_SampleRate);
		assertEquals(2, h.m_ChannelCount);
		assertEquals(16, h.m_BitWidth);
		assertEquals(1, h.m_PcmFormat);
		app.tap("CHK_PLAY");
		// After recording, playback sounds both the voice file and the tune.
		assertTrue(playing(wav.getPath()) && playing(tune.getAbsolutePath()));
	}

	private static CDMWaveFile.CDMWaveFileHeader header(File wav)
	{
		CDMWaveFile read = new CDMWaveFile();
		read.BeginReadWaveFile(wav.getPath());
		// The header fields are read from m_WaveFileHeader after the read has been begun and
		// ended.
		read.EndReadWaveFile();
		return read.m_WaveFileHeader;
	}

	@Test
	public void refusedRecordPermissionRecordsNothing() throws Exception
	{
		editor(4);
		app.tap("CHK_FRAME");
		app.tap("CHK_VOICE");
		app.answerPermission(false);
		// A refusal shows the FRAME_EDIT_RECORD_INFO4 tip, with no countdown, no recording and no
		// saved path.
		assertEquals(CMMainData.GHandle().GetTipInfo("FRAME_EDIT_RECORD_INFO4").m_TipText, tip());
		assertFalse(counting());
		assertFalse(checked("CHK_VOICE"));
		assertEquals("", saved("voice_path"));
	}
}
