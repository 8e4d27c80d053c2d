/*
 * Converts audio in two directions: PCM read from a wave file is fed in chunks to an encoder
 * configured for AAC LC, and the encoded samples go to a media data file; an audio file can also
 * be decoded through CDMediaDecode into a 16-bit wave file. Each conversion reports range,
 * progress and completion to the optional CDProgress under the ID given at construction. On the
 * encode path the read loop queues one chunk and then calls OutputEncodeData to drain what the
 * encoder has ready, and the two share m_IsOutputDone and m_CurrentSampleTime. CallCancel stops
 * only the decode loop.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import cn.velravia.app.inc.CDByteBuffer;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.CDProgress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CDAudioCodec  implements IDMediaProcess
{
	private CDProgress			m_Progress;
	private int					m_ProgressID;

	private CDMediaDecode			m_Decode;
	private CDMediaEncode			m_Encode;
	private MediaMuxer				m_Muxer 			= null;
	private MediaFormat				m_Format;
	private int						m_TrackIndex;
	/**
	 * Set from the end-of-stream flag of the latest non-config encoder buffer; it ends both drain
	 * loops.
	 */
	private boolean					m_IsOutputDone 			= false;
	private boolean					m_IsConfigChange 		= false;
	/**
	 * Timestamp of the last sample written, in microseconds; it is reset to 0 before encoding and
	 * keeps written timestamps from going backwards.
	 */
	private long					m_CurrentSampleTime;
	/**
	 * Volatile so that a CallCancel made on another thread is seen by the decode loop.
	 */
	private volatile boolean			m_ProcessCancel			= false;
	private CDByteBuffer		    m_WriteBuffer;

	public CDAudioCodec(CDProgress fProgress, int nProgressID)
	{
		m_Progress = fProgress;
		m_ProgressID = nProgressID;
	}

	/**
	 * Drains one encoder output buffer into DataFile. It returns true when a buffer was handled or
	 * the output format changed, so the caller keeps draining. Any other negative index ends
	 * the drain.
	 */
	private boolean OutputEncodeData(CDMMediaDataFile DataFile)
	{
		MediaCodec.BufferInfo BufInfo = m_Encode.GetBufferInfo();
		int nOutIndex = m_Encode.GetOutputBufferData();
		if (nOutIndex < 0)
		{
			return nOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
		}

		ByteBuffer outputBuffer = m_Encode.GetOutputBuffer(nOutIndex);
		if (null == outputBuffer)
		{
			CDLog._td("ENCODE: OutputBuffer[%d] null",nOutIndex);
			return false;
		}

		// Codec-config buffers leave the end-of-stream state as it was, so only a data buffer can
		// end the drain.
		if ((BufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
		{
			m_IsOutputDone = (0 != (BufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM));
		}

		if (BufInfo.size > 0)
		{
			// adjust the ByteBuffer values to match BufferInfo
			outputBuffer.position(BufInfo.offset);
			outputBuffer.limit(BufInfo.offset + BufInfo.size);

			CDLog._td("T = %d -> %d", m_CurrentSampleTime, BufInfo.presentationTimeUs);

			// Timestamps are clamped so they never run backwards: if the last written time was
			// 46439 and the encoder reports 46000, the sample is written at 46439.
			if (BufInfo.presentationTimeUs < m_CurrentSampleTime)
			{
				BufInfo.presentationTimeUs = m_CurrentSampleTime;
			}
			m_CurrentSampleTime = BufInfo.presentationTimeUs;
			int nSampleType = BufInfo.flags;
			long lSampleTime = BufInfo.presentationTimeUs;
			int nSampleSize = BufInfo.size;
			m_WriteBuffer.SetSize(nSampleSize);
			outputBuffer.get(m_WriteBuffer.GetBuffer(), 0, nSampleSize);
			DataFile.WriteSample(nSampleType,lSampleTime,m_WriteBuffer.GetBuffer(),0,nSampleSize);
		}
		// Empty buffers reach this point too and are released without anything being written.
		outputBuffer.clear();
		m_Encode.ReleaseOutputBufferData(nOutIndex);

		return true;
	}

	public void DoWaveFileToM4aDataFile(String InputFile,String OutputFile)
	{
		File fInput = new File(InputFile);
		// A missing input is reported as complete, and nothing is opened or created.
		if (!fInput.exists())
		{
			if (null != m_Progress)
			{
				m_Progress.vSetComplete(m_ProgressID, CDAudioCodec.class.getSimpleName(),false);
			}
			return;
		}
		JNICWaveFile WaveFile = new JNICWaveFile();
		WaveFile.BeginReadWaveFile(InputFile);
		CDMMediaDataFile DataFile = new CDMMediaDataFile();
		DataFile.CreateMediaDataFile();

		// 92160 bytes, used both as the read chunk and as KEY_MAX_INPUT_SIZE, so each queued chunk
		// fits the size declared to the encoder.
		int nFrameSize = 90 * 1024;
		m_WriteBuffer = new CDByteBuffer(10);
		File fOutput = new File(OutputFile);
		// A failure to create or open the output is only printed, and encoding still runs.
		try
		{
			if (!fOutput.exists())
			{
				fOutput.createNewFile();
			}
			DataFile.BeginWriteMediaFile(OutputFile);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}

		if (null != m_Progress)
		{
			// The range is counted in bytes of wave data, the same unit as the byte counts added
			// per chunk below.
			m_Progress.vSetRange(m_ProgressID,CDAudioCodec.class.getSimpleName(),0,WaveFile.GetDataSize());
		}

		m_Format = MediaFormat.createAudioFormat("audio/mp4a-latm",WaveFile.GetSampleRate(),WaveFile.GetChannelCount());
		m_Format.setInteger("bit-width",WaveFile.GetBitWidth());
		m_Format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		m_Format.setInteger("pcm-type", WaveFile.GetPcmFormat());
		m_Format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,nFrameSize);
		m_Format.setInteger(MediaFormat.KEY_BIT_RATE,WaveFile.GetBitRate());
		DataFile.WriteAudioFormat(m_Format);
		m_Encode = new CDMediaEncode();
		m_Encode.CreateEncode(null,m_Format);

		CDByteBuffer encBuffer = new CDByteBuffer(10);
		encBuffer.SetSize(nFrameSize);
		int i;
		long lTimeStamp = 0;
		try
		{
			m_CurrentSampleTime = 0;
			while (true)
			{
				i = WaveFile.ReadPcmData(encBuffer.GetBuffer(), 0, nFrameSize,0);
				if (i <= 0)
				{
					// End of input: the encoder gets end of stream and is drained to its last frame.
					m_Encode.InputFrameData(lTimeStamp,null,0,-1);
					// Draining stops at end of stream or after 131072 attempts, including polls
					// where nothing is ready, so an encoder that never flags the end cannot loop
					// forever.
					for(int j = 0;j < 128*1024 && !m_IsOutputDone;j++)
					{
						OutputEncodeData(DataFile);
					}
					break;
				}
				encBuffer.Reset(0,i);
				float fDuration = WaveFile.GetDuration(i);
				// The timestamp is advanced before the chunk is queued, so each chunk carries its
				// end time: a first chunk lasting 0.5 s is stamped 500000 µs, not 0.
				lTimeStamp += (long)(fDuration * 1000000);
				m_Encode.InputFrameData(lTimeStamp,encBuffer.GetBuffer(),0,i);

				// Drains until the encoder has nothing ready, signals end of stream, or 131072
				// buffers have been taken.
				for(int j = 0;j < 128*1024;j++)
				{
					if(!OutputEncodeData(DataFile))
					{
						break;
					}
					if(m_IsOutputDone)
					{
						break;
					}
				}

				if(null != m_Progress)
				{
					m_Progress.vAddValue(m_ProgressID,CDAudioCodec.class.getSimpleName(),i);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		m_Encode.ReleaseEncode();
		DataFile.EndWriteMediaFile();
		DataFile.ReleaseMediaDataFile();
		WaveFile.EndReadWaveFile();

		if(null != m_Progress)
		{
			// Completion is reported as false whether or not the loop ended with an exception.
			m_Progress.vSetComplete(m_ProgressID,CDAudioCodec.class.getSimpleName(),false);
		}
	}

	public void DoAudioToWaveFile(String InputFile, String OutputFile, long lMaxDuration)
	{
		JNICWaveFile WaveFile = new JNICWaveFile();

		m_Decode = new CDMediaDecode();
		// The decoder is created with the "audio/" prefix, and its format then supplies the sample
		// rate, the channel count and the duration in microseconds.
		m_Decode.CreateDecode(InputFile,"audio/");
		m_Format = m_Decode.GetMediaFormat();
		int nSampleRate = m_Format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int nChannelCount = m_Format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		long lDuration = m_Format.getLong(MediaFormat.KEY_DURATION);
		if (lMaxDuration > 0)
		{
			lDuration = lMaxDuration;
		}

		if (null != m_Progress)
		{
			m_Progress.vSetRange(m_ProgressID,CDAudioCodec.class.getSimpleName(),0,lDuration);
		}

		// Bytes per second of 16-bit PCM: 44100 Hz stereo gives 44100 × 2 × 16 / 8 = 176400.
		int nBitRate = nSampleRate * nChannelCount * 16 / 8;
		m_Format.setInteger(MediaFormat.KEY_BIT_RATE,nBitRate);
		WaveFile.BeginWriteWaveFile(OutputFile,nSampleRate,nChannelCount,16);

		try
		{
			// Cancellation is checked before each sample, so a cancel takes effect once the
			// current sample is done.
			while (!m_ProcessCancel && m_Decode.DoSample())
			{
				CDByteBuffer DecBuffer = m_Decode.GetOutputData();
				long lSampleTime = m_Decode.GetSampleTime();
				int nSampleSize = DecBuffer.GetLength();
				if (nSampleSize > 0)
				{
					WaveFile.WritePcmData(DecBuffer.GetBuffer(), DecBuffer.GetPosition(), nSampleSize);
					// The limit is tested after the chunk is written, so the wave can run past it
					// by up to one decoded chunk.
					if (lMaxDuration > 0)
					{
						if (lSampleTime >= lMaxDuration)
						{
							break;
						}
					}
				}
				if (null != m_Progress)
				{
					m_Progress.vSetValue(m_ProgressID, CDAudioCodec.class.getSimpleName(), lSampleTime);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		m_Decode.ReleaseDecode();
		WaveFile.EndWriteWaveFile();

		if (null != m_Progress)
		{
			m_Progress.vSetComplete(m_ProgressID, CDAudioCodec.class.getSimpleName(), m_ProcessCancel);
		}
	}

	/**
	 * Only the decode loop checks this flag; an encode run is not stopped by it.
	 */
	@Override
	public void CallCancel()
	{
		m_ProcessCancel = true;
	}
}
