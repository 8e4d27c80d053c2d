/*
 * Writes an MP4 file through Android's MediaMuxer from separate video and audio sources. Start
 * builds two extractors and the muxer for the output path. One Do* method then adds every track,
 * starts the muxer, copies samples track by track, and stops and releases it, because MediaMuxer
 * accepts tracks only before start and samples only between start and stop. The sources are data
 * files read by DoMuxerDataFile, extractors read by DoAudio, or, in DoVideoAudioMuxer2, audio that
 * is decoded and re-encoded to AAC through OutputEncodeData. The video's duration, kept in
 * m_Duration, caps how far data-file samples are written, and Stop releases whatever is still
 * held.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import cn.velravia.app.inc.CDByteBuffer;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.CDProgress;
import cn.velravia.app.inc.CDRef;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CDVideoAudioMuxer {

    /**
     * Byte size of the buffer that data-file samples are read into, and the maximum input size set
     * on the AAC encode format.
     */
    public static int MAX_INPUT_BUFFER = 1024000;

    private MediaMuxer m_MediaMuxer = null;
    private CDMediaExtractor m_VideoExtractor = null;
    private CDMediaExtractor m_AudioExtractor = null;
    private long m_SampleTime = 0L;
    /**
     * Duration of the video source, set by BeginVideo or DoVideoAudioMuxerFromDataFile. When it is
     * above 0, DoMuxerDataFile stops at the first sample later than it.
     */
    private long m_Duration = 0L;
    /**
     * Set by the first output-format change from the encoder; any later change makes
     * OutputEncodeData return false.
     */
    private boolean m_IsConfigChange = false;
    /**
     * Cleared at the start of each OutputEncodeData call and set when the poll yields no buffer or
     * an end-of-stream buffer, which ends the caller's five-poll loop.
     */
    private boolean m_IsOutputDone = false;

    private CDProgress m_Progress;
    private int m_ProgressID;

    /**
     * A null progress turns off all progress reports in DoMuxerDataFile.
     */
    public CDVideoAudioMuxer(CDProgress vProgress, int vProgressID) {
        m_Progress = vProgress;
        m_ProgressID = vProgressID;
    }

    /**
     * If MediaMuxer cannot open filePath, the exception is only printed and m_MediaMuxer is left
     * unset, so the Do* methods then do nothing.
     */
    public void Start(String filePath) {

        // The extractors are created even when the muxer cannot be opened, so Stop is still needed
        // to release them.
        m_VideoExtractor = new CDMediaExtractor();
        m_VideoExtractor.CreateExtractor();
        m_AudioExtractor = new CDMediaExtractor();
        m_AudioExtractor.CreateExtractor();

        // Setup MediaMuxer
        try {
            m_MediaMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException vE) {
            vE.printStackTrace();
        }
    }

    public void Begin() {

    }

    public void End() {

    }

    /**
     * Each field is nulled after release, so a second call skips it.
     */
    public void Stop() {
        if (m_MediaMuxer != null) {
            m_MediaMuxer.release();
            m_MediaMuxer = null;
        }
        if (m_AudioExtractor != null) {
            m_AudioExtractor.ReleaseExtractor();
            m_AudioExtractor = null;
        }
        if (m_VideoExtractor != null) {
            m_VideoExtractor.ReleaseExtractor();
            m_VideoExtractor = null;
        }
    }

    /**
     * Builds an AAC-LC encode format that keeps the source's sample rate, channel count and bit
     * rate; getInteger throws when one of these keys is absent from vFormat.
     */
    private MediaFormat GetEncodeFormat(String vMime, MediaFormat vFormat) {
        MediaFormat vEncodeFormat;

        int vSampleRate = vFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int vChannelCount = vFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int vBitRate = vFormat.getInteger(MediaFormat.KEY_BIT_RATE);

        vEncodeFormat = MediaFormat.createAudioFormat(vMime, vSampleRate, vChannelCount);
        vEncodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, vBitRate);
        vEncodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        vEncodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BUFFER);

        return vEncodeFormat;
    }

    /**
     * Polls the encoder once and writes at most one buffer to the muxer track. A first format
     * change or a poll with no buffer returns true. A repeated format change or a null output
     * buffer returns false, which callers treat as failure.
     */
    private boolean OutputEncodeData(CDMediaEncode vEncode, int vTrackIndex) {
        m_IsOutputDone = false;
        int vOutIndex = vEncode.GetOutputBufferData();
        if (vOutIndex < 0) {
            if (vOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (m_IsConfigChange) {
                    CDLog._td("ENCODE: INFO_OUTPUT_FORMAT_CHANGED repeat");
                    return false;
                }
                m_IsConfigChange = true;
            } else {
                // Any other negative index means no buffer this time, so output is marked done and
                // the caller stops polling for this input frame.
                m_IsOutputDone = true;
            }
            return true;
        }

        ByteBuffer vOutCodeBuffer = vEncode.GetOutputBuffer(vOutIndex);
        MediaCodec.BufferInfo vInfo = vEncode.GetBufferInfo();
        if (vOutCodeBuffer == null) {
            CDLog._td("ENCODE: OutputBuffer[%d] null", vOutIndex);
            return false;
        }

        // Codec-config buffers leave the done state unchanged; other buffers set it only when they
        // carry end of stream.
        if ((vInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            m_IsOutputDone = ((vInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
        }

        if (vInfo.size > 0) {// 利用编码数据写文件
            // Position and limit bound the valid bytes that writeSampleData reads.
            vOutCodeBuffer.position(vInfo.offset);
            vOutCodeBuffer.limit(vInfo.offset + vInfo.size);

            m_MediaMuxer.writeSampleData(vTrackIndex, vOutCodeBuffer, vInfo);
        }
        // The buffer goes back to the encoder even when it held no data, so the encoder does not
        // run out of output buffers.
        vEncode.ReleaseOutputBufferData(vOutIndex);

        return true;
    }

    /**
     * Registers vVideoFile's video track format with the muxer, which must happen before start,
     * and records its duration. Returns -1 when SetMediaFile fails.
     */
    private int BeginVideo(String vVideoFile) {
        if (m_VideoExtractor.SetMediaFile(vVideoFile, "video/") < 0) {
            return -1;
        }
        int trackIndex = m_MediaMuxer.addTrack(m_VideoExtractor.GetTrackFormat());
        m_Duration = m_VideoExtractor.GetDuration();
        return trackIndex;
    }

    /**
     * Copies samples until ReadSampleData returns 0 or less. The buffer and info are fetched once,
     * so each pass depends on ReadSampleData refilling those same objects.
     */
    private void DoVideo(int vTrackIndex) {
        MediaCodec.BufferInfo vBufferInfo = m_VideoExtractor.GetBufferInfo();
        ByteBuffer vInputBuffer = m_VideoExtractor.GetSampleBuffer();
        while (m_VideoExtractor.ReadSampleData() > 0) {
            m_MediaMuxer.writeSampleData(vTrackIndex, vInputBuffer, vBufferInfo);
        }
    }

    /**
     * Adds the audio track's format to the muxer, which must happen before start; -1 means
     * SetMediaFile failed and no track was added.
     */
    private int BeginAudio(String vAudioFile) {
        if (m_AudioExtractor.SetMediaFile(vAudioFile, "audio/") < 0) {
            return -1;
        }
        return m_MediaMuxer.addTrack(m_AudioExtractor.GetTrackFormat());
    }

    /**
     * Copies audio samples but skips any whose time is earlier than the last one written; samples
     * with equal times are kept. For times 0, 23000, 23000, 20000, the first three are written and
     * 20000 is dropped.
     */
    private void DoAudio(int vTrackIndex) {
        MediaCodec.BufferInfo vBufferInfo = m_AudioExtractor.GetBufferInfo();
        ByteBuffer vInputBuffer = m_AudioExtractor.GetSampleBuffer();
        long vSampleTime = 0;
        long vCurSampleTime = 0;
        while (m_AudioExtractor.ReadSampleData() > 0) {
            vCurSampleTime = m_AudioExtractor.GetSampleTime();
            if (vCurSampleTime >= vSampleTime) {
                m_MediaMuxer.writeSampleData(vTrackIndex, vInputBuffer, vBufferInfo);
                vSampleTime = vCurSampleTime;
            }
        }
    }

    /**
     * Copies every remaining sample of one data file to its muxer track, reusing the caller's
     * buffer and info. Progress runs from 0 to the starting data length and grows by each sample's
     * size. Completion is reported even when the duration cap ends the loop early.
     */
    private void DoMuxerDataFile(CDMMediaDataFile vDataFile, ByteBuffer vSampleBuffer, MediaCodec.BufferInfo vMediaInfo, long vPlusTime) {
        CDRef vFlags = new CDRef();
        CDRef vSampleTime = new CDRef();
        int vSampleSize = 0;
        int vDataLength = vDataFile.DataLength();

        if (m_Progress != null) {
            m_Progress.vSetRange(m_ProgressID, CDVideoAudioMuxer.class.getSimpleName(), 0, vDataLength);
        }

        // Starts below any valid time so that a first sample at 0 is written. Later samples are
        // written only when strictly later, so repeated times are dropped.
        long vLastSampleTime = -1;
        while (vDataLength > 0) {
            // The sample is read straight into the buffer's backing array, so the buffer must be
            // heap-backed and at least as large as any sample.
            vSampleSize = vDataFile.ReadSample(vFlags, vSampleTime, vSampleBuffer.array(), 0);

            // For an m_Duration of 5000000, a sample at 5000001 ends the copy; an m_Duration of 0
            // turns the cap off.
            if (m_Duration > 0 && vSampleTime.m_Int64 > m_Duration) {
                break;
            }
            // Limit and info together mark bytes 0 up to the sample size as the sample.
            vSampleBuffer.limit(vSampleSize);
            vMediaInfo.set(0, vSampleSize, vSampleTime.m_Int64, 0);
            CDMediaCodec.SetFlags(vMediaInfo, vFlags.m_Int32);
            if (vSampleTime.m_Int64 > vLastSampleTime) {
                CDLog._td("DoMuxerDataFile: T = %d", vSampleTime.m_Int64);
                m_MediaMuxer.writeSampleData(vDataFile.m_TrackIndex, vSampleBuffer, vMediaInfo);
                vLastSampleTime = vSampleTime.m_Int64;
            }

            // The length is read again after each sample, so the loop ends once the data file
            // reports nothing left.
            vDataLength = vDataFile.DataLength();
            if (m_Progress != null) {
                m_Progress.vAddValue(m_ProgressID, CDVideoAudioMuxer.class.getSimpleName(), vSampleSize);
            }
        }
        if (m_Progress != null) {
            m_Progress.vSetComplete(m_ProgressID, CDVideoAudioMuxer.class.getSimpleName(), false);
        }
    }

    /**
     * Muxes a video data file and an audio data file. Returns without output if the muxer is
     * missing or either file does not exist.
     */
    public void DoVideoAudioMuxerFromDataFile(String vVideoFile, String vAudioFile) {
        if (m_MediaMuxer == null) {
            return;
        }
        File vFile = new File(vVideoFile);
        if (!vFile.exists()) {
            return;
        }
        vFile = new File(vAudioFile);
        if (!vFile.exists()) {
            return;
        }

        CDMMediaDataFile vVideoDataFile = new CDMMediaDataFile();
        vVideoDataFile.CreateMediaDataFile();
        vVideoDataFile.BeginReadMediaFile(vVideoFile);

        MediaFormat vVideoFormat = vVideoDataFile.ReadVideoFormat();
        // Both tracks are added before start, as MediaMuxer requires.
        vVideoDataFile.m_TrackIndex = m_MediaMuxer.addTrack(vVideoFormat);
        // The video's duration also caps the audio pass, so audio past the end of the video is
        // dropped.
        m_Duration = vVideoDataFile.m_Duration;

        CDMMediaDataFile vAudioDataFile = new CDMMediaDataFile();
        vAudioDataFile.CreateMediaDataFile();
        vAudioDataFile.BeginReadMediaFile(vAudioFile);

        MediaFormat vAudioFormat = vAudioDataFile.ReadAudioFormat();
        vAudioDataFile.m_TrackIndex = m_MediaMuxer.addTrack(vAudioFormat);
        m_MediaMuxer.start();

        ByteBuffer vSampleBuffer = ByteBuffer.allocate(MAX_INPUT_BUFFER);
        MediaCodec.BufferInfo vMediaInfo = new MediaCodec.BufferInfo();
        // Video is written in full before audio starts, one track after the other, and both passes
        // share the same buffer and info.
        this.DoMuxerDataFile(vVideoDataFile, vSampleBuffer, vMediaInfo, 0);
        this.DoMuxerDataFile(vAudioDataFile, vSampleBuffer, vMediaInfo, m_Duration);
        m_MediaMuxer.stop();
        m_MediaMuxer.release();

        vVideoDataFile.EndReadMediaFile();
        vAudioDataFile.EndReadMediaFile();

        vVideoDataFile.ReleaseMediaDataFile();
        vAudioDataFile.ReleaseMediaDataFile();
    }

    /**
     * Copies only the audio track of vAudioFile into the output.
     */
    public void DoAudioMuxer(String vAudioFile) {
        if (m_MediaMuxer == null) {
            return;
        }
        int vAudioTrackIndex = this.BeginAudio(vAudioFile);
        // without an audio track the muxer would have no track to start with
        if (vAudioTrackIndex < 0) {
            return;
        }
        this.m_MediaMuxer.start();
        this.DoAudio(vAudioTrackIndex);
        this.m_MediaMuxer.stop();
        this.m_MediaMuxer.release();
    }

    /**
     * Takes video from a data file and audio through the audio extractor. m_Duration is not set
     * here, so the video pass is capped only by a value left from an earlier call on this object,
     * and on a fresh object by nothing.
     */
    public void DoVideoAudioMuxer(String vVideoFile, String vAudioFile) {
        if (m_MediaMuxer == null) {
            return;
        }
        CDMMediaDataFile vVideoDataFile = new CDMMediaDataFile();
        vVideoDataFile.CreateMediaDataFile();
        vVideoDataFile.BeginReadMediaFile(vVideoFile);

        MediaFormat vVideoFormat = vVideoDataFile.ReadVideoFormat();
        vVideoDataFile.m_TrackIndex = m_MediaMuxer.addTrack(vVideoFormat);

        int vAudioTrackIndex = this.BeginAudio(vAudioFile);
        this.m_MediaMuxer.start();
        ByteBuffer vSampleBuffer = ByteBuffer.allocate(MAX_INPUT_BUFFER);
        MediaCodec.BufferInfo vMediaInfo = new MediaCodec.BufferInfo();
        this.DoMuxerDataFile(vVideoDataFile, vSampleBuffer, vMediaInfo, 0);
        // Audio is copied only after the whole video track is written.
        this.DoAudio(vAudioTrackIndex);
        this.m_MediaMuxer.stop();
        this.m_MediaMuxer.release();
        vVideoDataFile.EndReadMediaFile();
        vVideoDataFile.ReleaseMediaDataFile();
    }

    /**
     * Decodes the audio file and re-encodes it as AAC into a single muxer track. Returns false on
     * any codec or muxer error; the codecs are released either way.
     */
    public boolean DoVideoAudioMuxer2(String vVideoFile, String vAudioFile) {
        if (m_MediaMuxer == null) {
            return false;
        }
        CDMediaDecode mAudioDecode = new CDMediaDecode();
        mAudioDecode.CreateDecode(vAudioFile, "audio/");
        // The encode format takes its rate, channel count and bit rate from the decoder's source
        // format.
        MediaFormat vEncodeFormat = GetEncodeFormat("audio/mp4a-latm", mAudioDecode.GetMediaFormat());

        CDMediaEncode mAudioEncode = new CDMediaEncode();
        mAudioEncode.CreateEncode(null, vEncodeFormat);

        MediaCodec.BufferInfo vInfo = new MediaCodec.BufferInfo();
        try {
            // Add Muxer Audio Track
            int vEncodeTrackIndex = m_MediaMuxer.addTrack(vEncodeFormat);
            // The single encoded track is added just above, so the muxer can start before any
            // encoding.
            m_MediaMuxer.start();
            // 编码
            long vSampleTime = 0;
            while (mAudioDecode.DoSample()) {

                CDByteBuffer vOutputByteBuff = mAudioDecode.GetOutputData();

                int vLength = vOutputByteBuff.GetLength();
                // Decode passes that give no PCM feed nothing to the encoder.
                if (vLength <= 0) {
                    continue;
                }
                // each frame carries the time of the sample it was decoded from
                vSampleTime = mAudioDecode.GetSampleTime();
                mAudioEncode.InputFrameData(vSampleTime, vOutputByteBuff.GetBuffer(), 0, vLength);
                // At most five polls are made per input frame; the loop ends early when a poll
                // finds no buffer or end of stream.
                for (int z = 0; z < 5; z++) {
                    if (!OutputEncodeData(mAudioEncode, vEncodeTrackIndex)) {
                        // Returning here skips stop, but the finally block still releases both
                        // codecs.
                        return false;
                    }
                    if (m_IsOutputDone) {
                        break;
                    }
                }
            }
            // end of input: the encoder gets end of stream and is drained to its last frame
            mAudioEncode.InputFrameData(vSampleTime, null, 0, -1);
            // Drains until the encoder's buffer info carries end of stream, bounded at 128 × 1024
            // polls.
            for (int z = 0; z < 128 * 1024 && (mAudioEncode.GetBufferInfo().flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; z++) {
                if (!OutputEncodeData(mAudioEncode, vEncodeTrackIndex)) {
                    return false;
                }
            }
            m_MediaMuxer.stop();
            return true;
        } catch (Throwable vE) {
            vE.printStackTrace();
        } finally {
            mAudioEncode.ReleaseEncode();
            mAudioDecode.ReleaseDecode();
        }
        return false;
    }

}
