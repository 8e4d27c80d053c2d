/*
 * Tests of the project list: creating projects, their order and fields, selection, opening, delete
 * with confirmation, selection inside the list control, and frame switching. Helpers open the
 * app's SQLite database under AppHost.ROOT on each call, so a test can change or count rows behind
 * the UI. Views are found by name and index through AppHost. Whether an item is selected is judged
 * by the image source name of its border image.
 */
package cn.velravia.app.paeochildmv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.list.CVListH;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.data.CMPrjInfo;
import cn.velravia.app.paeochildmv.ui.FRMMain;
import cn.velravia.app.stubs.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J6 list and select, J7 create, J8 delete, J9 edit, on the project list. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest
{
	@Test
	public void createdProjectsAreListedSelectedAndOpened() throws IOException
	{
		AppHost app = AppHost.start(true);
		app.tap("BT_PRJ_ADD");
		// BT_PRJ_ADD makes the new project current and opens the editor.
		CMPrjInfo first = CMMainData.GHandle().m_PrjCurrent;
		assertNotNull(app.find("FRMEdit"));
		assertEquals(1, count("SELECT prj_id FROM tprj WHERE prj_id=?", first.m_PrjID));
		assertTrue(folder(first).isDirectory());
		app.tap("BT_BACK");
		app.tap("BT_PRJ_ADD");
		// while it is open the second project gets pictures: duration, count and splash
		CMPrjInfo second = CMMainData.GHandle().m_PrjCurrent;
		// Writes a duration of 12345 ms and five pictures directly into the row. The list shows
		// this as 00:12 and 5.
		exec("UPDATE tprj SET duration=?,pic_count=? WHERE prj_id=?", new Object[] {12345, 5, second.m_PrjID});
		Bitmap splash = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);
		splash.eraseColor(0xFF3366CC);
		// The splash is written to the project's splash path before going back, so the list picks
		// it up when shown.
		try (FileOutputStream out = new FileOutputStream(new File(AppHost.ROOT, second.GetSplashPath())))
		{
			splash.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		app.tap("BT_BACK");

		// newest first
		assertEquals(second.m_PrjName, label(app, "LB_NAME", 0));
		assertEquals("00:12", label(app, "LB_DURATION", 0));
		assertEquals("5", label(app, "LB_PIC_COUNT", 0));
		// Pixel (10, 10) of the loaded splash must be the fill colour.
		assertEquals(0xFF3366CC, ((CVImage) app.find("IMG_SPLASH", 0)).v_Image.getPixel(10, 10));
		assertEquals(first.m_PrjName, label(app, "LB_NAME", 1));
		assertEquals("00:00", label(app, "LB_DURATION", 1));
		assertEquals("0", label(app, "LB_PIC_COUNT", 1));
		// A project without a splash image uses splash_grey.
		assertEquals("splash_grey", ((CVImage) app.find("IMG_SPLASH", 1)).v_ImageSourceName);
		// The newest item is selected when the list opens.
		assertTrue(selected(app, 0));

		app.tap("BT_PRJ_INFO", 1);
		assertTrue(selected(app, 1));
		assertFalse(selected(app, 0));
		app.tap("BT_PRJ_EDIT");
		assertNotNull(app.find("FRMEdit"));
		// Edit opens the selected project, which is the first one created.
		assertEquals(first.m_PrjID, CMMainData.GHandle().m_PrjCurrent.m_PrjID);
	}

	@Test
	public void deleteAsksFirstAndCancelKeepsTheProject()
	{
		AppHost app = AppHost.start(true);
		app.tap("BT_PRJ_ADD");
		app.tap("BT_BACK");
		CMPrjInfo prj = CMMainData.GHandle().m_PrjCurrent;
		// Adds a picture row, so the delete can be seen to remove the project's picture rows as
		// well.
		exec("INSERT INTO tpic(pic_id,prj_id,pic_name) VALUES(?,?,?)", new Object[] {9001, prj.m_PrjID, "p.png"});

		app.tap("BT_PRJ_DEL");
		// The confirmation message names the project.
		assertTrue(label(app, "LB_MESSAGE", 0).contains(prj.m_PrjName));
		app.tap("BT_CONFIRM_CANCEL");
		assertNull(app.find("FRMDialog"));
		assertEquals(1, count("SELECT prj_id FROM tprj WHERE prj_id=?", prj.m_PrjID));
		assertTrue(folder(prj).isDirectory());
		assertNotNull(app.find("LB_NAME"));

		app.tap("BT_PRJ_DEL");
		app.tap("BT_CONFIRM_OK");
		assertNull(app.find("FRMDialog"));
		assertEquals(0, count("SELECT prj_id FROM tprj WHERE prj_id=?", prj.m_PrjID));
		assertEquals(0, count("SELECT pic_id FROM tpic WHERE prj_id=?", prj.m_PrjID));
		assertFalse(folder(prj).exists());
		assertNull(app.find("LB_NAME"));
	}

	@Test
	public void listSelectionFollowsAnExchangeAndAScrollToARemovedItemIsDropped()
	{
		AppHost app = AppHost.start(true);
		app.tap("BT_PRJ_ADD");
		app.tap("BT_BACK");
		app.tap("BT_PRJ_ADD");
		app.tap("BT_BACK");
		CVListH list = (CVListH) app.find("LS_LIST_PRJ");
		assertTrue(selected(app, 0));
		// With multi-select on, swapping items 0 and 1 moves the selection with its item, and
		// exactly one item stays selected.
		list.vSetMultSelect(true);
		list.vExchange(0, 1);
		app.settle();
		assertTrue(selected(app, 1));
		assertFalse(selected(app, 0));
		assertEquals(1, list.vGetSelectCount());

		// Starting a scroll to the last item and then clearing the list before it settles leaves
		// an empty list.
		list.vScrollLast();
		list.vClear();
		app.settle();
		assertEquals(0, list.vGetItemCount());
	}

	@Test
	public void backWithoutHistoryAndTwoQuickSwitchesLeaveOneScreen()
	{
		AppHost app = AppHost.start(true);
		// the list is the only entry of the history
		FRMMain.GHandle().ShowLastFrame(FRMMain.FRAME_ANI_NONE);
		app.settle();
		assertNotNull(app.find("LS_LIST_PRJ"));
		// the second switch starts before the first one's slide ends
		FRMMain.GHandle().ShowFrame(FRMMain.FRAME_IMAGES, FRMMain.FRAME_ANI_RIGHT);
		FRMMain.GHandle().ShowFrame(FRMMain.FRAME_GUIDE, FRMMain.FRAME_ANI_RIGHT);
		app.settle(1000);
		// After 1 s only the guide remains; neither the index nor the images frame is left behind.
		assertNull(app.find("FRMIndex"));
		assertNull(app.find("FRMImages"));
		assertNotNull(app.find("FRMGuide"));
	}

	private static SQLiteDatabase db()
	{
		// Opened read-write on every call; each caller closes it.
		return SQLiteDatabase.openDatabase(new File(AppHost.ROOT, "EOChildMV/prj/eosql.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private static void exec(String sql, Object[] args)
	{
		SQLiteDatabase db = db();
		db.execSQL(sql, args);
		db.close();
	}

	private static int count(String sql, int id)
	{
		SQLiteDatabase db = db();
		try (Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)}))
		{
			// The result is the number of rows that match the query.
			return c.getCount();
		}
		finally
		{
			db.close();
		}
	}

	private static File folder(CMPrjInfo prj)
	{
		return new File(AppHost.ROOT, prj.GetPrjPath());
	}

	private static String label(AppHost app, String name, int nth)
	{
		return ((CVLabel) app.find(name, nth)).getText().toString();
	}

	private static boolean selected(AppHost app, int nth)
	{
		// An item counts as selected when its border shows this image source.
		return "frmindex_image_prj_item_sel_border9".equals(((CVImage) app.find("IMG_BORDER", nth)).v_ImageSourceName);
	}
}
