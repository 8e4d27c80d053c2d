/*
 * Stand-in for the device's media store: the "media" content provider that MediaStore's URIs
 * (content://media/<volume>/<kind>/media[/<id>]) name, which Robolectric does not have. Every
 * query scans the real files under the storage root (AppHost.ROOT), as the media scanner would
 * have indexed them, into an in-memory SQLite table of that kind and runs the caller's projection,
 * selection and order on it, so "DISTINCT bucket_id" and "width>=?" work as on a device.
 *
 * Common columns: _id (kept for a path as long as the JVM runs), _data (absolute path),
 * _display_name, title, _size, date_added, date_modified (seconds), mime_type, bucket_id and
 * bucket_display_name (the folder, hashed and named as Android does), relative_path, volume_name.
 * Each Kind in KINDS adds its own columns and says which files it lists; images list every file
 * BitmapFactory can size, with width and height read from the file. Opening an item's URI reads
 * the file, which is how MediaStore.Images.Thumbnails.getThumbnail (ContentResolver.loadThumbnail)
 * gets its thumbnail. Audio ("audio/media") lists every WAV/AIFF/AU file whose header gives its
 * duration (ms), with album (the folder), artist (<unknown>) and title_key.
 */
package cn.velravia.app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreStub extends ContentProvider
{
	/** One kind of media, listed under content://media/<volume>/<path>. */
	public abstract static class Kind
	{
		public final String m_Path;
		/** SQL column definitions this kind adds to the common ones. */
		public final String m_Columns;
		/** Lower-case file extension to MIME type, for the files this kind may list. */
		public final Map<String, String> m_Types = new HashMap<>();

		protected Kind(String path, String columns, String... extTypes)
		{
			m_Path = path;
			m_Columns = columns;
			for (String et : extTypes)
			{
				String[] pair = et.split("=");
				m_Types.put(pair[0], pair[1]);
			}
		}

		/** Fills this kind's columns from the file; false when the file is not one of this kind. */
		protected abstract boolean Fill(File file, ContentValues row);
	}

	public static final List<Kind> KINDS = new ArrayList<>();

	static
	{
		KINDS.add(new Kind("images/media", "width INTEGER, height INTEGER, orientation INTEGER",
				"jpg=image/jpeg", "jpeg=image/jpeg", "png=image/png", "gif=image/gif", "bmp=image/bmp", "webp=image/webp")
		{
			@Override
			protected boolean Fill(File file, ContentValues row)
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), opt);
				if (opt.outWidth <= 0 || opt.outHeight <= 0)
				{
					return false;
				}
				row.put("width", opt.outWidth);
				row.put("height", opt.outHeight);
				row.put("orientation", 0);
				return true;
			}
		});
		// audio: the files whose header gives a duration (ms); untagged files, so the album is the folder
		KINDS.add(new Kind("audio/media", "duration INTEGER, album TEXT, artist TEXT, title_key TEXT, is_music INTEGER",
				"wav=audio/x-wav", "aif=audio/x-aiff", "aiff=audio/x-aiff", "au=audio/basic")
		{
			@Override
			protected boolean Fill(File file, ContentValues row)
			{
				int duration = MediaPlayerStub.durationMillis(file);
				String name = file.getName();
				row.put("duration", duration);
				row.put("album", file.getParentFile().getName());
				row.put("artist", MediaStore.UNKNOWN_STRING);
				row.put("title_key", MediaStore.Audio.keyFor(name.substring(0, name.lastIndexOf('.'))));
				row.put("is_music", 1);
				return duration >= 0;
			}
		});
	}

	private static final String COMMON = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, _size INTEGER,"
			+ " date_added INTEGER, date_modified INTEGER, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
			+ " relative_path TEXT, volume_name TEXT";

	/** Ids stay with their path, as the real store keeps them, across queries and devices of one JVM. */
	private static final Map<String, Long> s_IdOfPath = new HashMap<>();
	private static final Map<Long, String> s_PathOfId = new HashMap<>();

	/** Registers the store for the "media" authority; AppHost.start calls it for every new device. */
	public static void install()
	{
		Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
	}

	private static synchronized long IdOf(String path)
	{
		Long id = s_IdOfPath.get(path);
		if (id == null)
		{
			id = (long)s_IdOfPath.size() + 1;
			s_IdOfPath.put(path, id);
			s_PathOfId.put(id, path);
		}
		return id;
	}

	private static Kind KindOf(Uri uri)
	{
		List<String> seg = uri.getPathSegments();
		if (seg.size() < 3)
		{
			return null;
		}
		String path = seg.get(1) + "/" + seg.get(2);
		for (Kind kind : KINDS)
		{
			if (kind.m_Path.equals(path))
			{
				return kind;
			}
		}
		return null;
	}

	private static String Extension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static void Scan(File dir, Kind kind, String volume, SQLiteDatabase db)
	{
		File[] list = dir.listFiles();
		if (list == null)
		{
			return;
		}
		for (File file : list)
		{
			if (file.isDirectory())
			{
				Scan(file, kind, volume, db);
				continue;
			}
			String mime = kind.m_Types.get(Extension(file));
			ContentValues row = new ContentValues();
			if (mime == null || !kind.Fill(file, row))
			{
				continue;
			}
			String path = file.getAbsolutePath();
			String name = file.getName();
			File folder = file.getParentFile();
			String relative = AppHost.ROOT.toPath().relativize(folder.toPath()).toString();
			row.put("_id", IdOf(path));
			row.put("_data", path);
			row.put("_display_name", name);
			row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			row.put("_size", file.length());
			row.put("date_added", file.lastModified() / 1000);
			row.put("date_modified", file.lastModified() / 1000);
			row.put("mime_type", mime);
			row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
			row.put("bucket_display_name", folder.getName());
			row.put("relative_path", relative.isEmpty() ? "" : relative + "/");
			row.put("volume_name", volume);
			db.insert("files", null, row);
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Kind kind = KindOf(uri);
		if (kind == null)
		{
			return null;
		}
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try
		{
			db.execSQL("CREATE TABLE files(" + COMMON + ", " + kind.m_Columns + ")");
			Scan(AppHost.ROOT, kind, uri.getPathSegments().get(0), db);
			if (uri.getPathSegments().size() > 3)
			{
				List<String> args = new ArrayList<>();
				args.add(uri.getLastPathSegment());
				if (selectionArgs != null)
				{
					args.addAll(Arrays.asList(selectionArgs));
				}
				selection = "_id=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
				selectionArgs = args.toArray(new String[0]);
			}
			try (Cursor c = db.query("files", projection, selection, selectionArgs, null, null, sortOrder))
			{
				MatrixCursor out = new MatrixCursor(c.getColumnNames());
				while (c.moveToNext())
				{
					Object[] values = new Object[c.getColumnCount()];
					for (int i = 0; i < values.length; i++)
					{
						switch (c.getType(i))
						{
							case Cursor.FIELD_TYPE_INTEGER: values[i] = c.getLong(i); break;
							case Cursor.FIELD_TYPE_FLOAT: values[i] = c.getDouble(i); break;
							case Cursor.FIELD_TYPE_BLOB: values[i] = c.getBlob(i); break;
							case Cursor.FIELD_TYPE_STRING: values[i] = c.getString(i); break;
							default: values[i] = null; break;
						}
					}
					out.addRow(values);
				}
				return out;
			}
		}
		finally
		{
			db.close();
		}
	}

	private static File FileOf(Uri uri) throws FileNotFoundException
	{
		String path;
		synchronized (MediaStoreStub.class)
		{
			path = KindOf(uri) == null || uri.getPathSegments().size() <= 3 ? null : s_PathOfId.get(Long.parseLong(uri.getLastPathSegment()));
		}
		if (path == null || !new File(path).isFile())
		{
			throw new FileNotFoundException("no media item " + uri);
		}
		return new File(path);
	}

	@Override
	public String getType(Uri uri)
	{
		try
		{
			File file = FileOf(uri);
			return KindOf(uri).m_Types.get(Extension(file));
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(FileOf(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("the app only reads the media store");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("the app only reads the media store");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("the app only reads the media store");
	}
}
