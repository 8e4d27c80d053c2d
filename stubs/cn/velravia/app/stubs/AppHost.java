package cn.velravia.app.stubs;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.velravia.app.frame.delegate.IRView;
import cn.velravia.app.paeochildmv.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app under Robolectric: a storage root that is writable
 * once storage access is granted, the system's permission dialog, the touch screen and the
 * display (1920x1080, see robolectric.properties). Used by the README's start (StartApp) and the
 * tests alike.
 */
public final class AppHost
{
	/** The storage root: one folder a JVM, emptied at every start like a new device. */
	public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "eochildmv-sdcard-" + ProcessHandle.current().pid());

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private AppHost(ActivityController<MainActivity> controller)
	{
		this.controller = controller;
		this.activity = controller.get();
	}

	/** Starts MainActivity on a new device; with storageGranted the user already allowed storage. */
	public static AppHost start(boolean storageGranted)
	{
		delete(ROOT);
		ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
		if (storageGranted)
		{
			grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		// the device's other stand-ins (media store, camera, codecs) are set up here, one line each
		MediaPlayerStub.install();
		MediaStoreStub.install();
		CameraStub.install();
		MediaCodecStub.install();
		AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
		host.settle();
		return host;
	}

	/** Grants permissions; storage access makes the storage root writable, as on a device. */
	public static void grant(String... permissions)
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permissions);
		for (String p : permissions)
		{
			if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				ROOT.mkdirs();
			}
		}
	}

	/** The user answers the last permission dialog the app opened. */
	public void answerPermission(boolean allow)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
		{
			if (allow)
			{
				grant(request.requestedPermissions[i]);
			}
			else
			{
				shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions[i]);
				results[i] = -1;
			}
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		settle();
	}

	/** Runs the main looper for a while, giving background work real time too. */
	public void settle()
	{
		settle(600);
	}

	public void settle(long millis)
	{
		for (long t = 0; t < millis; t += 20)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(2);
		}
	}

	/** Settles until the condition holds, at most timeoutMillis of device time. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMillis)
	{
		for (long t = 0; t < timeoutMillis; t += 100)
		{
			if (condition.getAsBoolean())
			{
				return true;
			}
			settle(100);
			sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** The nth shown control with this name, or null. */
	public View find(String name, int nth)
	{
		List<View> all = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), all);
		for (View v : all)
		{
			if (name.equals(((IRView) v).vGetName()) && nth-- == 0)
			{
				return v;
			}
		}
		return null;
	}

	public View find(String name)
	{
		return find(name, 0);
	}

	/** Names of the shown controls, in tree order (generated names left out). */
	public List<String> visibleNames()
	{
		List<View> all = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), all);
		List<String> names = new ArrayList<>();
		for (View v : all)
		{
			String n = ((IRView) v).vGetName();
			if (n != null && !n.isEmpty() && !n.startsWith("__"))
			{
				names.add(n);
			}
		}
		return names;
	}

	private static void collect(View v, List<View> out)
	{
		if (!v.isShown())
		{
			return;
		}
		if (v instanceof IRView)
		{
			out.add(v);
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Taps the nth shown control of that name at its centre, as a finger would. */
	public void tap(String name, int nth)
	{
		View v = find(name, nth);
		if (v == null)
		{
			throw new AssertionError("no shown control " + name + " in " + visibleNames());
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		touch(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	public void tap(String name)
	{
		tap(name, 0);
	}

	/** A finger down at (x0,y0), moved to (x1,y1) and lifted, in window pixels. */
	public void touch(float x0, float y0, float x1, float y1)
	{
		View root = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		dispatch(root, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
		{
			dispatch(root, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		dispatch(root, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	private static void dispatch(View root, MotionEvent e)
	{
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Saves what the screen shows as a PNG. */
	public File screenshot(File file)
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return file;
	}

	public static void delete(File f)
	{
		File[] list = f.listFiles();
		if (list != null)
		{
			for (File c : list)
			{
				delete(c);
			}
		}
		f.delete();
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
