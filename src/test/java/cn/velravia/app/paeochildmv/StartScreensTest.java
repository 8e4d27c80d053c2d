/*
 * Tests of first-start screens: the storage permission prompt, the guide, help pages and tips.
 * AppHost.start(false) opens on the permit screen, and start(true) is used where the tests begin
 * from the project list. The tip tests read the expected texts from the packaged tips file and
 * compare them with the first label in the tips panel.
 */
package cn.velravia.app.paeochildmv;

import android.view.View;

import cn.velravia.app.frame.CVImage;
import cn.velravia.app.frame.CVLabel;
import cn.velravia.app.frame.CVPanel;
import cn.velravia.app.stubs.AppHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J2 permit, J3 guide, J4 help, J5 tips, from a new device's first start. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest
{
	@Test
	public void allowingStorageShowsGuideThenProjectList()
	{
		AppHost app = AppHost.start(false);
		assertNotNull(app.find("FRMPermit"));
		// LB_INFO appears only after a refusal.
		assertNull(app.find("LB_INFO"));
		app.tap("BT_OK");
		app.answerPermission(true);
		assertNull(app.find("FRMPermit"));
		assertNotNull(app.find("FRMGuide"));
		// the grant ran the first start: database, sample and album copied under the storage root
		assertTrue(new File(AppHost.ROOT, "EOChildMV/prj/eosql.db").isFile());
		assertTrue(new File(AppHost.ROOT, "EOChildMV/sample/sample.jpg").isFile());
		assertTrue(new File(AppHost.ROOT, "EOChildMV/动图动画/sample_photo.jpg").isFile());
		app.tap("BT_OK");
		assertNull(app.find("FRMGuide"));
		assertNotNull(app.find("LS_LIST_PRJ"));
	}

	@Test
	public void refusingStorageShowsInfoAndStays()
	{
		AppHost app = AppHost.start(false);
		app.tap("BT_OK");
		app.answerPermission(false);
		assertNotNull(app.find("LB_INFO"));
		assertNotNull(app.find("FRMPermit"));
		// A refusal creates no app folder.
		assertFalse(new File(AppHost.ROOT, "EOChildMV").exists());
	}

	@Test
	public void helpCatalogSwitchesImageAndBackReopens()
	{
		AppHost app = AppHost.start(true);
		app.tap("BT_HELP");
		// Help opens on h1, catalog entry 1 switches to h2, and entry 0 switches back. Back closes
		// help, and it can be opened again.
		assertEquals("h1", help(app).v_ImageSourceName);
		assertNotNull(help(app).v_Image);
		app.tap("BT_CATALOG", 1);
		assertEquals("h2", help(app).v_ImageSourceName);
		assertNotNull(help(app).v_Image);
		app.tap("BT_CATALOG", 0);
		assertEquals("h1", help(app).v_ImageSourceName);
		app.tap("BT_BACK");
		assertNull(app.find("FRMHelp"));
		app.tap("BT_HELP");
		assertNotNull(app.find("FRMHelp"));
	}

	@Test
	public void eachScreenShowsItsTipFromTheFile() throws IOException
	{
		AppHost app = AppHost.start(true);
		assertEquals(tipText("FRAME_INDEX_CREATE_PRJ"), shownTip(app));
		app.tap("BT_PRJ_ADD");
		assertEquals(tipText("FRAME_EDIT_PIC_ADD"), shownTip(app));
		app.tap("BT_BACK");
		assertEquals(tipText("FRAME_INDEX_PRJ_EDIT"), shownTip(app));
		// the new project has no movie yet: play stays on the list and tells so
		app.tap("BT_PRJ_PLAY");
		assertNotNull(app.find("LS_LIST_PRJ"));
		assertEquals(tipText("FRAME_INDEX_PRJ_PLAY_INFO1"), shownTip(app));
	}

	private static CVImage help(AppHost app)
	{
		return (CVImage) app.find("IMG_HELP");
	}

	private static String shownTip(AppHost app)
	{
		// Returns the text of the first CVLabel found among the panel's children, or null if there
		// is none.
		for (View v : ((CVPanel) app.find("FRMTips")).v_ListChilds.values())
		{
			if (v instanceof CVLabel)
			{
				return ((CVLabel) v).getText().toString();
			}
		}
		return null;
	}

	/** The text of the first tip of a catalog, as the packaged tips file has it. */
	private static String tipText(String catalog) throws IOException
	{
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("data/d_help_tips.txt"), "UTF-8")))
		{
			for (String line; (line = r.readLine()) != null; )
			{
				// Only lines that split into exactly 10 comma-separated fields count. Field 3 is
				// the quoted catalog name and field 8 is the text, with its quotes removed. If no
				// line matches, an AssertionError is thrown.
				String[] f = line.split(",");
				if (f.length == 10 && f[3].equals("\"" + catalog + "\""))
				{
					return f[8].replace("\"", "");
				}
			}
		}
		throw new AssertionError("no tip " + catalog);
	}
}
