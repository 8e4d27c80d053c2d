/*
 * Checks that start(true) reaches the project list showing each of its main controls, and that the
 * app's database file exists under the storage root.
 */
package cn.velravia.app.paeochildmv;

import cn.velravia.app.stubs.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startReachesProjectListWithDatabaseCopied()
	{
		AppHost app = AppHost.start(true);
		for (String name : new String[] {"FRMIndex", "LS_LIST_PRJ", "BT_PRJ_ADD", "BT_PRJ_EDIT", "BT_PRJ_PLAY", "BT_PRJ_DEL", "BT_HELP", "BT_IMAGES"})
		{
			assertNotNull(name, app.find(name));
		}
		assertTrue(new File(AppHost.ROOT, "EOChildMV/prj/eosql.db").isFile());
	}
}
