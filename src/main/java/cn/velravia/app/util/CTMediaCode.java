/*
 * Encodes a WAV file's PCM into AAC inside an MP4 file. DoPcmToM4a builds an encoder from the wave
 * header and opens a MediaMuxer. It feeds the PCM in 92160-byte chunks, each stamped with a
 * running presentation time, and polls OutputEncodeData after each chunk. The muxer track is added
 * and the muxer started only when the encoder first reports its output format, so the muxer is
 * stopped only if that happened. After the last chunk, an end-of-stream input is queued and the
 * encoder is drained, with m_CurrentSampleTime keeping output times from going backwards.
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

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CTMediaCode {

    private MediaFormat m_Format;
    private MediaMuxer m_Muxer = null;
    private CDMediaEncode m_Encode;
    private CDMediaDecode m_Decode;
    private CDByteBuffer m_WriteBuffer;
    private boolean m_IsOutputDone = false;
    private boolean m_IsConfigChange = false;
    /**
     * Time of the last sample written; a later sample with an earlier time is raised to it.
     */
    private long m_CurrentSampleTime;

    private CDProgress m_Progress;
    private int m_ProgressID;
    /**
     * Valid only once the first format change has added the track.
     */
    private int m_TrackIndex;

    /**
     * Output indexes from 0 up are drained. The first format change adds the muxer track and starts
     * the muxer, and returns true so polling continues; every other negative index returns false.
     */
    private boolean OutputEncodeData(CDMMediaDataFile vDataFile) {
        MediaCodec.BufferInfo vInfo = m_Encode.GetBufferInfo();
        int vOutIndex = m_Encode.GetOutputBufferData();
        if (vOutIndex < 0) {
            if (vOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!m_IsConfigChange) {
                    // The track uses the encoder's actual output format, which carries the
                    // codec-specific data, so it is added here and not from m_Format.
                    m_TrackIndex = m_Muxer.addTrack(m_Encode.m_MediaCodec.getOutputFormat());
                    m_Muxer.start();
                    m_IsConfigChange = true;
                }
                return true;
            }
            return false;
        }
        ByteBuffer vOutCodeBuffer = m_Encode.GetOutputBuffer(vOutIndex);
        if (vOutCodeBuffer == null) {
            CDLog._td("ENCODE: OutputBuffer[%d] null", vOutIndex);
            return false;
        }
        // Codec-config buffers leave the done state as it was.
        if ((vInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            m_IsOutputDone = ((vInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
        }
        if (vInfo.size > 0) {// 利用编码数据写文件
            vOutCodeBuffer.position(vInfo.offset);
            vOutCodeBuffer.limit(vInfo.offset + vInfo.size);
            CDLog._td("T = %d -> %d", m_CurrentSampleTime, vInfo.presentationTimeUs);
            // For a last time of 522448 and an encoder time of 500000, the sample is written at
            // 522448.
            if (vInfo.presentationTimeUs < m_CurrentSampleTime) {
                vInfo.presentationTimeUs = m_CurrentSampleTime;
            }
            m_CurrentSampleTime = vInfo.presentationTimeUs;
            int vFlags = vInfo.flags;
            long vTimeUs = vInfo.presentationTimeUs;
            int vSize = vInfo.size;
            m_WriteBuffer.SetSize(vSize);
            // The bytes are copied into m_WriteBuffer for the data-file branch; the muxer branch
            // writes from the codec buffer using the offset and size in vInfo.
            vOutCodeBuffer.get(m_WriteBuffer.GetBuffer(), 0, vSize);
            if (vDataFile != null) {
                vDataFile.WriteSample(vFlags, vTimeUs, m_WriteBuffer.GetBuffer(), 0, vSize);
            } else {
                m_Muxer.writeSampleData(m_TrackIndex, vOutCodeBuffer, vInfo);
            }
        }
        // Clearing resets position and limit before the buffer goes back to the encoder.
        vOutCodeBuffer.clear();
        m_Encode.ReleaseOutputBufferData(vOutIndex);
        return true;
    }

    public void DoPcmToM4a(String vInputFile, String vOutputFile) {
        CDMWaveFile vWaveFile = new CDMWaveFile();
        vWaveFile.BeginReadWaveFile(vInputFile);

        m_Format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, vWaveFile.m_WaveFileHeader.m_SampleRate, vWaveFile.m_WaveFileHeader.m_ChannelCount);
        m_Format.setInteger("bit-width", vWaveFile.m_WaveFileHeader.m_BitWidth);
        m_Format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);// AAC-LC
        m_Format.setInteger("pcm-type", vWaveFile.m_WaveFileHeader.m_PcmFormat);
        // The same size bounds each read chunk and the encoder's input size.
        int vMaxInputBufferSize = 92160;
        m_Format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, vMaxInputBufferSize);
        m_Format.setInteger(MediaFormat.KEY_BIT_RATE, vWaveFile.m_WaveFileHeader.m_BitRate);

        m_Encode = new CDMediaEncode();
        m_Encode.CreateEncode(null, m_Format);

        // If the output cannot be opened, the encoder and wave file are released before returning.
        try {
            m_Muxer = new MediaMuxer(vOutputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException vE) {
            vE.printStackTrace();
            m_Encode.ReleaseEncode();
            vWaveFile.EndReadWaveFile();
            return;
        }
        m_WriteBuffer = new CDByteBuffer(10);
        long vPresentationTimeUs = 0;
        int vReadSize = 0;
        CDByteBuffer vOutputByteBuff = new CDByteBuffer(10);
        // Sized to hold one full chunk, since reads go straight into its array.
        vOutputByteBuff.SetSize(vMaxInputBufferSize);
        try {
            // Reset on each call, so a reused instance starts with no track and no done state.
            m_CurrentSampleTime = 0;
            m_IsOutputDone = false;
            m_IsConfigChange = false;
            while ((vReadSize = vWaveFile.ReadPcmData(vOutputByteBuff.GetBuffer(), 0, vMaxInputBufferSize)) > 0) {
                vOutputByteBuff.Reset(0, vReadSize);
                // A running total of the chunks' durations, always assuming 2 bytes per sample. For
                // example, a first full chunk gives 92160 × 1000000 / 176400 = 522448 µs.
                vPresentationTimeUs += vReadSize * 1000000L / ((long) vWaveFile.m_WaveFileHeader.m_SampleRate * vWaveFile.m_WaveFileHeader.m_ChannelCount * 16L / 8L);
                m_Encode.InputFrameData(vPresentationTimeUs, vOutputByteBuff.GetBuffer(), 0, vReadSize);
                // Polls until no output is ready, end of stream shows, or the loop bound is hit.
                for (int z = 0; z <= CDInc.MAX_LOOP_COUNT; z++) {
                    if (!OutputEncodeData(null)) {
                        break;
                    }
                    if (m_IsOutputDone) {
                        break;
                    }
                }

            }
            // End of stream: drain until the encoder hands back its last frames.
            m_Encode.InputFrameData(vPresentationTimeUs, null, 0, -1);
            // Ends once a buffer marked end of stream is seen, or at the loop bound.
            for (int z = 0; z <= CDInc.MAX_LOOP_COUNT && !m_IsOutputDone; z++) {
                OutputEncodeData(null);
            }
        } catch (Exception vE1) {
            vE1.printStackTrace();
        }
        m_Encode.ReleaseEncode();
        // MediaMuxer.stop throws on a muxer that never started, so it is called only after a
        // format change has started it.
        if (m_IsConfigChange) {
            m_Muxer.stop();
        }
        m_Muxer.release();
        vWaveFile.EndReadWaveFile();
    }

    private void WriteMediaFormatToAudioDataFile(MediaFormat vFormat, DataOutputStream vDataOutputStream) {
        ByteBuffer vBuffer = ByteBuffer.wrap(new byte[] { 0x12, 0x10, 0x56, (byte) 0xE5, 0x00 }); // wrap csd byte array
        try {
            vDataOutputStream.writeUTF("audio/mp4a-latm");
            vDataOutputStream.writeInt(44100);
            vDataOutputStream.writeInt(2);
            vDataOutputStream.writeInt(16);
            vDataOutputStream.writeInt(2);
            vDataOutputStream.writeInt(1);
            vDataOutputStream.writeInt(0x16800);
            vDataOutputStream.writeLong(0);
            vDataOutputStream.writeInt(vBuffer.limit());
            vDataOutputStream.write(vBuffer.array(), vBuffer.position(), vBuffer.limit());
        } catch (IOException vE) {
            vE.printStackTrace();
        }
    }

    /**
     * Feeds one input to the encoder and polls its output; a negative time queues an empty input
     * instead of data. Always returns true.
     */
    private boolean DoEncode(long vPts, CDByteBuffer vOutputByteBuff) {

        if (vPts < 0) {
            m_Encode.InputFrameData(vPts, null, 0, 0);
        } else {
            int vPos = vOutputByteBuff.GetPosition();
            int vLength = vOutputByteBuff.GetLength();
            m_Encode.InputFrameData(vPts, vOutputByteBuff.GetBuffer(), vPos, vLength);
        }
        // Do Encode
        for (int z = 0; z <= CDInc.MAX_LOOP_COUNT; z++) {
            if (!OutputEncodeData(null)) {
                break;
            }
        }
        return true;
    }
}
