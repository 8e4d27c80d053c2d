/*
 * End-to-end Robolectric tests of the project editor. Each test starts the app through AppHost,
 * writes JPEG photos under ROOT's DCIM, and taps controls by name to create a project and pick
 * photos. It then checks the on-screen labels against the rows the app stored in the tpic and tprj
 * tables of the project database. Helpers select list items by the row in each button's v_Tag,
 * reopen the SQLite file read-only after each action, and wait on asynchronous imports with
 * waitFor.
 */
package cn.velravia.app.paeochildmv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.stubs.AppHost;
import cn.velravia.app.stubs.ShadowSurfaceViewStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Project editor (J10-J13): a new project from the list, photos from the device's albums. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
	/**
	 * Set by each test, or by project(...), before any helper runs.
	 */
	private AppHost app;

	/** A JPEG photo of one colour in ROOT/DCIM/album, age minutes old (the picker lists the newest first). */
	private static void photo(String album, String name, int w, int h, int color, long age) throws Exception
	{
		File file = new File(AppHost.ROOT, "DCIM/" + album + "/" + name + ".jpg");
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Backdating orders the files by age: a larger age means an older file.
		file.setLastModified(System.currentTimeMillis() - age * 60000);
	}

	private String text(String name)
	{
		return ((TextView)app.find(name)).getText().toString();
	}

	/** Opens the photo picker, shows the album and checks its photos at these rows. */
	private void pick(String album, int... rows)
	{
		app.tap("BT_PIC_ADD");
		// Skips LB_ALBUM 0, then taps the BT_ALBUM with the same index as the matching label; the
		// loop stops at the first index find cannot resolve.
		for (int i = 0; app.find("LB_ALBUM", i) != null; i++)
		{
			if (i > 0 && ((TextView)app.find("LB_ALBUM", i)).getText().toString().equals(album))
			{
				app.tap("BT_ALBUM", i);
			}
		}
		for (int row : rows)
		{
			app.tap("BT_PHOTO", row);
		}
	}

	/** Taps the picture list's item showing this row. */
	private void row(int row)
	{
		for (int i = 0; app.find("BT_PIC_INFO", i) != null; i++)
		{
			// Matches the row stored in v_Tag rather than the child position, and throws
			// AssertionError when no item carries that row.
			if (((CVButton)app.find("BT_PIC_INFO", i)).v_Tag.equals(row))
			{
				app.tap("BT_PIC_INFO", i);
				return;
			}
		}
		throw new AssertionError("no row " + row);
	}

	private CMPrjInfo project()
	{
		return CMMainData.GHandle().m_PrjCurrent;
	}

	/** Rows of tpic for the current project on a layer, by order: {pic_id, order_index, time_span, xpos, ypos}. */
	private List<int[]> pics(int layer)
	{
		List<int[]> rows = new ArrayList<>();
		// A fresh read-only connection on each call sees what the app has written so far; the path
		// must match where the app keeps its database under ROOT.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHost.ROOT, "EOChildMV/prj/eosql.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT pic_id,order_index,time_span,xpos,ypos FROM tpic WHERE prj_id=? AND layer_id=? ORDER BY order_index",
				new String[] {String.valueOf(project().m_PrjID), String.valueOf(layer)}))
		{
			while (c.moveToNext())
			{
				rows.add(new int[] {c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4)});
			}
		}
		db.close();
		return rows;
	}

	@Test
	public void j10AddPhotosFromAnAlbum() throws Exception
	{
		app = AppHost.start(true);
		photo("Trip", "a", 1280, 720, 0xFFC03020, 3);
		photo("Trip", "b", 1200, 900, 0xFF2060C0, 2);
		photo("Trip", "c", 640, 360, 0xFF20C060, 1);
		app.tap("BT_PRJ_ADD");
		pick("Trip", 0);
		app.screenshot(new File("target/screens/editor-photo.png"));
		app.tap("BT_CANCEL");
		// Cancel discards the picks, so layer 0 has no rows.
		assertEquals(0, pics(0).size());

		pick("Trip", 0, 1);
		assertEquals("已选中 2 张", text("LB_INFO"));
		app.tap("BT_OK");
		// The import runs off the test thread, so the test waits up to 3 s for both rows.
		app.waitFor(() -> pics(0).size() == 2, 3000);
		assertEquals(2, pics(0).size());
		File dir = new File(AppHost.ROOT, project().GetPrjPath());
		File[] thumbs = dir.listFiles((d, n) -> n.startsWith("TB") && n.endsWith(".jpg"));
		File[] views = dir.listFiles((d, n) -> n.startsWith("PV") && n.endsWith(".bvt"));
		assertEquals(2, thumbs.length);
		assertEquals(2, views.length);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumbs[0].getPath(), opt);
		// Thumbnails are 320x180, and each preview holds 864x480 pixels at 4 bytes each, 1,658,880
		// bytes.
		assertEquals(320, opt.outWidth);
		assertEquals(180, opt.outHeight);
		assertEquals(864 * 480 * 4, views[0].length());
		File first = new File(AppHost.ROOT, project().m_ListLayer[0].m_ListPic.get(0).GetThumbPath(project()));
		// The thumbnail's centre pixel at 160,90 must be within 8 of blue 0xC0, and the splash is
		// a byte-for-byte copy of that first thumbnail.
		assertEquals(0xC0, Color.blue(BitmapFactory.decodeFile(first.getPath()).getPixel(160, 90)), 8);
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(AppHost.ROOT, project().GetSplashPath()).toPath()));
	}

	/** A new project with photos of the album Trip checked at these rows. */
	private void project(int photos, int... rows) throws Exception
	{
		app = AppHost.start(true);
		for (int i = 0; i < photos; i++)
		{
			// Each photo adds 0x303000 to the colour, so red goes 0x10, 0x40, 0x70. An age of
			// photos-i makes p0 the oldest and the last photo one minute old.
			photo("Trip", "p" + i, 1280, 720, 0xFF102030 + 0x303000 * i, photos - i);
		}
		app.tap("BT_PRJ_ADD");
		pick("Trip", rows);
		app.tap("BT_OK");
		app.waitFor(() -> pics(0).size() == rows.length, 3000);
	}

	private int[] ids(int layer)
	{
		List<int[]> rows = pics(layer);
		int[] ids = new int[rows.size()];
		for (int i = 0; i < ids.length; i++)
		{
			// Also checks that order_index runs 1, 2, 3 without gaps, so every reorder, copy and
			// delete must renumber.
			assertEquals("order_index", i + 1, rows.get(i)[1]);
			ids[i] = rows.get(i)[0];
		}
		return ids;
	}

	@Test
	public void j11ReorderCopyDeleteKeepOrder() throws Exception
	{
		project(3, 0, 1, 2);
		int[] p = ids(0);
		// Trace from [p0, p1, p2]: UP on row 2 gives [p0, p2, p1], then COPY puts the copy right
		// after it, giving [p0, p2, copy, p1].
		row(2);
		app.tap("BT_PIC_UP");
		app.tap("BT_PIC_COPY");
		app.waitFor(() -> pics(0).size() == 4, 3000);
		int[] copied = ids(0);
		assertEquals(4, copied.length);
		assertArrayEquals(new int[] {p[0], p[2], copied[2], p[1]}, copied);
		// Deleting row 0 leaves [p2, copy, p1]; with multi-select, rows 0 and 1 move down one
		// place together, giving [p1, p2, copy].
		row(0);
		app.tap("BT_PIC_DEL");
		app.tap("CHK_MULT_SEL");
		row(0);
		row(1);
		assertEquals("2", text("LB_INFO_SEL"));
		app.tap("BT_PIC_DOWN");
		app.tap("BT_BACK");
		// The final order is read once the editor has closed back to the project list.
		app.waitFor(() -> app.find("LS_LIST_PRJ") != null, 3000);
		assertArrayEquals(new int[] {p[1], p[2], copied[2]}, ids(0));
	}

	@Test
	public void j12OverlayLayerMovesAndSwapsAligned() throws Exception
	{
		project(3, 0, 1);
		// Switches to the second layer, labelled 图层 2 and stored as layer_id 1.
		app.tap("BT_LAYER_SEL");
		assertEquals("图层 2", text("LB_LAYER"));
		row(0);
		pick("Trip", 1, 2);
		app.tap("BT_OK");
		app.waitFor(() -> pics(1).size() == 2, 3000);
		assertEquals(2, pics(1).size());
		app.tap("BT_POS_RIGHT");
		View view = app.find("SUR_VIEW");
		int[] at = new int[2];
		view.getLocationInWindow(at);
		app.touch(at[0] + 300, at[1] + 300, at[0] + 340, at[1] + 320);
		// After BT_POS_RIGHT and a 40x20 drag from surface point 300,300, the second overlay
		// picture is stored at xpos 41 and ypos 20.
		assertEquals(41, pics(1).get(1)[3]);
		assertEquals(20, pics(1).get(1)[4]);
		app.tap("CHK_VIEW_MODE");
		assertEquals("合成效果", text("LB_VIEW_MODE"));
		app.screenshot(new File("target/screens/editor-layers.png"));
		Bitmap shown = ((ShadowSurfaceViewStub)Shadow.extract(view)).frame();
		// In composite mode the frame shows red 0x40 near the left edge and 0x10 further in, each
		// within 6.
		assertEquals(0x40, Color.red(shown.getPixel(20, 360)), 6);
		assertEquals(0x10, Color.red(shown.getPixel(400, 360)), 6);
		// Layer selection wraps after four layers: 2, 3, 4, 1, 2.
		for (String label : new String[] {"图层 3", "图层 4", "图层 1", "图层 2"})
		{
			app.tap("BT_LAYER_SEL");
			assertEquals(label, text("LB_LAYER"));
		}
		int[] overlay = ids(1);
		// BT_LAYER_DOWN moves the pictures from layer_id 1 to 2, keeping their ids and order, and
		// the editor follows them to 图层 3.
		app.tap("BT_LAYER_DOWN");
		assertEquals("图层 3", text("LB_LAYER"));
		assertEquals(0, pics(1).size());
		assertArrayEquals(overlay, ids(2));
		row(0);
		app.tap("BT_PIC_COPY");
		app.waitFor(() -> pics(2).get(1)[0] != overlay[1], 3000);
		assertEquals(2, pics(2).size());
		assertEquals(overlay[0], ids(2)[0]);
	}

	/** The current project's row: {frame_rate, loop_count, duration}. */
	private int[] prj()
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHost.ROOT, "EOChildMV/prj/eosql.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT frame_rate,loop_count,duration FROM tprj WHERE prj_id=?", new String[] {String.valueOf(project().m_PrjID)}))
		{
			c.moveToFirst();
			return new int[] {c.getInt(0), c.getInt(1), c.getInt(2)};
		}
		finally
		{
			db.close();
		}
	}

	private void taps(String name, int count)
	{
		for (int i = 0; i < count; i++)
		{
			app.tap(name);
		}
	}

	@Test
	public void j13TimingsStepAndStayInBounds() throws Exception
	{
		project(1, 0);
		// BT_FPS_DOWN sets the frame time to 0.6 s, so tprj holds frame_rate 600, loop_count 1 and
		// duration 600 for the single picture.
		app.tap("BT_FPS_DOWN");
		assertEquals("0.6", text("LB_FPS"));
		assertArrayEquals(new int[] {600, 1, 600}, prj());
		app.tap("BT_TIMESPAN_DOWN");
		assertEquals("0.7", text("LB_TIMESPAN"));
		// A picture's own span of 0.7 s is stored as 700 and becomes the project duration.
		assertEquals(700, pics(0).get(0)[2]);
		assertEquals(700, prj()[2]);
		app.tap("BT_TIMESPAN_UP");
		assertEquals("0.6", text("LB_TIMESPAN"));
		// Back at 0.6, which equals the frame rate, time_span is stored as 0 while the label still
		// reads 0.6.
		assertEquals(0, pics(0).get(0)[2]);
		// From 0.6, UP steps down by 0.1 and stops at 0.1: five taps reach it and the sixth leaves
		// it unchanged.
		taps("BT_FPS_UP", 6);
		assertEquals("0.1", text("LB_FPS"));
		assertArrayEquals(new int[] {100, 1, 100}, prj());

		// The loop count cannot go below 1; each DOWN adds one, taking it from 1 to 3.
		app.tap("BT_LOOP_UP");
		assertEquals("1", text("LB_LOOP"));
		taps("BT_LOOP_DOWN", 2);
		assertEquals("3", text("LB_LOOP"));
		assertEquals(3, prj()[1]);
		// Set directly to skip 97 taps: from 99, DOWN reaches 100 and then stays there.
		project().m_LoopCount = 99;
		taps("BT_LOOP_DOWN", 2);
		assertEquals("100", text("LB_LOOP"));
		assertEquals(100, prj()[1]);

		app.tap("BT_MUSIC_DOWN");
		assertEquals("6", text("LB_MUSIC"));
		// Volume 6 is saved as 0.06 in USER_INFO; seven UP taps from 6 stop at 1.
		assertEquals(0.06f, app.activity.getSharedPreferences("USER_INFO", 0).getFloat("BACK_MUSIC_VOLUME", 0), 0.001f);
		taps("BT_MUSIC_UP", 7);
		assertEquals("1", text("LB_MUSIC"));
	}
}
