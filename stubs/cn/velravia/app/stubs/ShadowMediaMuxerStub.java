package cn.velravia.app.stubs;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's MediaMuxer, on Robolectric's ShadowMediaMuxer (which opens and closes
 * the output file). Like the device's muxer it takes each sample at the BufferInfo's offset and
 * size without moving the buffer's position (Robolectric's reads from the position on). It writes
 * what it is given in its own simple layout, not MP4: per track 'T', index, mime, duration (us);
 * per sample 'S', track, flags, time (us), size, bytes; so the player stand-in can tell a movie's
 * length.
 */
@Implements(MediaMuxer.class)
public class ShadowMediaMuxerStub extends ShadowMediaMuxer
{
	@Implementation
	protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values)
	{
		int index = ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
		String mime = "";
		long duration = 0;
		for (int i = 0; i < keys.length; i++)
		{
			if (MediaFormat.KEY_MIME.equals(keys[i]))
			{
				mime = (String) values[i];
			}
			else if (MediaFormat.KEY_DURATION.equals(keys[i]))
			{
				duration = ((Number) values[i]).longValue();
			}
		}
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(record))
		{
			out.writeByte('T');
			out.writeInt(index);
			out.writeUTF(mime);
			out.writeLong(duration);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		write(nativeObject, record.toByteArray());
		return index;
	}

	@Implementation
	protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags)
	{
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(record))
		{
			out.writeByte('S');
			out.writeInt(trackIndex);
			out.writeInt(flags);
			out.writeLong(presentationTimeUs);
			out.writeInt(size);
			byte[] bytes = new byte[size];
			ByteBuffer view = byteBuf.duplicate();
			view.clear();
			view.position(offset);
			view.get(bytes);
			out.write(bytes);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		write(nativeObject, record.toByteArray());
	}

	private static void write(long nativeObject, byte[] bytes)
	{
		OutputStream stream = ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream",
				ReflectionHelpers.ClassParameter.from(long.class, nativeObject));
		try
		{
			stream.write(bytes);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads a movie this muxer wrote: returns its length in microseconds (the longest track duration
	 * or latest sample time; -1 when it is none) and adds the bytes of the track's samples to samples.
	 */
	public static long read(File movie, int track, List<byte[]> samples)
	{
		long duration = -1;
		try (InputStream file = new FileInputStream(movie); DataInputStream in = new DataInputStream(file))
		{
			int type;
			while ((type = in.read()) >= 0)
			{
				int index = in.readInt();
				if (type == 'T')
				{
					in.readUTF();
				}
				else
				{
					in.readInt();
				}
				duration = Math.max(duration, in.readLong());
				if (type == 'S')
				{
					byte[] bytes = in.readNBytes(in.readInt());
					if (index == track && samples != null)
					{
						samples.add(bytes);
					}
				}
			}
		}
		catch (IOException e)
		{
			return -1;
		}
		return duration;
	}
}
