/*
 * Checks that CDAudioMuxer mixes two wave files into one, weighting each by its share of the total
 * volume. The wave helper writes short stereo files through JNICWaveFile, and StartRs writes the
 * mix, whose samples are read back little-endian.
 */
package cn.velravia.app.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CDAudioMuxerTest
{
	@Rule
	public TemporaryFolder m_Dir = new TemporaryFolder();

	/** A quarter second of one stereo frame (left, right) repeated. */
	private String wave(String name, short left, short right)
	{
		// 44100 bytes hold 11025 frames of four bytes, a quarter second at 44100 Hz; since 44100
		// is a multiple of 4, the loop ends on whole frames.
		ByteBuffer pcm = ByteBuffer.allocate(44100).order(ByteOrder.LITTLE_ENDIAN);
		while (pcm.hasRemaining())
		{
			pcm.putShort(left).putShort(right);
		}
		String path = new File(m_Dir.getRoot(), name).getPath();
		JNICWaveFile file = new JNICWaveFile();
		file.BeginWriteWaveFile(path, 44100, 2, 16);
		file.WritePcmData(pcm.array(), 0, 44100);
		file.EndWriteWaveFile();
		return path;
	}

	/** Two equal volumes weigh each wave by half, per channel. */
	@Test
	public void startRsMixesByVolumeShare() throws Exception
	{
		CDAudioMuxer muxer = new CDAudioMuxer(RuntimeEnvironment.getApplication(), null, 0);
		muxer.AddWaveFile(wave("a.wav", (short) 1000, (short) -2000), 0.8f, 0, 0);
		muxer.AddWaveFile(wave("b.wav", (short) -3000, (short) 4000), 0.8f, 0, 0);
		File out = new File(m_Dir.getRoot(), "mix.wav");
		muxer.StartRs(out.getPath());
		ByteBuffer mix = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The mix has a 44-byte header and as much data as each input.
		assertEquals(44 + 44100, mix.capacity());
		// In the last frame, at offset 44096, left is (1000 + -3000) / 2 = -1000 and right is
		// (-2000 + 4000) / 2 = 1000.
		assertEquals(-1000, mix.getShort(44 + 44096));
		assertEquals(1000, mix.getShort(44 + 44098));
	}
}
