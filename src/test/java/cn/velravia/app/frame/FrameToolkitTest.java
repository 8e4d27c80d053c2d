/*
 * Robolectric checks on the frame toolkit, run against static state that setUp resets before every
 * test. That state is a 1920x1080 logical screen at scale 1 in CRAppInfo, a 1920x1080 parent, and
 * a CRImageAssets handle holding two named bitmaps that the button, image and animation tests load
 * by name. The loader and animation tests idle the main looper by hand so that posted callbacks
 * run.
 */
package cn.velravia.app.frame;

import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.velravia.app.frame.delegate.IRImageDelegate;
import cn.velravia.app.frame.effect.CRAniImage;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The frame toolkit's own rules: layout rects, anchors and alignment, buttons, images and timers. */
@RunWith(RobolectricTestRunner.class)
public class FrameToolkitTest
{
	private Context ctx;
	private FrameLayout parent;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		// Alignment against a null parent uses this screen rect, so the expected right edge of
		// 1910 is 1920 minus 10.
		CRAppInfo.GRectScreen.set(0, 0, 1920, 1080);
		CRAppInfo.GLogicScale = 1.0f;
		parent = new FrameLayout(ctx);
		parent.setLayoutParams(new FrameLayout.LayoutParams(1920, 1080));
		new CRImageAssets(ctx);
		CRImageAssets.GHandle().vCreateBitmap("image_blank", 4, null);
		CRImageAssets.GHandle().vCreateBitmap("image_border_red48", 4, null);
	}

	@Test
	public void rectsHaveEdgesAndAnchorsAndAlignmentKeepTheSize() throws Exception
	{
		// A 400x200 image into a 100x100 box: scale 0.5 gives 200x100, centred so that 50 hangs
		// over each side, hence left -50 and right 150.
		assertEquals(new RectF(-50, 0, 150, 100), CRImageLoader.vGetMinAspectRectF(400, 200, 100, 100));
		View view = new View(ctx);
		EORInfo eor = new EORInfo();
		// The arguments are x, y, width and height; the rect comes back as edges, 10+100 = 110 and
		// 20+50 = 70.
		eor.vSetLayout(view, 10, 20, 100, 50);
		assertEquals(new RectF(10, 20, 110, 70), eor.vGetLayout(view));
		// A separate CRInfo reads the same rect, so the rect comes from the view, not from the
		// object that set it.
		assertEquals(new RectF(10, 20, 110, 70), new CRInfo().vGetLayout(view));

		CRInfo top = new CRInfo("a", new JSONObject("{\"w\":100,\"h\":50,\"anchor\":\"1,1,0,0\",\"margin\":\"10,20,0,0\"}"), null);
		assertEquals(new RectF(10, 20, 110, 70), top.v_Rect);

		// Right/bottom alignment with offsets of -10 against the 1920x1080 screen: right 1910,
		// left 1910-100 = 1810, bottom 1070, top 1070-50 = 1020. The size is kept.
		eor.vAlignView(view, null, EORInfo.EO_RIGHT | EORInfo.EO_BOTTOM, -10, -10);
		assertEquals(new RectF(1810, 1020, 1910, 1070), eor.v_Rect);
		eor.vAlignView(view, null, EORInfo.EO_LEFT | EORInfo.EO_TOP, 5, 6);
		assertEquals(new RectF(5, 6, 105, 56), eor.v_Rect);
		CRInfo info = new CRInfo();
		info.vSetLayout(view, 50, 60, 100, 50);
		// The earlier 50,60 position has no effect on the result; only size and alignment decide
		// it.
		info.vAlignView(view, null, CRInfo.EO_RIGHT | CRInfo.EO_BOTTOM, -10, -10);
		assertEquals(new RectF(1810, 1020, 1910, 1070), info.v_Rect);
		info.vAlignView(view, null, CRInfo.EO_LEFT | CRInfo.EO_TOP, 5, 6);
		assertEquals(new RectF(5, 6, 105, 56), info.v_Rect);
	}

	@Test
	public void buttonEndsCancelledPressAndFollowsNewSizeAndImage() throws Exception
	{
		CVButton bt = new CVButton("BT", new JSONObject("{\"w\":200,\"h\":100,\"text\":\"OK\",\"text_size\":20,\"image_normal\":\"image_blank\"}"), parent);
		bt.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A cancel after a press must return the button to its normal state, as a release does.
		bt.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 50, 50, 0));
		assertEquals(CVButton.BUTTON_NORMAL, bt.v_ButtonState);

		bt.vSetRect(0, 0, 400, 200);
		// The text x position follows the new width: 400/2 = 200.
		assertEquals(200f, bt.m_TextX, 0.01f);
		bt.vSetImage("image_border_red48");
		// The normal-state rect takes the new bitmap's width, 48.
		assertEquals(48, bt.m_RectNormal.width());
	}

	@Test
	public void imageLoadersNotifyListenersAndKeepWhatTheyLoad() throws Exception
	{
		// done[0] counts completions and done[1] counts errors; an array lets the anonymous class
		// change them.
		final int[] done = new int[2];
		IRImageDelegate listener = new IRImageDelegate() {
			public void vOnLoader_Begin(CRImageLoader l) {}
			public void vOnLoader_Progress(CRImageLoader l, int p) {}
			public void vOnLoader_Complete(CRImageLoader l) { done[0]++; }
			public void vOnLoader_Error(CRImageLoader l) { done[1]++; }
		};
		CRImageLoader loader = new CRImageLoader();
		loader.vAddObject("a", null);
		loader.vAddObject("b", listener);
		loader.vCreateBitmapRes(ctx.getResources(), ctx.getPackageName(), "image_blank");
		// The completion is counted before the call returns, so a resource load notifies
		// synchronously; the null listener under "a" is passed over without error.
		assertEquals(1, done[0]);

		CRImageLoader web = new CRImageLoader();
		web.vAddObject("b", listener);
		// Nothing is expected to accept connections on port 1 of the loopback address, so this
		// load ends in an error.
		web.vCreateBitmapUrl(ctx, "http://127.0.0.1:1/a.png");
		// Polls at most 500 rounds of 20 ms, idling the main looper each round so results posted
		// from the loader's thread get delivered.
		for (int i = 0; i < 500 && done[1] == 0; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, done[1]);

		CRImageLoader2 cache = new CRImageLoader2(ctx);
		// Asking for the same name twice gives the same Bitmap object, so CRImageLoader2 caches by
		// name.
		assertSame(cache.createResouresBitmap("image_blank"), cache.createResouresBitmap("image_blank"));
	}

	@Test
	public void imageReleasesTheImageItReplaces() throws Exception
	{
		CVImage img = new CVImage("IMG", new JSONObject("{\"w\":100,\"h\":100}"), parent);
		img.vSetImage("sample_photo", 3);
		assertNotNull(CRImageAssets.GHandle().vGetLoader("sample_photo"));
		img.vSetImage("image_blank", 4);
		// Replacing the image drops the previous image's loader from CRImageAssets.
		assertNull(CRImageAssets.GHandle().vGetLoader("sample_photo"));
	}

	@Test
	public void animationTimerStopsAtTheEndAndOnRestart() throws Exception
	{
		CRAniImage ani = new CRAniImage("ani", 50, 1, new ImageView(ctx));
		ani.vAddImage("image_blank", 4);
		ani.vAddImage("image_border_red48", 4);
		ani.vStart(null, null);
		CRMainTimer first = timerOf(ani);
		// A second vStart replaces m_Timer; the first timer's count is read right afterwards and
		// must not grow later.
		ani.vStart(null, null);
		int ticks = first.vGetLoopIndex();
		CRMainTimer second = timerOf(ani);
		for (int i = 0; i < 500 && ani.vIsRunning(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int later = second.vGetLoopIndex();
		// After the animation stops, another 300 ms shows that neither timer is still ticking.
		Thread.sleep(300);
		assertEquals(ticks, first.vGetLoopIndex());
		assertEquals(later, second.vGetLoopIndex());
	}

	private static CRMainTimer timerOf(CRAniImage ani) throws Exception
	{
		// m_Timer is private, so it is read by reflection; renaming the field breaks this helper.
		Field f = CRAniImage.class.getDeclaredField("m_Timer");
		f.setAccessible(true);
		return (CRMainTimer) f.get(ani);
	}

	@Test
	public void frameClosesAndCameraReopensWithItsSurface()
	{
		new CVFrame(ctx).vCloseFrame();
		CVCamera1 camera = new CVCamera1(ctx);
		camera.vOpenCamera(0, 640, 480, 0, true);
		camera.surfaceDestroyed(camera.getHolder());
		// Recreating the surface after it was destroyed reopens the camera set up by vOpenCamera,
		// leaving m_Camera non-null.
		camera.surfaceCreated(camera.getHolder());
		assertNotNull(camera.m_Camera);
		camera.vCloseCamera();
	}
}
