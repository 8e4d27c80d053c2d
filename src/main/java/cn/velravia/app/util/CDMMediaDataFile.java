/*
 * Reads and writes a binary side file holding one media format record followed by encoded samples.
 * It uses DataInputStream and DataOutputStream, so every integer is big-endian. Every record
 * starts with the 8-byte m_Flags marker. A video record stores MIME, width, height, max input
 * size, duration and two length-prefixed CSD blocks; an audio record stores MIME, sample rate,
 * channels, bit width, AAC profile, PCM type, max input size, duration and one CSD block; a sample
 * stores flags, presentation time, size and payload. A writer calls BeginWriteMediaFile, one
 * format write, WriteSample per sample and EndWriteMediaFile, and a reader mirrors this with the
 * matching read calls. I/O errors are printed and swallowed rather than thrown.
 */
package cn.velravia.app.util;

import android.media.MediaFormat;

import cn.velravia.app.inc.CDByteBuffer;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.CDRef;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CDMMediaDataFile {
    /**
     * Capacity of each CSD buffer on read. A stored CSD length must not exceed 1024, because a
     * buffer's limit cannot be set beyond its capacity.
     */
    public final int MAX_CSDX = 1024;

    /**
     * The readers never compare this marker; they consume it as two 4-byte reads, so its length
     * must stay 8.
     */
    protected final byte[] m_Flags = new byte[]{'E', 'O', 'M', 'D', 'A', 'T', 'A', '1'};
    /**
     * Receives the second half of the marker when a format record is read.
     */
    protected byte[] m_DataType = new byte[4];
    protected String m_DataFilePath = "";

    public int m_TrackIndex = -1;
    /**
     * Set from the duration stored in a video format record when that record is read.
     */
    public long m_Duration = 0;

    private DataInputStream m_DataInputStream;
    private FileInputStream m_FileInputStream;
    private DataOutputStream m_DataOutputStream;
    private FileOutputStream m_FileOutputStream;

    public CDMMediaDataFile() {
    }

    /**
     * Bytes the input stream reports as available without blocking, or -1 if that query throws.
     */
    public final int DataLength() {
        try {
            return m_DataInputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void CreateMediaDataFile() {

    }

    public void ReleaseMediaDataFile() {

    }

    /**
     * On FileNotFoundException the error is printed and the stream fields keep their previous
     * values, which are null on a fresh object.
     */
    public void BeginReadMediaFile(String dataFilePath) {
        try {
            m_DataFilePath = dataFilePath;
            m_FileInputStream = new FileInputStream(dataFilePath);
            m_DataInputStream = new DataInputStream(m_FileInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void EndReadMediaFile() {
        try {
            m_DataInputStream.close();
            m_FileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void BeginWriteMediaFile(String dataFilePath) {
        try {
            m_DataFilePath = dataFilePath;
            m_FileOutputStream = new FileOutputStream(dataFilePath);
            m_DataOutputStream = new DataOutputStream(m_FileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void EndWriteMediaFile() {
        try {
            m_DataOutputStream.flush();
            m_DataOutputStream.close();
            m_FileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The format record is the first thing in the file, so this must run right after
     * BeginReadMediaFile and before any ReadSample.
     */
    public MediaFormat ReadVideoFormat() {
        return ReadMediaFormatFromVideoDataFile(m_DataInputStream);
    }

    public MediaFormat ReadAudioFormat() {
        return ReadMediaFormatFromAudioDataFile(m_DataInputStream);
    }

    /**
     * Must be called once, before any WriteSample, so that the format record leads the file.
     * CDBitmapToMovie calls it when the encoder reports its output format.
     */
    public void WriteVideoFormat(MediaFormat format) {
        WriteMediaFormatToVideoDataFile(format, m_DataOutputStream);
    }

    public void WriteAudioFormat(MediaFormat format) {
        WriteMediaFormatToAudioDataFile(format, m_DataOutputStream);
    }

    /**
     * Reads the fields in exactly the order WriteMediaFormatToVideoDataFile writes them. If an
     * IOException stops reading partway, the fields not yet reached keep their defaults and a
     * format is still returned.
     */
    protected MediaFormat ReadMediaFormatFromVideoDataFile(DataInputStream dataInputStream) {
        MediaFormat mediaFormat = new MediaFormat();
        ByteBuffer pCSD0 = ByteBuffer.allocate(MAX_CSDX);
        ByteBuffer pCSD1 = ByteBuffer.allocate(MAX_CSDX);
        byte[] flags = new byte[4];
        String strMine = null;
        int nWidth = 0;
        int nHeight = 0;
        int nMaxBufferSize = 0;
        long nDurationUs = 0;
        int length;

        try {
            // Together, flags and m_DataType consume the 8-byte marker.
            dataInputStream.read(flags);
            dataInputStream.read(m_DataType);
            strMine = dataInputStream.readUTF();
            nWidth = dataInputStream.readInt();
            nHeight = dataInputStream.readInt();
            nMaxBufferSize = dataInputStream.readInt();
            nDurationUs = dataInputStream.readLong();

            m_Duration = nDurationUs;

            dataInputStream.read(flags);
            dataInputStream.read(flags);
            length = dataInputStream.readInt();
            // The limit records the CSD length, so the check below can tell an empty block from a
            // present one. For example, a stored length of 24 leaves a 24-byte csd-0 buffer at
            // position 0.
            pCSD0.limit(length);
            if (length > 0) {
                dataInputStream.read(pCSD0.array(), 0, length);
            }
            dataInputStream.read(flags);
            dataInputStream.read(flags);
            length = dataInputStream.readInt();
            pCSD1.limit(length);
            if (length > 0) {
                dataInputStream.read(pCSD1.array(), 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaFormat.setString(MediaFormat.KEY_MIME, strMine);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, nWidth);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, nHeight);
        // A zero means the key was absent when the record was written, so the key is left out of
        // the format rather than set to 0.
        if (nMaxBufferSize > 0) {
             mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, nMaxBufferSize);
        }
        if (nDurationUs > 0) {
            mediaFormat.setLong(MediaFormat.KEY_DURATION, nDurationUs);
        }
        if (pCSD0.limit() > 0) {
            mediaFormat.setByteBuffer("csd-0", pCSD0);
        }
        if (pCSD1.limit() > 0) {
            mediaFormat.setByteBuffer("csd-1", pCSD1);
        }
        return mediaFormat;
    }

    /**
     * Follows the same layout rules as the video reader, with the audio fields and a single CSD
     * block. Bit width and AAC profile are set even when they are 0.
     */
    protected MediaFormat ReadMediaFormatFromAudioDataFile(DataInputStream dataInputStream) {
        MediaFormat mediaFormat = new MediaFormat();
        ByteBuffer pCSD0 = ByteBuffer.allocate(MAX_CSDX);
        byte[] flags = new byte[4];
        String strMine = null;
        int nSampleRate = 0;
        int nChannelCount = 0;
        int nBitWidth = 0;
        int nAacProfile = 0;
        int nMaxBufferSize = 0;
        long nDurationUs = 0;
        int length;

        try {
            dataInputStream.read(flags);
            dataInputStream.read(m_DataType);
            strMine = dataInputStream.readUTF();
            nSampleRate = dataInputStream.readInt();
            nChannelCount = dataInputStream.readInt();
            nBitWidth = dataInputStream.readInt();
            nAacProfile = dataInputStream.readInt();
            // pcm type is stored but not restored into the format
            dataInputStream.readInt();
            nMaxBufferSize = dataInputStream.readInt();
            nDurationUs = dataInputStream.readLong();

            dataInputStream.read(flags);
            dataInputStream.read(flags);
            length = dataInputStream.readInt();
            pCSD0.limit(length);
            if (length > 0) {
                dataInputStream.read(pCSD0.array(), 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaFormat.setString(MediaFormat.KEY_MIME, strMine);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, nSampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, nChannelCount);
        mediaFormat.setInteger("bit-width", nBitWidth);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, nAacProfile);
        if (nMaxBufferSize > 0) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, nMaxBufferSize);
        }
        if (nDurationUs > 0) {
            mediaFormat.setLong(MediaFormat.KEY_DURATION, nDurationUs);
        }
        if (pCSD0.limit() > 0) {
            mediaFormat.setByteBuffer("csd-0", pCSD0);
        }
        return mediaFormat;
    }

    /**
     * MIME, width and height are fetched without containsKey checks, so the format must carry
     * them. Optional keys fall back to 0 or to no CSD.
     */
    protected void WriteMediaFormatToVideoDataFile(MediaFormat mediaFormat, DataOutputStream dataOutputStream) {
        String strMime = mediaFormat.getString(MediaFormat.KEY_MIME);
        int nWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int nHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int nMaxBufferSize = 0;
        long nDurationUs = 0;
        ByteBuffer pCSD0 = null;
        ByteBuffer pCSD1 = null;

        if (mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            nMaxBufferSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            nDurationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        if (mediaFormat.containsKey("csd-0")) {
            pCSD0 = mediaFormat.getByteBuffer("csd-0");
        }
        if (mediaFormat.containsKey("csd-1")) {
            pCSD1 = mediaFormat.getByteBuffer("csd-1");
        }
        try {
            dataOutputStream.write(m_Flags);
            dataOutputStream.write(new byte[]{});
            dataOutputStream.writeUTF(strMime);
            dataOutputStream.writeInt(nWidth);
            dataOutputStream.writeInt(nHeight);
            dataOutputStream.writeInt(nMaxBufferSize);
            dataOutputStream.writeLong(nDurationUs);

            dataOutputStream.write(m_Flags);
            dataOutputStream.write(new byte[]{});
            int length = 0;
            if (pCSD0 != null) {
                length = pCSD0.limit();
            }
            // The length prefix is the buffer's limit, and 0 is written when there is no csd-0, so
            // the reader's length > 0 test skips the payload.
            dataOutputStream.writeInt(length);
            if (length > 0) {
                // array() requires an array-backed buffer. With position 0 this writes as many
                // bytes as the limit, matching the prefix; e.g. limit 24 writes bytes 0 to 23.
                dataOutputStream.write(pCSD0.array(), pCSD0.position(), pCSD0.limit());
            }

            dataOutputStream.write(m_Flags);
            dataOutputStream.write(new byte[]{});
            length = 0;
            if (pCSD1 != null) {
                length = pCSD1.limit();
            }
            dataOutputStream.writeInt(length);
            if (length > 0) {
                dataOutputStream.write(pCSD1.array(), pCSD1.position(), pCSD1.limit());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void WriteMediaFormatToAudioDataFile(MediaFormat mediaFormat, DataOutputStream dataOutputStream) {
        String strMime = mediaFormat.getString(MediaFormat.KEY_MIME);
        int nSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int nChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int nBitWidth = 0;
        int nAacProfile = 0;
        int nPcmType = 0;
        int nMaxBufferSize = 0;
        long nDurationUs = 0;
        ByteBuffer pCSD0 = null;

        // formats from an extractor or an encoder's output may lack these keys
        if (mediaFormat.containsKey("bit-width")) {
            nBitWidth = mediaFormat.getInteger("bit-width");
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
            nAacProfile = mediaFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);
        }
        if (mediaFormat.containsKey("pcm-type")) {
            nPcmType = mediaFormat.getInteger("pcm-type");
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            nMaxBufferSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            nDurationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        if (mediaFormat.containsKey("csd-0")) {
            pCSD0 = mediaFormat.getByteBuffer("csd-0");
        } else {
            // An absent csd-0 becomes an empty buffer, so a zero length is written.
            pCSD0 = ByteBuffer.wrap(new byte[]{});
        }
        try {
            dataOutputStream.write(m_Flags);
            dataOutputStream.write(new byte[]{});
            dataOutputStream.writeUTF(strMime);
            dataOutputStream.writeInt(nSampleRate);
            dataOutputStream.writeInt(nChannelCount);
            dataOutputStream.writeInt(nBitWidth);
            dataOutputStream.writeInt(nAacProfile);
            dataOutputStream.writeInt(nPcmType);
            dataOutputStream.writeInt(nMaxBufferSize);
            dataOutputStream.writeLong(nDurationUs);

            dataOutputStream.write(m_Flags);
            dataOutputStream.write(new byte[]{});
            int length = 0;
            if (pCSD0 != null) {
                length = pCSD0.limit();
            }
            dataOutputStream.writeInt(length);
            if (length > 0) {
                dataOutputStream.write(pCSD0.array(), pCSD0.position(), pCSD0.limit());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each sample costs 24 bytes of header on top of its payload: 8 for the marker, 4 for flags, 8
     * for the time and 4 for the size. A 1000-byte sample therefore takes 1024 bytes in the file.
     */
    public final void WriteSample(int nFlags, long nPresentationTimeUs, byte[] pBuffer, int nOffset, int nSize) {
        try {
            m_DataOutputStream.write(m_Flags);
            m_DataOutputStream.write(new byte[]{});
            m_DataOutputStream.writeInt(nFlags);
            m_DataOutputStream.writeLong(nPresentationTimeUs);
            m_DataOutputStream.writeInt(nSize);
            m_DataOutputStream.write(pBuffer, nOffset, nSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads one sample record into pBuffer at nOffset, which must have room for the stored size.
     * Flags and time go out through the CDRef holders. The returned size is 0 if an IOException
     * comes before the size field.
     */
    public final int ReadSample(CDRef flags, CDRef presentationTimeUs, byte[] pBuffer, int nOffset) {
        byte[] tmp = new byte[4];
        int length = 0;
        try {
            // Two 4-byte reads skip the record's 8-byte marker.
            m_DataInputStream.read(tmp);
            m_DataInputStream.read(tmp);
            flags.m_Int32 = m_DataInputStream.readInt();
            presentationTimeUs.m_Int64 = m_DataInputStream.readLong();
            length = m_DataInputStream.readInt();

            CDLog._td("ReadSample: T = %d", presentationTimeUs.m_Int64);

            m_DataInputStream.read(pBuffer, nOffset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    private void DebugSampleData(byte[] pBuffer, int nOffset, int nSize) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pBuffer, nOffset, nSize);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        int length = 0;
        int readSize = 0;

        try {
            while (readSize < nSize) {
                dataInputStream.readInt();
                length = dataInputStream.readInt();
                readSize += 4;
                readSize += length;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks a whole file: it opens the file, reads the video format record, then reads samples
     * into a 1,024,000-byte buffer until no bytes are available. Every sample must fit in that
     * buffer.
     */
    public void DebugVideoDataFile(String strDataFilePath) {
        CDByteBuffer sampleBuffer;
        CreateMediaDataFile();
        BeginReadMediaFile(strDataFilePath);
        ReadVideoFormat();
        sampleBuffer = new CDByteBuffer(10);
        int length = 0;
        CDRef flags = new CDRef();
        CDRef presentationTimeUs = new CDRef();
        sampleBuffer.SetSize(1024000);
        try {
            while (m_DataInputStream.available() > 0) {
                length = ReadSample(flags, presentationTimeUs, sampleBuffer.GetBuffer(), 0);
                DebugSampleData(sampleBuffer.GetBuffer(), 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        EndReadMediaFile();
        ReleaseMediaDataFile();
    }
}
