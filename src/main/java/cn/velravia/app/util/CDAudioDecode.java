/*
 * Decodes an audio file into a 16-bit wave file in a way that can be resumed. Beside the wave it
 * keeps a flag file. For each group of input packets that produced PCM, that file records the
 * group's times, its sizes, values from GetFlagData and the wave data size after writing. On a
 * later run with at least three stored flags, DoAudioSample first checks that the first group
 * decodes to a matching flag. It then skips packets without decoding until the last stored group
 * starts, checks that group too, seeks the wave to where the group ended and appends from there.
 * The flag list is read before decoding and rewritten after it, and CallCancel stops the loop from
 * another thread.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaFormat;

import cn.velravia.app.inc.CDProgress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CDAudioDecode extends CDMediaDecode implements IDMediaProcess
{
	/**
	 * With fewer stored flags than this, a run does no skipping and writes from the first packet.
	 */
	private static final int			MIN_SAMPLE_FLAG_SIZE	= 3;

	/**
	 * States of the resume check in DoAudioSample. START compares the first group, FIRST skips
	 * packets until the last group starts, and LAST compares that group. NONE writes normally, and
	 * ERROR marks a failed comparison.
	 */
	private static final int			DECODE_SKIP_ERROR	= -1;
	private static final int			DECODE_SKIP_NONE	= 0;
	private static final int			DECODE_SKIP_START	= 1;
	private static final int			DECODE_SKIP_FIRST	= 2;
	private static final int			DECODE_SKIP_LAST	= 3;

	private CDProgress 					m_Progress;
	private int							m_ProgressID;

	private volatile boolean				m_ProcessCancel = false;

	private int 						m_SkipFlag 		= DECODE_SKIP_NONE;
	/**
	 * The group being built: packets accumulate into it until one produces PCM, and then it joins
	 * the write list.
	 */
	private CDMSampleFlag 				m_SampleFlag 	= null;
	private ArrayList<CDMSampleFlag>	m_ListSampleFlagRead	= new ArrayList<>();
	private ArrayList<CDMSampleFlag>	m_ListSampleFlagWrite	= new ArrayList<>();

	public CDAudioDecode(CDProgress fProgress, int nProgressID)
	{
		m_Progress = fProgress;
		m_ProgressID = nProgressID;
	}

	/**
	 * Writes the count, then for each flag an int, two longs, an int and four longs, 56 bytes per
	 * flag; the field order must match ReadSampleFlag.
	 */
	private void WriteSampleFlag(String FlagFile)
	{
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try
		{
			fos = new FileOutputStream(FlagFile);
			dos = new DataOutputStream(fos);

			dos.writeInt(m_ListSampleFlagWrite.size());
			for(CDMSampleFlag flag:m_ListSampleFlagWrite)
			{
				dos.writeInt(flag.m_PackIndex);
				dos.writeLong(flag.m_TimeFirst);
				dos.writeLong(flag.m_TimeLast);
				dos.writeInt(flag.m_SampleCount);
				dos.writeLong(flag.m_FlagSize);
				dos.writeLong(flag.m_FlagStart);
				dos.writeLong(flag.m_FlagEnd);
				dos.writeLong(flag.m_FlagData);
			}

			dos.close();
			fos.close();
		}catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A missing file leaves the list empty, and a pack index that differs from its position clears
	 * the whole list, so such a file gives no resume.
	 */
	private void ReadSampleFlag(String FlagFile)
	{
		m_ListSampleFlagRead.clear();
		FileInputStream fis = null;
		DataInputStream dis = null;
		try
		{
			fis = new FileInputStream(FlagFile);
			dis = new DataInputStream(fis);

			int nCount = dis.readInt();
			for(int i = 0;i < nCount;i++)
			{
				CDMSampleFlag flag = new CDMSampleFlag();
				m_ListSampleFlagRead.add(flag);
				flag.m_PackIndex = dis.readInt();
				if(flag.m_PackIndex != i)
				{
					m_ListSampleFlagRead.clear();
					break;
				}
				flag.m_TimeFirst = dis.readLong();
				flag.m_TimeLast = dis.readLong();
				flag.m_SampleCount = dis.readInt();
				flag.m_FlagSize = dis.readLong();
				flag.m_FlagStart = dis.readLong();
				flag.m_FlagEnd = dis.readLong();
				flag.m_FlagData = dis.readLong();
			}

			dis.close();
			fis.close();
		}catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private CDMSampleFlag GetFirstSampleFlag()
	{
		if(m_ListSampleFlagRead.size() > 0)
		{
			return m_ListSampleFlagRead.get(0);
		}
		return new CDMSampleFlag();
	}

	private CDMSampleFlag GetLastSampleFlag()
	{
		int nSize = m_ListSampleFlagRead.size();
		if(nSize > 0)
		{
			return m_ListSampleFlagRead.get(nSize - 1);
		}
		return new CDMSampleFlag();
	}

	/**
	 * True only when the packet's time equals the last stored group's first time and its
	 * GetFlagData value equals that group's start value.
	 */
	private boolean CheckLastSampleFlag(long lSampleTime,byte[] SampleData,int nSampleOffset, int nSampleSize)
	{
		int nSize = m_ListSampleFlagRead.size();
		if(nSize <= 0)
		{
			return  false;
		}
		CDMSampleFlag LastFlag = m_ListSampleFlagRead.get(nSize - 1);
		if(LastFlag.m_TimeFirst != lSampleTime)
		{
			return false;
		}
		long lFlagData = CDMSampleFlag.GetFlagData(SampleData,nSampleOffset,nSampleSize);
		return lFlagData == LastFlag.m_FlagStart;
	}

	private void WaveFileSeekToLast(JNICWaveFile WaveFile)
	{
		int nSize = m_ListSampleFlagRead.size();
		if(nSize <= 0)
		{
			return;
		}
		CDMSampleFlag LastSampleFlag = m_ListSampleFlagRead.get(nSize - 1);
		// m_FlagData holds the wave data size after that group was written, so this seek puts the
		// next write right after it.
		WaveFile.SeekToDataSizePos((int)LastSampleFlag.m_FlagData);
	}

	private boolean DoAudioSample(JNICWaveFile WaveFile,long lMaxDuration)
	{
		int nSampleSize = m_MediaExtractor.ReadSampleData();
		if (nSampleSize <= 0)
		{
			return false;
		}
		MediaCodec.BufferInfo BufInfo = m_MediaExtractor.GetBufferInfo();
		ByteBuffer BufData = m_MediaExtractor.GetSampleBuffer();
		long lSampleTime = m_MediaExtractor.GetSampleTime();

		byte[] SampleData = BufData.array();
		int nSampleOffset = BufInfo.offset;

		// While the last stored group is being looked for, earlier packets are dropped without
		// decoding.
		if(m_SkipFlag == DECODE_SKIP_FIRST)
		{
			if(CheckLastSampleFlag(lSampleTime,SampleData,nSampleOffset,BufInfo.size))
			{
				m_SkipFlag = DECODE_SKIP_LAST;
				m_SampleFlag = new CDMSampleFlag();
				// The new group takes the last stored index, so it can be compared with that
				// stored flag.
				m_SampleFlag.m_PackIndex = m_ListSampleFlagRead.size() - 1;
			}
			else
			{
				return true;
			}
		}
		// The first packet of a group sets its start time and start value; later packets only add
		// to its size and count.
		if(m_SampleFlag.m_SampleCount <= 0)
		{
			m_SampleFlag.m_TimeFirst = lSampleTime;
			m_SampleFlag.m_FlagStart = CDMSampleFlag.GetFlagData(SampleData,nSampleOffset,BufInfo.size);
		}

		m_SampleFlag.m_FlagSize += nSampleSize;
		m_SampleFlag.m_SampleCount++;

		InputFrameData(lSampleTime,SampleData,nSampleOffset,BufInfo.size);
		if(!OutputDecodeData())
		{
			return false;
		}

		int nPcmSize = m_OutputData.GetLength();
		if(nPcmSize > 0)
		{
			m_SampleFlag.m_TimeLast = lSampleTime;
			m_SampleFlag.m_FlagEnd = CDMSampleFlag.GetFlagData(SampleData,nSampleOffset,BufInfo.size);

			if(m_SkipFlag != DECODE_SKIP_NONE)
			{
				if(m_SkipFlag == DECODE_SKIP_START)
				{
					// A matching first group is not written again: its PCM is dropped and skipping
					// begins.
					if (GetFirstSampleFlag().IsEquals(m_SampleFlag))
					{
						m_SkipFlag = DECODE_SKIP_FIRST;
						return true;
					} else
					{
						// A differing first group switches to normal decoding, and this PCM is
						// written.
						m_SkipFlag = DECODE_SKIP_NONE;
					}
				}
				else if (m_SkipFlag == DECODE_SKIP_LAST)
				{
					if (GetLastSampleFlag().IsEquals(m_SampleFlag))
					{
						// The last group matched, so the wave is moved back to its end and the
						// stored flags are carried over. Its PCM is dropped because it is already
						// in the wave.
						WaveFileSeekToLast(WaveFile);
						m_SkipFlag = DECODE_SKIP_NONE;

						m_ListSampleFlagWrite.addAll(m_ListSampleFlagRead);
						m_SampleFlag = new CDMSampleFlag();
						m_SampleFlag.m_PackIndex = m_ListSampleFlagWrite.size();
						return true;
					} else
					{
						// A mismatch ends decoding, and nothing is written for this packet.
						m_SkipFlag = DECODE_SKIP_ERROR;
						return false;
					}
				}
			}

			WaveFile.WritePcmData(m_OutputData.GetBuffer(),m_OutputData.GetPosition(),nPcmSize);

			m_SampleFlag.m_FlagData = WaveFile.GetDataSize();
			m_ListSampleFlagWrite.add(m_SampleFlag);

			m_SampleFlag = new CDMSampleFlag();
			m_SampleFlag.m_PackIndex = m_ListSampleFlagWrite.size();

			// The wave duration scaled by 1000000, compared with the limit given in microseconds.
			float fCurTime = (long)(WaveFile.GetDuration(-1)  * 1000000);
			if (lMaxDuration > 0)
			{
				if(fCurTime >= lMaxDuration)
				{
					return false;
				}
			}

			if(null != m_Progress)
			{
				m_Progress.vSetValue(m_ProgressID,CDAudioCodec.class.getSimpleName(),fCurTime);
			}
		}
		return true;
	}

	public void DoAudioToWaveFile(String AudioFile, String WaveFile,String FlagFile,long lMaxDuration)
	{
		JNICWaveFile waveFile = new JNICWaveFile();

		CreateDecode(AudioFile,"audio/");
		int nSampleRate = m_MediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int nChannelCount = m_MediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		long lDuration = m_MediaFormat.getLong(MediaFormat.KEY_DURATION);
		if (lMaxDuration > 0)
		{
			lDuration = lMaxDuration;
		}

		if (null != m_Progress)
		{
			m_Progress.vSetRange(m_ProgressID,CDAudioCodec.class.getSimpleName(),0,lDuration);
		}

		int nBitRate = nSampleRate * nChannelCount * 16 / 8;
		m_MediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,nBitRate);

		// The flags are read before the wave is opened for appending; with fewer than three, or
		// none, decoding writes from the first packet.
		ReadSampleFlag(FlagFile);
		waveFile.BeginAppendWaveFile(WaveFile,nSampleRate,nChannelCount,16);
		if(m_ListSampleFlagRead.size() < MIN_SAMPLE_FLAG_SIZE)
		{
			m_SkipFlag = DECODE_SKIP_NONE;
		}
		else
		{
			m_SkipFlag = DECODE_SKIP_START;
		}
		m_SampleFlag = new CDMSampleFlag();
		m_SampleFlag.m_PackIndex = 0;
		try
		{
			// Each call handles one packet; the loop stops on cancel, at the end of input, at the
			// limit or on a failed check.
			while (!m_ProcessCancel && DoAudioSample(waveFile, lMaxDuration))
			{
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		ReleaseDecode();
		waveFile.EndAppendWaveFile();

		// The flags are rewritten after every run, cancelled ones included, so the next run can
		// resume from them.
		WriteSampleFlag(FlagFile);

		if(null != m_Progress)
		{
			m_Progress.vSetComplete(m_ProgressID,CDAudioCodec.class.getSimpleName(),m_ProcessCancel);
		}
	}

	@Override
	public void CallCancel()
	{
		m_ProcessCancel = true;
	}
}
