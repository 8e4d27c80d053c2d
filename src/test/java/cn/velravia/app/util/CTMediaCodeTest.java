package cn.velravia.app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.velravia.app.stubs.MediaCodecStub;
import cn.velravia.app.stubs.ShadowMediaMuxerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CTMediaCodeTest
{
	@Rule
	public TemporaryFolder m_Dir = new TemporaryFolder();

	/** One second of 44.1 kHz stereo 16-bit PCM: two read chunks (92160 and 84240 bytes). */
	private final byte[] m_Pcm = new byte[176400];
	private String m_Wave;

	@Before
	public void setUp() throws Exception
	{
		MediaCodecStub.install();
		for (int i = 0; i < m_Pcm.length; i++)
		{
			m_Pcm[i] = (byte) (i * 7);
		}
		m_Wave = new File(m_Dir.getRoot(), "in.wav").getPath();
		CDMWaveFile file = new CDMWaveFile();
		file.BeginWriteWaveFile(m_Wave, 44100, 2, 16);
		file.WritePcmData(m_Pcm, 0, m_Pcm.length);
		file.EndWriteWaveFile();
	}

	/** Every PCM byte reaches the muxer as encoded samples, the last stamped at the running time. */
	@Test
	public void waveIsEncodedIntoMuxer() throws Exception
	{
		File out = new File(m_Dir.getRoot(), "out.m4a");
		new CTMediaCode().DoPcmToM4a(m_Wave, out.getPath());
		List<byte[]> samples = new ArrayList<>();
		assertEquals(999999, ShadowMediaMuxerStub.read(out, 0, samples));
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (byte[] sample : samples)
		{
			Inflater inflater = new Inflater();
			inflater.setInput(sample);
			byte[] chunk = new byte[m_Pcm.length];
			pcm.write(chunk, 0, inflater.inflate(chunk));
			inflater.end();
		}
		assertArrayEquals(m_Pcm, pcm.toByteArray());
	}

	/** An output path that cannot be opened ends the conversion without a crash. */
	@Test
	public void unopenableOutputEndsQuietly()
	{
		new CTMediaCode().DoPcmToM4a(m_Wave, new File(m_Dir.getRoot(), "none/out.m4a").getPath());
	}
}
