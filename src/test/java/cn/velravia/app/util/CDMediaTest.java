package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import cn.velravia.app.inc.CDRef;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CDMediaTest
{
	@Rule
	public TemporaryFolder m_Dir = new TemporaryFolder();

	/** A second of 44.1 kHz stereo silence. */
	private String wave() throws Exception
	{
		String path = new File(m_Dir.getRoot(), "a.wav").getPath();
		JNICWaveFile file = new JNICWaveFile();
		file.BeginWriteWaveFile(path, 44100, 2, 16);
		file.WritePcmData(new byte[176400], 0, 176400);
		file.EndWriteWaveFile();
		return path;
	}

	/** Sample flags of an extractor become the codec's own flags. */
	@Test
	public void setFlagsMapsExtractorFlags()
	{
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		CDMediaCodec.SetFlags(info, MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME);
		assertEquals(MediaCodec.BUFFER_FLAG_PARTIAL_FRAME, info.flags);
		CDMediaCodec.SetFlags(info, MediaExtractor.SAMPLE_FLAG_SYNC | MediaExtractor.SAMPLE_FLAG_ENCRYPTED);
		assertEquals(MediaCodec.BUFFER_FLAG_SYNC_FRAME, info.flags);
	}

	/** A wave file has no video track: -1, as the lookup says. */
	@Test
	public void setMediaFileWithoutTheTrackType() throws Exception
	{
		CDMediaExtractor extractor = new CDMediaExtractor();
		extractor.CreateExtractor();
		assertEquals(-1, extractor.SetMediaFile(wave(), "video/"));
		extractor.ReleaseExtractor();
	}

	/** The audio track of a wave file goes to its own data file, format and every sample. */
	@Test
	public void splitTrackWritesTheAudioTrack() throws Exception
	{
		CDMediaExtractor extractor = new CDMediaExtractor();
		extractor.CreateExtractor();
		extractor.SetMediaFile(wave(), null);
		String out = new File(m_Dir.getRoot(), "out").getPath();
		assertEquals(1, extractor.SplitTrack(out));
		extractor.ReleaseExtractor();
		CDMMediaDataFile data = new CDMMediaDataFile();
		data.BeginReadMediaFile(out + "-0.aac");
		assertEquals(44100, data.ReadAudioFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE));
		int bytes = 0;
		byte[] buffer = new byte[CDMediaExtractor.SAMPLE_BUFFER_SIZE];
		while (data.DataLength() > 0)
		{
			bytes += data.ReadSample(new CDRef(), new CDRef(), buffer, 0);
		}
		data.EndReadMediaFile();
		assertEquals(176400, bytes);
	}

	/** A movie path in a missing folder: the muxer does nothing, and does not fail later. */
	@Test
	public void muxerWithoutAnOutputFile() throws Exception
	{
		File video = m_Dir.newFile("video.dat"), audio = m_Dir.newFile("audio.dat");
		File movie = new File(m_Dir.getRoot(), "missing/movie.mp4");
		CDVideoAudioMuxer muxer = new CDVideoAudioMuxer(null, 0);
		muxer.Start(movie.getPath());
		muxer.DoVideoAudioMuxerFromDataFile(video.getPath(), audio.getPath());
		muxer.Stop();
		assertFalse(movie.exists());
	}
}
