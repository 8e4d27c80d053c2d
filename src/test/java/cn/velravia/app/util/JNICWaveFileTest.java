/*
 * Writes an 8 kHz mono 16-bit wave with JNICWaveFile and reads its bytes back little-endian. It
 * checks the 44-byte header, the duration, and looping and one-shot reads. It also checks that
 * append resumes at a chosen data size, or starts the file anew when the format differs.
 */
package cn.velravia.app.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JNICWaveFileTest
{
	@Rule
	public TemporaryFolder m_Dir = new TemporaryFolder();

	private final byte[] m_Pcm = new byte[16000];	// 1 s of 8 kHz mono 16-bit

	private String WriteWave() throws Exception
	{
		// A shifting byte pattern, so that any offset or repeat shows up in the array comparisons.
		for (int i = 0; i < m_Pcm.length; i++) m_Pcm[i] = (byte)(i * 7 + 1);
		String path = new File(m_Dir.getRoot(), "a.wav").getPath();
		JNICWaveFile w = new JNICWaveFile();
		w.BeginWriteWaveFile(path, 8000, 1, 16);
		w.WritePcmData(m_Pcm, 0, 6000);
		// The two writes of 6000 and 10000 bytes together make the 16000 bytes the header must
		// report.
		w.WritePcmData(m_Pcm, 6000, 10000);
		w.EndWriteWaveFile();
		return path;
	}

	private static ByteBuffer Bytes(String path) throws Exception
	{
		return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void headerAndLoopingRead() throws Exception
	{
		String path = WriteWave();
		ByteBuffer f = Bytes(path);
		assertEquals(44 + 16000, f.capacity());
		assertEquals("RIFF", new String(f.array(), 0, 4, StandardCharsets.US_ASCII));
		assertEquals("WAVEfmt ", new String(f.array(), 8, 8, StandardCharsets.US_ASCII));
		assertEquals("data", new String(f.array(), 36, 4, StandardCharsets.US_ASCII));
		// These are the RIFF size (36 + data), fmt size 16, format 1, 1 channel, 8000 Hz, byte
		// rate 8000 * 1 * 2 = 16000, block align 2, 16 bits and data size 16000.
		assertArrayEquals(new int[] {36 + 16000, 16, 1, 1, 8000, 16000, 2, 16, 16000},
				new int[] {f.getInt(4), f.getInt(16), f.getShort(20), f.getShort(22), f.getInt(24), f.getInt(28), f.getShort(32), f.getShort(34), f.getInt(40)});

		JNICWaveFile r = new JNICWaveFile();
		// The duration is 16000 bytes at 16000 bytes a second = 1.0 s; a missing file gives 0.
		assertEquals(1.0f, r.GetWaveFileDuration(path), 1e-6f);
		assertEquals(0f, r.GetWaveFileDuration(path + ".none"), 0f);
		r.BeginReadWaveFile(path);
		assertEquals(1.0f, r.GetDuration(-1), 1e-6f);
		byte[] buf = new byte[20000];
		// the looping read goes on from the data start after the end
		assertEquals(20000, r.ReadPcmData(buf, 0, 20000, JNICWaveFile.READ_PCM_LOOP));
		// A looping read of 20000 bytes gives all 16000 bytes and then the first 4000 again.
		assertArrayEquals(m_Pcm, Arrays.copyOf(buf, 16000));
		assertArrayEquals(Arrays.copyOf(m_Pcm, 4000), Arrays.copyOfRange(buf, 16000, 20000));
		// a plain read stops at the end and leaves silence after what it read
		assertEquals(12000, r.ReadPcmData(buf, 0, 20000, JNICWaveFile.READ_PCM_ONE));
		// The read position stays at 4000 after the looping read, so only the remaining 12000
		// bytes come back.
		assertArrayEquals(Arrays.copyOfRange(m_Pcm, 4000, 16000), Arrays.copyOf(buf, 12000));
		assertArrayEquals(new byte[8000], Arrays.copyOfRange(buf, 12000, 20000));
		// At the end of the data, a one-shot read returns 0.
		assertEquals(0, r.ReadPcmData(buf, 0, 100, JNICWaveFile.READ_PCM_ONE));
		r.EndReadWaveFile();
	}

	/** CDAudioDecode's resume: append goes on from a data size; another format makes the file anew. */
	@Test
	public void appendResumesAtDataSize() throws Exception
	{
		String path = WriteWave();
		JNICWaveFile a = new JNICWaveFile();
		a.BeginAppendWaveFile(path, 8000, 1, 16);
		// Opening with the same format keeps the existing 16000-byte data size.
		assertEquals(16000, a.GetDataSize());
		// The result is the file position of that data size: the 44-byte header plus 4000.
		assertEquals(44 + 4000, a.SeekToDataSizePos(4000));
		a.WritePcmData(m_Pcm, 0, 100);
		assertEquals(4100, a.GetDataSize());
		a.EndAppendWaveFile();
		ByteBuffer f = Bytes(path);
		// Data beyond the new size of 4100 is dropped from the file.
		assertEquals(44 + 4100, f.capacity());
		assertEquals(4100, f.getInt(40));
		assertArrayEquals(Arrays.copyOf(m_Pcm, 100), Arrays.copyOfRange(f.array(), 44 + 4000, 44 + 4100));

		a.BeginAppendWaveFile(path, 44100, 2, 16);
		// A different rate and channel count start with no data, leaving a 44-byte file whose rate
		// field reads 44100.
		assertEquals(0, a.GetDataSize());
		a.EndAppendWaveFile();
		f = Bytes(path);
		assertEquals(44, f.capacity());
		assertEquals(44100, f.getInt(24));
	}
}
