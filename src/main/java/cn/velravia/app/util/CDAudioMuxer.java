/*
 * Mixes several wave files into one 44100 Hz, stereo, 16-bit wave file. AddWaveFile opens each
 * input, drops any shorter than a minimum, and tracks the longest duration and the sum of the
 * volumes. StartRs then divides each volume by that sum and runs a RenderScript kernel once per
 * input for each 44100-byte block, carrying the running result in m_Buffer0 and m_Alloc0, until
 * the longest duration is written. Start copies only the first input, with every sample scaled
 * down. StartRs destroys the RenderScript context and the script, so one instance supports a
 * single StartRs call.
 */
package cn.velravia.app.util;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CDAudioMuxer
{
	private static final int 	MUXER_BIT_WIDTH		= 16;
	private static final int	MUXER_CHANNEL_COUNT = 2;
	private static final int 	MUXER_SAMPLE_RATE	= 44100;
	/**
	 * One block is 44100 bytes, which at 16-bit stereo is 11025 sample frames.
	 */
	private static final int 	MUXER_BUFFER_SIZE	= MUXER_SAMPLE_RATE;

	/**
	 * The longest input duration, using a wave's given duration in place of its own when that is
	 * positive; it bounds how long StartRs writes.
	 */
	private float 						m_Duration;
	private CDProgress 					m_Progress;
	private int							m_ProgressID;
	private ArrayList<JNICWaveFile>		m_ListWave		= new ArrayList<>();
	private float						m_TotalVolume	= 0;

	private RenderScript 				m_RenderScript	= null;
	private Allocation					m_Alloc0 =  null;
	private Allocation					m_Alloc1 =  null;
	private Allocation					m_AllocT =  null;
	private ScriptC_EORSAudioMuxer		m_ScriptC = null;

	byte[]								m_Buffer0 = null;
	byte[]								m_Buffer1 = null;
	byte[]								m_BufferT = null;

	public CDAudioMuxer(Context context, CDProgress fProgress, int nProgressID)
	{
		m_Duration = 0;
		m_RenderScript = RenderScript.create(context);
		m_ScriptC = new ScriptC_EORSAudioMuxer(m_RenderScript);
		m_Progress = fProgress;
		m_ProgressID = nProgressID;
	}

	public void AddWaveFile(String WaveFile,float fVolume,float fWaveDuration,float fMinDuration)
	{
		if (null == WaveFile || WaveFile.isEmpty())
		{
			return;
		}

		File fWaveFile = new File(WaveFile);
		if (!fWaveFile.exists())
		{
			return;
		}

		JNICWaveFile WaveInput	= new JNICWaveFile();
		WaveInput.m_Volume	= fVolume;
		WaveInput.m_Duration = fWaveDuration;
		WaveInput.BeginReadWaveFile(WaveFile);
		// Inputs shorter than fMinDuration are closed and not added, so they add neither duration
		// nor volume.
		float fDuration = WaveInput.GetDuration(-1);
		if(fDuration < fMinDuration)
		{
			WaveInput.EndReadWaveFile();
			return;
		}
		m_ListWave.add(WaveInput);
		if(WaveInput.m_Duration > 0)
		{
			fDuration = WaveInput.m_Duration;
		}
		if(fDuration > m_Duration)
		{
			m_Duration = fDuration;
		}
		m_TotalVolume += fVolume;
	}

	public void Start(String OutputFile)
	{
		CDMWaveFile WaveOutput = new CDMWaveFile();
		WaveOutput.BeginWriteWaveFile(OutputFile,MUXER_SAMPLE_RATE,MUXER_CHANNEL_COUNT,MUXER_BIT_WIDTH);

		m_Buffer0 = new byte[MUXER_BUFFER_SIZE];
		JNICWaveFile WaveInput	= m_ListWave.get(0);
		// Ceiling division: 100000 bytes gives 99999 / 44100 + 1 = 3 blocks, and an empty input
		// still gives one pass.
		int nLoop = (WaveInput.GetDataSize() - 1) / MUXER_BUFFER_SIZE + 1;
		int nRead;
		for(int i = 0;i < nLoop;i++)
		{
			//read->calculate->write
			try
			{
				nRead = WaveInput.ReadPcmData(m_Buffer0,0,MUXER_BUFFER_SIZE,0);
				if(nRead <= 0)
				{
					break;
				}
				// scale each 16-bit little-endian sample down by a quarter
				short sample;
				for(int j = 0;j < nRead;j+=2)
				{
					// Bytes are read low byte first, and the arithmetic shift keeps the sign, so
					// -8 becomes -2 and 7 becomes 1.
					sample = (short)((m_Buffer0[j + 1] & 0xff) << 8 | (m_Buffer0[j] & 0xff));
					sample >>= 2;
					m_Buffer0[j + 1] = (byte)((sample >> 8) & 0xFF);
					m_Buffer0[j] = (byte)(sample & 0xFF);
				}
				WaveOutput.WritePcmData(m_Buffer0, 0, nRead);
			} catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}

		WaveInput.EndReadWaveFile();
		WaveOutput.EndWriteWaveFile();
	}

	public void StartRs(String OutputFile)
	{
		// With no inputs, completion is reported and no output file is opened.
		if(m_ListWave.size() <= 0)
		{
			if(null != m_Progress)
			{
				m_Progress.vSetComplete(m_ProgressID,CDAudioMuxer.class.getSimpleName(),false);
			}
			return;
		}

		JNICWaveFile WaveOutput = new JNICWaveFile();
		WaveOutput.BeginWriteWaveFile(OutputFile, MUXER_SAMPLE_RATE,MUXER_CHANNEL_COUNT,MUXER_BIT_WIDTH);

		m_Buffer0 = new byte[MUXER_BUFFER_SIZE];
		m_Buffer1 = new byte[MUXER_BUFFER_SIZE];
		m_BufferT = new byte[MUXER_BUFFER_SIZE];
		m_Alloc0 = Allocation.createSized(m_RenderScript,Element.U8(m_RenderScript),MUXER_BUFFER_SIZE);
		m_Alloc1 = Allocation.createSized(m_RenderScript,Element.U8(m_RenderScript),MUXER_BUFFER_SIZE);
		m_AllocT = Allocation.createSized(m_RenderScript,Element.U8(m_RenderScript),MUXER_BUFFER_SIZE);
		// The kernel's two input allocations are bound once, and their contents are refreshed by
		// copyFrom inside the loop.
		m_ScriptC.set_inputAllocation0(m_Alloc0);
		m_ScriptC.set_inputAllocation1(m_Alloc1);

		for(JNICWaveFile wave:m_ListWave)
		{
			// Each volume is divided by the total, so volumes 1 and 3 become 0.25 and 0.75.
			wave.m_Volume = wave.m_Volume / m_TotalVolume;
		}

		float fDuration = m_Duration;
		float fFrameDuration = JNICWaveFile.GetDuration(MUXER_BUFFER_SIZE, MUXER_SAMPLE_RATE, MUXER_CHANNEL_COUNT, MUXER_BIT_WIDTH);
		if(null != m_Progress)
		{
			m_Progress.vSetRange(m_ProgressID,CDAudioMuxer.class.getSimpleName(),0,m_Duration);
		}

		// Whole blocks are written until the remaining duration is used up, so the last block may
		// run past the longest input; CDInc.MAX_LOOP_COUNT caps the number of passes.
		for(int i = 0;i < CDInc.MAX_LOOP_COUNT;i++)
		{
			//read->calculate->write
			if(fDuration <= 0)
			{
				break;
			}
			try
			{
				JNICInc.CResetBuffer(m_Buffer0,0,MUXER_BUFFER_SIZE,0);
				m_Alloc0.copyFrom(m_Buffer0);
				for(JNICWaveFile wave:m_ListWave)
				{
					// Inputs given a positive duration read with 1 as the last argument, and the
					// others with 0.
					if(wave.m_Duration <= 0)
					{
						wave.ReadPcmData(m_Buffer1,0,MUXER_BUFFER_SIZE,0);
					}
					else
					{
						wave.ReadPcmData(m_Buffer1,0,MUXER_BUFFER_SIZE,1);
					}
					m_Alloc1.copyFrom(m_Buffer1);
					m_ScriptC.set_Volume1(wave.m_Volume);
					m_ScriptC.forEach_root(m_AllocT);
					// The kernel's result is copied back into both m_Buffer0 and m_Alloc0, so the
					// next input is combined with the mix so far.
					m_AllocT.copyTo(m_Buffer0);
					m_Alloc0.copyFrom(m_Buffer0);
				}
				// A full block is always written.
				WaveOutput.WritePcmData(m_Buffer0, 0, MUXER_BUFFER_SIZE);
				if(null != m_Progress)
				{
					m_Progress.vAddValue(m_ProgressID,CDAudioMuxer.class.getSimpleName(),fFrameDuration);
				}
				fDuration -= fFrameDuration;
			} catch (Exception e)
			{
				e.printStackTrace();
				break;
			}
		}

		for(JNICWaveFile wave:m_ListWave)
		{
			wave.EndReadWaveFile();
		}
		m_Alloc0.destroy();
		m_Alloc1.destroy();
		m_AllocT.destroy();
		m_ScriptC.destroy();
		// The RenderScript context is destroyed here, so this instance cannot mix again.
		m_RenderScript.destroy();
		WaveOutput.EndWriteWaveFile();

		if(null != m_Progress)
		{
			m_Progress.vSetComplete(m_ProgressID,CDAudioMuxer.class.getSimpleName(),false);
		}
	}
}
