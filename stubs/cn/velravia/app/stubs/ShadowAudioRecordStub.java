/*
 * Stand-in for the device's microphone behind android.media.AudioRecord, in place of Robolectric's
 * ShadowAudioRecord (whose minimum buffer size ignores the channel count, so a 16-bit stereo
 * AudioRecord refuses it as no whole number of frames). The minimum buffer holds 40 ms of frames
 * of the asked format; reads of 16-bit PCM hear a steady 440 Hz tone and, like a device's blocking
 * read, hand out the samples only as real time passes.
 */
package cn.velravia.app.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowAudioRecordStub
{
	@RealObject
	private AudioRecord m_Record;
	private long m_Start;
	private long m_Frames;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat)
	{
		return audioFormat == AudioFormat.ENCODING_PCM_16BIT ? sampleRate / 25 * channelCount * 2 : -2;
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId)
	{
		m_Start = System.nanoTime();
		m_Frames = 0;
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean isBlocking)
	{
		int rate = m_Record.getSampleRate();
		int channels = m_Record.getChannelCount();
		long due;
		while ((due = (System.nanoTime() - m_Start) / 1000 * rate / 1000000 - m_Frames) <= 0)
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				return 0;
			}
		}
		int n = (int)Math.min(due, size / (2 * channels));
		for (int i = 0; i < n; i++, m_Frames++)
		{
			short s = (short)(8000 * Math.sin(2 * Math.PI * 440 * m_Frames / rate));
			for (int c = 0; c < channels; c++)
			{
				buffer[offset++] = (byte)s;
				buffer[offset++] = (byte)(s >> 8);
			}
		}
		return n * 2 * channels;
	}
}
