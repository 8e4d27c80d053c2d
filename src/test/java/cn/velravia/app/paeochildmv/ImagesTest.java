/*
 * End-to-end Robolectric tests of the photo studio. Tests write JPEGs into the app's own album
 * folder and open that album from the project list. They then check which files are listed, the
 * bitmap IMG_EDIT holds, the tip shown, and the files that capture, save and delete leave behind.
 * Helpers map file names to photo buttons through the frame's m_ListImageURL and each button's
 * v_Tag. Drags and pixel samples are given as fractions of a view or image, so they hold at any
 * size the layout or an edit produces.
 */
package cn.velravia.app.paeochildmv;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velravia.app.frame.CVButton;
import cn.velravia.app.frame.CVImageEdit;
import cn.velravia.app.frame.camera2.CVCamera2;
import cn.velravia.app.paeochildmv.data.CMImageURL;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.paeochildmv.ui.FRMImages;
import cn.velravia.app.stubs.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo studio (FRMImages, frame 31) from the project list's BT_IMAGES. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest
{
	/**
	 * The folder already holds sample_photo.jpg, which the listings and file counts below include,
	 * so one capture makes two files.
	 */
	private static final File ALBUM = new File(AppHost.ROOT, "EOChildMV/动图动画");
	private static final File SCREENS = new File("target/screens");
	private AppHost app;

	/** A JPEG in the app's album folder: red left half, blue right half, a yellow square in the middle, or a white page on grey. */
	private static void photo(String name, int w, int h, boolean page) throws Exception
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		Paint p = new Paint();
		cv.drawColor(page ? Color.DKGRAY : Color.BLUE);
		p.setColor(page ? Color.WHITE : Color.RED);
		Path shape = new Path();
		shape.addRect(0, 0, w / 2f, h, Path.Direction.CW);
		if (page)
		{
			shape.reset();
			// The page corners sit at 15%/15%, 85%/10%, 90%/90% and 10%/85%: a quadrilateral, not
			// a rectangle.
			shape.moveTo(w * .15f, h * .15f); shape.lineTo(w * .85f, h * .1f); shape.lineTo(w * .9f, h * .9f); shape.lineTo(w * .1f, h * .85f); shape.close();
		}
		cv.drawPath(shape, p);
		p.setColor(Color.YELLOW);
		// The square is h/3 on a side and centred; for 1280x720 it spans x 520 to 760 and y 240 to
		// 480.
		cv.drawRect(w / 2f - h / 6f, h / 3f, w / 2f + h / 6f, h * 2 / 3f, p);
		ALBUM.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(ALBUM, name)))
		{
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** Opens the photo studio from the project list and picks the album 动图动画 in BT_LIST_ALBUM's list. */
	private void openAlbum()
	{
		app.tap("BT_IMAGES");
		app.settle(1000);
		app.tap("BT_LIST_ALBUM");
		for (int k = 0; app.find("BT_ALBUM", k) != null; k++)
		{
			// Labels are one index ahead of the buttons: LB_ALBUM k+1 names BT_ALBUM k, and
			// LB_ALBUM without an index shows the chosen album.
			if (((TextView) app.find("LB_ALBUM", k + 1)).getText().toString().equals("动图动画"))
			{
				app.tap("BT_ALBUM", k);
			}
		}
		assertEquals("动图动画", ((TextView) app.find("LB_ALBUM")).getText().toString());
	}

	private FRMImages frame()
	{
		return (FRMImages) app.find("FRMImages");
	}

	private List<String> listed()
	{
		List<String> names = new ArrayList<>();
		for (CMImageURL u : frame().m_ListImageURL)
		{
			names.add(new File(u.m_Path).getName());
		}
		return names;
	}

	private void tapPhoto(String name)
	{
		// A photo's index in m_ListImageURL is the value its BT_PHOTO carries in v_Tag.
		int index = listed().indexOf(name);
		for (int k = 0; ; k++)
		{
			if (((CVButton) app.find("BT_PHOTO", k)).v_Tag.equals(index))
			{
				app.tap("BT_PHOTO", k);
				return;
			}
		}
	}

	private Bitmap shown()
	{
		return ((CVImageEdit) app.find("IMG_EDIT")).v_Image;
	}

	/** Pixel of the editor's image at a fraction of its size. */
	private int pixel(float fx, float fy)
	{
		// The casts truncate, and a fraction of 1 would land one pixel past the edge, so callers
		// pass values below 1.
		return shown().getPixel((int) (fx * shown().getWidth()), (int) (fy * shown().getHeight()));
	}

	private static void assertNear(int expected, int actual)
	{
		// Allowing each channel to differ by up to 15 absorbs JPEG colour shifts; the failure
		// message is the actual pixel in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	/** A device without photos: the samples the first start copied are removed. */
	private static void deletePhotos(File dir)
	{
		// Recurses from the given folder and deletes only .jpg and .png files; folders and all
		// other files stay.
		for (File f : dir.listFiles())
		{
			if (f.isDirectory())
			{
				deletePhotos(f);
			}
			else if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png"))
			{
				f.delete();
			}
		}
	}

	private String tip()
	{
		// Returns the first TextView child of FRMTips, or empty text when no tips frame is shown.
		ViewGroup tips = (ViewGroup) app.find("FRMTips");
		for (int i = 0; tips != null && i < tips.getChildCount(); i++)
		{
			if (tips.getChildAt(i) instanceof TextView)
			{
				return ((TextView) tips.getChildAt(i)).getText().toString();
			}
		}
		return "";
	}

	private static String tipText(String catalog)
	{
		return CMMainData.GHandle().GetTipInfo(catalog).m_TipText;
	}

	/** A finger from one point to another, given as fractions of the control's size. */
	private void drag(String name, float fx0, float fy0, float fx1, float fy1)
	{
		View v = app.find(name);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Points are window coordinates: the view's window location plus the given fraction of its
		// width or height.
		app.touch(at[0] + fx0 * v.getWidth(), at[1] + fy0 * v.getHeight(), at[0] + fx1 * v.getWidth(), at[1] + fy1 * v.getHeight());
	}

	@Test
	public void browseListsAlbumPhotosOf864x480AndUpAndLoadsOne() throws Exception
	{
		app = AppHost.start(true);
		photo("big.jpg", 1280, 720, false);
		photo("edge.jpg", 864, 480, false);
		photo("narrow.jpg", 863, 480, false);
		photo("low.jpg", 1000, 479, false);
		openAlbum();
		// A photo is listed only when it is at least 864 wide and 480 high, so narrow (863) and
		// low (479) are left out while the sample stays.
		assertEquals(new TreeSet<>(Arrays.asList("big.jpg", "edge.jpg", "sample_photo.jpg")), new TreeSet<>(listed()));

		tapPhoto("edge.jpg");
		app.screenshot(new File(SCREENS, "images-browse.png"));
		// A photo of exactly 864x480 is shown at that size, with the red half on the left.
		assertEquals(864, shown().getWidth());
		assertEquals(480, shown().getHeight());
		assertNear(Color.RED, pixel(.1f, .5f));

		app.tap("BT_BACK");
		app.settle(1000);
		// Back closes the studio and returns to FRMIndex.
		assertNull(app.find("FRMImages"));
		assertNotNull(app.find("FRMIndex"));
	}

	@Test
	public void cameraCapturesWithButtonAndVolumeUpIntoTheAlbum() throws Exception
	{
		app = AppHost.start(true);
		openAlbum();
		app.tap("BT_CAMERA");
		// The first camera use asks for CAMERA; once it is granted, the capture view replaces the
		// editor.
		assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
		app.answerPermission(true);
		assertNotNull(app.find("CAM_CAPTURE"));
		assertNull(app.find("IMG_EDIT"));

		app.tap("BT_CAPTURE");
		assertTrue(app.waitFor(() -> ALBUM.list().length == 2 && listed().size() == 2, 5000));
		// Volume up takes a photo, just as BT_CAPTURE does.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(app.waitFor(() -> ALBUM.list().length == 3 && listed().size() == 3, 5000));
		app.screenshot(new File(SCREENS, "images-camera.png"));
		// the camera closes (as the page's timer does once it has been hidden 30 s) and opens again
		((CVCamera2) app.find("CAM_CAPTURE")).vCloseCamera();
		app.tap("BT_CAMERA");
		app.tap("BT_CAPTURE");
		assertTrue(app.waitFor(() -> ALBUM.list().length == 4 && listed().size() == 4, 5000));
		for (String name : ALBUM.list())
		{
			if (!name.equals("sample_photo.jpg"))
			{
				// Captured file names are EOC, then 17 digits, then 8 uppercase hex digits, then
				// .jpg, and each file is a JPEG 1600 wide.
				assertTrue(name, name.matches("EOC\\d{17}[0-9A-F]{8}\\.jpg"));
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(new File(ALBUM, name).getPath(), o);
				assertEquals("image/jpeg", o.outMimeType);
				assertEquals(1600, o.outWidth);
			}
		}
	}

	@Test
	public void cameraCapturedOrClosedBeforeItHasOpenedGoesOn() throws Exception
	{
		app = AppHost.start(true);
		openAlbum();
		app.tap("BT_CAMERA");
		// the grant arrives, and while the camera is still opening a photo is asked for and the camera closed
		AppHost.grant(Manifest.permission.CAMERA);
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		// Grant result 0 is PackageManager.PERMISSION_GRANTED, delivered by hand after
		// AppHost.grant.
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		CVCamera2 camera = (CVCamera2) app.find("CAM_CAPTURE");
		camera.vCaptureStillImage();
		camera.vCloseCamera();
		app.settle();
		// Closed before it finished opening, the camera stays closed and writes nothing, so only
		// the sample is left.
		assertFalse(camera.vIsOpen());
		assertEquals(1, ALBUM.list().length);
	}

	@Test
	public void editSlidersRotatePointColourAlphaTransformAndUndo() throws Exception
	{
		app = AppHost.start(true);
		photo("p.jpg", 1728, 960, false);
		openAlbum();
		tapPhoto("p.jpg");
		// The red-half colour before any edit, compared after undo and after a slider returns to
		// 0.
		int red = pixel(.1f, .5f);

		app.tap("CHK_EDIT02");
		// CHK_EDIT02 turns the landscape image so that it becomes taller than wide.
		assertTrue(shown().getHeight() > shown().getWidth());
		app.tap("CHK_EDIT60");
		app.screenshot(new File(SCREENS, "images-edit60.png"));
		// the pick handle starts at the image's top-left corner; the point picked is the image centre
		View edit = app.find("IMG_EDIT");
		float s = Math.min(edit.getWidth() / (float) shown().getWidth(), edit.getHeight() / (float) shown().getHeight());
		// The drag starts at the image's top-left inside the control: 0.5 minus half the fitted
		// width or height, as a fraction of the control. For example, a fitted width of 300 in a
		// control 1000 wide gives 0.5 - 0.15 = 0.35.
		drag("IMG_EDIT", .5f - shown().getWidth() * s / 2 / edit.getWidth(), .5f - shown().getHeight() * s / 2 / edit.getHeight(), .5f, .5f);
		app.tap("BT_EDIT_60_COLOR4");
		// After COLOR4 the centre is transparent while the point near the bottom stays opaque;
		// COLOR3 then clears that bottom point and keeps the one near the top.
		assertEquals(0, Color.alpha(pixel(.5f, .5f)));
		assertEquals(255, Color.alpha(pixel(.5f, .9f)));
		app.tap("BT_EDIT_60_COLOR3");
		assertEquals(0, Color.alpha(pixel(.5f, .9f)));
		assertEquals(255, Color.alpha(pixel(.5f, .1f)));

		// One undo restores the photo from before both the rotation and the colour edits: 864
		// wide, the red unchanged and the centre opaque.
		app.tap("BT_EDIT_UNDO");
		assertEquals(864, shown().getWidth());
		assertEquals(red, pixel(.1f, .5f));
		assertEquals(255, Color.alpha(pixel(.5f, .5f)));

		app.tap("CHK_EDIT12");
		drag("SKB_EDIT_12", .5f, .5f, .1f, .5f);
		// With the slider moved to the left, red minus green at the red half drops below 100.
		int grey = pixel(.1f, .5f);
		assertTrue(Color.red(grey) - Color.green(grey) < 100);
		// back to 0: the photo as it was, kept when the next slider opens
		drag("SKB_EDIT_12", .1f, .5f, .5f, .5f);
		assertEquals("0", ((TextView) app.find("LB_EDIT_12")).getText().toString());
		assertEquals(red, pixel(.1f, .5f));
		app.tap("CHK_EDIT11");
		drag("SKB_EDIT_11", .5f, .5f, .8f, .5f);
		// CHK_EDIT11 moved right gives a positive value and raises green at the red half by more
		// than 50.
		assertTrue(Integer.parseInt(((TextView) app.find("LB_EDIT_11")).getText().toString()) > 0);
		assertTrue(Color.green(pixel(.1f, .5f)) > Color.green(red) + 50);

		app.tap("CHK_EDIT01");
		// On this photo CHK_EDIT01 shows tip FRAME_IMAGES_INFO5 and keeps the image at 864x480.
		assertEquals(tipText("FRAME_IMAGES_INFO5"), tip());
		assertEquals(864, shown().getWidth());
		assertEquals(480, shown().getHeight());
	}

	@Test
	public void transformWithoutPhotoFailsAndStraightensAPageWithoutWarning() throws Exception
	{
		app = AppHost.start(true);
		deletePhotos(AppHost.ROOT);
		app.tap("BT_IMAGES");
		app.settle(1000);
		app.tap("CHK_EDIT01");
		// With no photos on the device, CHK_EDIT01 shows FRAME_IMAGES_INFO1.
		assertEquals(tipText("FRAME_IMAGES_INFO1"), tip());
		app.tap("BT_BACK");
		app.settle(1000);

		photo("page.jpg", 1600, 1200, true);
		openAlbum();
		app.tap("CHK_EDIT01");
		// A 1600x1200 page photo comes out at 864x480 without the INFO5 tip, and its top-left area
		// is white page rather than grey background.
		assertFalse(tip().equals(tipText("FRAME_IMAGES_INFO5")));
		assertEquals(864, shown().getWidth());
		assertEquals(480, shown().getHeight());
		assertNear(Color.WHITE, pixel(.1f, .1f));
	}

	@Test
	public void withoutPhotosSaveEndsTheWaitAndACaptureListsItsAlbum() throws Exception
	{
		app = AppHost.start(true);
		deletePhotos(AppHost.ROOT);
		app.tap("BT_IMAGES");
		app.settle(1000);
		app.tap("BT_EDIT_SAVE");
		// Saving with nothing loaded still hides the waiting overlay within 3 s.
		assertTrue(app.waitFor(() -> frame().m_FRMWaiting.getVisibility() == View.GONE, 3000));

		app.tap("BT_CAMERA");
		app.answerPermission(true);
		app.tap("BT_CAPTURE");
		// The first capture into the emptied album is listed, and the album label shows 动图动画.
		assertTrue(app.waitFor(() -> listed().size() == 1, 5000));
		assertEquals("动图动画", ((TextView) app.find("LB_ALBUM")).getText().toString());
	}

	@Test
	public void saveWritesEditPngAndDeleteAsksFirst() throws Exception
	{
		app = AppHost.start(true);
		photo("p.jpg", 1280, 720, false);
		photo("q.jpg", 1280, 720, false);
		openAlbum();
		tapPhoto("p.jpg");
		app.tap("CHK_EDIT02");
		app.tap("BT_EDIT_SAVE");
		// Save writes a PNG beside the source, named with _cocmv_edit; because the image was
		// rotated, the PNG is taller than 864.
		File png = new File(ALBUM, "p_cocmv_edit.png");
		assertTrue(app.waitFor(() -> listed().contains(png.getName()), 5000));
		assertTrue(BitmapFactory.decodeFile(png.getPath()).getHeight() > 864);

		tapPhoto("q.jpg");
		app.tap("BT_EDIT_DEL");
		// Cancel keeps the file on disk and in the list; only confirm deletes both.
		app.tap("BT_CONFIRM_CANCEL");
		assertTrue(new File(ALBUM, "q.jpg").exists());
		assertTrue(listed().contains("q.jpg"));
		app.tap("BT_EDIT_DEL");
		app.screenshot(new File(SCREENS, "images-delete.png"));
		app.tap("BT_CONFIRM_OK");
		assertFalse(new File(ALBUM, "q.jpg").exists());
		assertEquals(new TreeSet<>(Arrays.asList(png.getName(), "p.jpg", "sample_photo.jpg")), new TreeSet<>(listed()));
	}
}
