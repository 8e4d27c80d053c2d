/*
 * Encodes frames passed as byte arrays into H.264, using a MediaCodec encoder from the
 * CDMediaEncode base that is set up for YUV420 planar input. Output goes both to an MP4 through
 * MediaMuxer and, sample by sample, to a CDMMediaDataFile. Calls must run in order:
 * CreateBitmapTpMovie configures the encoder and opens both outputs, Begin resets the frame index
 * and progress range, DoFrame feeds one frame and drains the encoder, End sends the end of input,
 * and ReleaseBitmapTpMovie closes everything. The muxer track and the data file's format record
 * are created only when the encoder reports its output format.
 */
package cn.velravia.app.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import cn.velravia.app.inc.CDByteBuffer;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.CDProgress;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CDBitmapToMovie extends CDMediaEncode {
    private CDByteBuffer m_SampleBuffer;
    private int m_BitRate = 2000000;
    private int m_FrameRate = 10;
    private int m_Width;
    private int m_Height;
    private int m_KeyFrameInterval = 1;
    private int m_ColorFormat = 0;

    private boolean m_IsInputDone = false;
    private boolean m_IsOutputDone = false;
    private int m_FrameIndex = -1;
    private int m_EncodeSize = 0;
    private int m_FrameCount = 0;
    private float m_Duration = 0;

    private MediaMuxer m_MediaMuxer = null;
    private int m_TrackIndex = 0;
    private boolean m_IsConfigChange = false;
    private CDMMediaDataFile m_MediaDataFile = null;
    private CDProgress m_Progress;
    private int m_ProgressID;

    public CDBitmapToMovie(CDProgress progress, int progressID) {
        m_Progress = progress;
        m_ProgressID = progressID;
    }

    public void CreateBitmapTpMovie(int frameCount, int width, int height, int frameRate, float duration, float quality,
                                    String outputFile, String dataFilePath) {
        m_FrameCount = frameCount;
        m_Width = width;
        m_Height = height;
        m_FrameRate = frameRate;
        // Bit rate is pixels per second times 32, divided by quality: 640x480 at 10 fps with
        // quality 4 gives 640*480*10*32/4 = 24,576,000. The product is integer math and only the
        // division is done in float.
        m_BitRate = (int) (((m_Width * m_Height * m_FrameRate) * 32) / quality);
        m_Duration = duration;

        m_ColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_Width, m_Height);

        format.setInteger(MediaFormat.KEY_BIT_RATE, m_BitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, m_FrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, m_KeyFrameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_ColorFormat);
        // Seconds become microseconds, e.g. 2.5 becomes 2,500,000.
        format.setLong(MediaFormat.KEY_DURATION, (long) (m_Duration * 1000000));

        // Flags and the byte count are reset so that a repeated call on the same object starts a
        // fresh encode.
        m_IsInputDone = false;
        m_IsOutputDone = false;
        m_EncodeSize = 0;
        // The encoder is picked by GetCodecInfo for AVC with the planar color format. The format
        // carries the bit rate, the frame rate, a key frame interval of 1 second and the duration.
        CreateEncode(GetCodecInfo(MediaFormat.MIMETYPE_VIDEO_AVC, m_ColorFormat, true).getName(), format);
        try {
            m_MediaMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            m_MediaDataFile = new CDMMediaDataFile();
            m_MediaDataFile.CreateMediaDataFile();
            m_MediaDataFile.BeginWriteMediaFile(dataFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_SampleBuffer = new CDByteBuffer(10);
    }

    public void ReleaseBitmapTpMovie() {
        m_IsInputDone = true;
        m_IsOutputDone = true;
        ReleaseEncode();
        m_MediaDataFile.EndWriteMediaFile();
        m_MediaDataFile.ReleaseMediaDataFile();
        if (m_MediaMuxer != null) {
            m_MediaMuxer.stop();
            m_MediaMuxer.release();
            m_MediaMuxer = null;
        }
    }

    /**
     * Handles one output dequeue. It returns false when the format changes a second time or the
     * buffer is null, and true otherwise. It sets m_IsOutputDone to tell DoFrame's drain loop to
     * stop.
     */
    private boolean OutputEncodeData() {
        int nOutputIndex;
        ByteBuffer pOutputBuffer;

        m_IsOutputDone = false;

        nOutputIndex = GetOutputBufferData();
        if (nOutputIndex < 0) {
            if (nOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = m_MediaCodec.getOutputFormat();
                CDLog._td("ENCODE: INFO_OUTPUT_FORMAT_CHANGED=%d", nOutputIndex);
                if (m_IsConfigChange) {
                    CDLog._td("ENCODE: INFO_OUTPUT_FORMAT_CHANGED repeat");
                    return false;
                }
                // The track must be added and the muxer started before the first writeSampleData;
                // m_IsConfigChange makes this happen only once.
                m_TrackIndex = m_MediaMuxer.addTrack(format);
                m_MediaMuxer.start();
                m_IsConfigChange = true;
                // The duration is put back onto the encoder's output format so that the data
                // file's header records it.
                format.setLong(MediaFormat.KEY_DURATION, (long) (m_Duration * 1000000));
                m_MediaDataFile.WriteVideoFormat(format);
            } else if (!m_IsInputDone) {
                // once end of input is sent, only the end-of-stream buffer ends the drain
                m_IsOutputDone = true;
            }
            return true;
        }
        pOutputBuffer = GetOutputBuffer(nOutputIndex);
        if (pOutputBuffer == null) {
            CDLog._td("ENCODE: OutputBuffer[%d] null", nOutputIndex);
            return false;
        }
        if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            MediaFormat format = MediaFormat.createVideoFormat(m_MediaType, m_Width, m_Height);
            format.setByteBuffer("csd-0", pOutputBuffer);
        } else {
            // Codec config buffers never end the drain; any other buffer ends it only if it
            // carries the end-of-stream flag.
            m_IsOutputDone = (m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        int size = m_BufferInfo.size;
        if (size > 0) {
            // Position and limit bound the valid bytes, e.g. offset 0 and size 1500 give the range
            // 0 to 1500. The muxer writes that range. The same range is then copied into
            // m_SampleBuffer and stored in the data file with the buffer's flags and timestamp.
            pOutputBuffer.position(m_BufferInfo.offset);
            pOutputBuffer.limit(m_BufferInfo.offset + size);
            m_MediaMuxer.writeSampleData(m_TrackIndex, pOutputBuffer, m_BufferInfo);

            m_SampleBuffer.SetSize(size);
            pOutputBuffer.get(m_SampleBuffer.GetBuffer(), 0, size);
            m_MediaDataFile.WriteSample(m_BufferInfo.flags, m_BufferInfo.presentationTimeUs, m_SampleBuffer.GetBuffer(), 0, size);
            m_EncodeSize += m_BufferInfo.size;
        }
        pOutputBuffer.clear();
        ReleaseOutputBufferData(nOutputIndex);
        return true;
    }

    public void Begin() {
        m_FrameIndex = 0;
        if (m_Progress != null) {
            // Progress runs from 0 to the frame count, and DoFrame reports the frame index plus 1.
            m_Progress.vSetRange(m_ProgressID, CDBitmapToMovie.class.getSimpleName(), 0, m_FrameCount);
        }
    }

    public void End(long timeUs) {
        // Null data, size 0 and flags -1 send the end of input. The drain then continues until the
        // end-of-stream buffer arrives or the loop bound is reached.
        DoFrame(timeUs, null, 0, -1);
        CDLog._td("ENCODE: Done=%d", m_EncodeSize);
        if (m_Progress != null) {
            m_Progress.vSetComplete(m_ProgressID, CDBitmapToMovie.class.getSimpleName(), false);
        }
    }

    public boolean DoFrame(long timeUs, byte[] pBitmapData, int nBitmapSize, int nFlags) {
        // Uses m_FrameIndex and then advances it, so Begin must have set it to 0 first.
        boolean isOutput = DoFrame(m_FrameIndex, timeUs, pBitmapData, nBitmapSize, nFlags);
        m_FrameIndex++;
        return isOutput;
    }

    public boolean DoFrame(int frameIndex, long timeUs, byte[] pBitmapData, int nBitmapSize, int nFlags) {
        int time_out = 0;
        if (m_Progress != null) {
            m_Progress.vSetValue(m_ProgressID, CDBitmapToMovie.class.getSimpleName(), frameIndex + 1);
        }
        if (!m_IsInputDone) {
            // If InputFrameData returns false, nothing is drained and the frame reports failure.
            if (!InputFrameData(timeUs, pBitmapData, nBitmapSize, nFlags)) {
                return false;
            }
            // a negative last argument marks the end of input
            if (nFlags < 0) {
                m_IsInputDone = true;
            }
        }
        // The drain runs at most CDInc.MAX_LOOP_COUNT + 1 times, because time_out counts from 0 up
        // to that value inclusive. Reaching the bound still returns true.
        while (time_out <= CDInc.MAX_LOOP_COUNT) {
            if (!OutputEncodeData()) {
                return false;
            } else if (m_IsOutputDone) {
                break;
            }
            time_out++;
        }
        return true;
    }
}
