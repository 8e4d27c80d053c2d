/*
 * Stand-in for the device's media scanner (MediaScannerConnection.scanFile). Robolectric's own
 * only records the paths; this one also reports each scanned path to the listener when the scan
 * is done, as the device does from a binder thread (not the UI thread), with the item's media
 * store URI, or null when the media store (MediaStoreStub, which indexes the storage root at each
 * query) does not list the file as an image.
 */
package cn.velravia.app.stubs;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection
{
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
	{
		ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
		if (callback == null || paths == null)
		{
			return;
		}
		new Thread(() -> {
			for (String path : paths)
			{
				Uri uri = null;
				try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null))
				{
					if (c != null && c.moveToFirst())
					{
						uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
					}
				}
				callback.onScanCompleted(path, uri);
			}
		}, "MediaScanner").start();
	}
}
