package cn.velravia.app.stubs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the host's part only. Starts MainActivity under Robolectric at 1920x1080 on
 * a new device, lets the screen settle, saves it as a PNG and prints the shown controls; then taps
 * each control named in -Dtaps (comma-separated; ALLOW or DENY answer a permission dialog), saving
 * the screen after each. -Dstorage=granted starts with storage access already allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void run()
	{
		AppHost app = AppHost.start("granted".equals(System.getProperty("storage")));
		File dir = new File(System.getProperty("screens", "target/screens"));
		show(app, new File(dir, "00-start.png"));
		String taps = System.getProperty("taps", "");
		int n = 0;
		for (String tap : taps.split(","))
		{
			tap = tap.trim();
			if (tap.isEmpty())
			{
				continue;
			}
			if (tap.equals("ALLOW") || tap.equals("DENY"))
			{
				app.answerPermission(tap.equals("ALLOW"));
			}
			else
			{
				app.tap(tap);
			}
			show(app, new File(dir, String.format("%02d-%s.png", ++n, tap)));
		}
	}

	private static void show(AppHost app, File png)
	{
		app.screenshot(png);
		System.out.println("screen " + png.getPath() + ": " + String.join(" ", app.visibleNames()));
	}
}
