package cn.velravia.app.stubs;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's MediaExtractor (replaces Robolectric's ShadowMediaExtractor, which has
 * no sample times): a real WAV file opens as one "audio/raw" track with the file's rate, channels
 * and duration, whose samples are its PCM as 16-bit little-endian (8-bit widened, as Android's
 * WAV extractor does), handed out 32 KiB at a time with their presentation times, like a device
 * writing each sample at the given offset and setting position and limit around it. A file that
 * is no WAV has no tracks.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractorStub
{
	private static final int SAMPLE_SIZE = 32768;

	private MediaFormat m_Format;
	private byte[] m_Pcm;
	private int m_FrameSize;
	private int m_Rate;
	private int m_Pos;
	private int m_Last;
	private int m_Selected = -1;

	@Implementation
	protected void setDataSource(String path) throws IOException
	{
		if (!new File(path).exists())
		{
			throw new IOException("no file " + path);
		}
		try (AudioInputStream src = AudioSystem.getAudioInputStream(new File(path)))
		{
			javax.sound.sampled.AudioFormat f = src.getFormat();
			javax.sound.sampled.AudioFormat pcm16 = new javax.sound.sampled.AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = AudioSystem.getAudioInputStream(pcm16, src))
			{
				in.transferTo(out);
			}
			m_Pcm = out.toByteArray();
			m_Rate = (int) f.getSampleRate();
			m_FrameSize = 2 * f.getChannels();
			m_Format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, m_Rate, f.getChannels());
			m_Format.setLong(MediaFormat.KEY_DURATION, timeOf(m_Pcm.length));
			m_Format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
			m_Format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_SIZE);
		}
		catch (javax.sound.sampled.UnsupportedAudioFileException e)
		{
			m_Format = null; // not an audio file this device can read: no tracks
		}
	}

	private long timeOf(int bytes)
	{
		return (long) (bytes / m_FrameSize) * 1000000L / m_Rate;
	}

	@Implementation
	protected int getTrackCount()
	{
		return m_Format == null ? 0 : 1;
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index)
	{
		if (index != 0 || m_Format == null)
		{
			throw new IllegalArgumentException("no track " + index);
		}
		return m_Format;
	}

	@Implementation
	protected void selectTrack(int index)
	{
		getTrackFormat(index);
		m_Selected = index;
	}

	@Implementation
	protected void unselectTrack(int index)
	{
		m_Selected = -1;
	}

	@Implementation
	protected int getSampleTrackIndex()
	{
		return m_Selected >= 0 && m_Pos < m_Pcm.length ? m_Selected : -1;
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset)
	{
		if (getSampleTrackIndex() < 0)
		{
			return -1;
		}
		m_Last = Math.min(SAMPLE_SIZE, Math.min(m_Pcm.length - m_Pos, buffer.capacity() - offset));
		buffer.clear();
		buffer.position(offset);
		buffer.put(m_Pcm, m_Pos, m_Last);
		buffer.limit(offset + m_Last);
		buffer.position(offset);
		return m_Last;
	}

	@Implementation
	protected boolean advance()
	{
		if (getSampleTrackIndex() < 0)
		{
			return false;
		}
		m_Pos += m_Last > 0 ? m_Last : Math.min(SAMPLE_SIZE, m_Pcm.length - m_Pos);
		m_Last = 0;
		return m_Pos < m_Pcm.length;
	}

	@Implementation
	protected long getSampleTime()
	{
		return getSampleTrackIndex() < 0 ? -1 : timeOf(m_Pos);
	}

	@Implementation
	protected int getSampleFlags()
	{
		return getSampleTrackIndex() < 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
	}

	@Implementation
	protected void seekTo(long timeUs, int mode)
	{
		m_Pos = (int) Math.min(m_Pcm.length, Math.max(0, timeUs) * m_Rate / 1000000L * m_FrameSize);
		m_Last = 0;
	}
}
