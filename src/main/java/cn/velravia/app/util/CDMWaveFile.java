/*
 * Writes and reads PCM audio as a RIFF/WAVE file with the fixed 44-byte header handled by the
 * inner header class. Writing goes BeginWriteWaveFile, which fills the format fields, opens the
 * file and writes the header with zero sizes; then WritePcmData calls that add to m_PcmDataSize;
 * then EndWriteWaveFile, which seeks back to patch both size fields and closes. Reading goes
 * BeginReadWaveFile, then ReadPcmData until it returns -1, then EndReadWaveFile. Both paths share
 * one header object, and the data calls need their Begin call first or they hit a null stream.
 */
package cn.velravia.app.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CDMWaveFile
{
    /**
     * Mirrors the header layout field by field: 4-byte tags plus little-endian ints and shorts, 44
     * bytes in all when written.
     */
    public class CDMWaveFileHeader {
        public byte m_FlagRiff[];         // RIFF,标志
        public int m_FileLength;         // 文件长度
        public byte m_FlagWave[];         // WAVE,标志
        public byte m_FlagFmt[];          // fmt,标志
        public int m_SizeHeader;        // 过渡字节
        public short m_PcmFormat;        // 格式种类
        public short m_ChannelCount;       // 声道数目
        public int m_SampleRate;        // 采样频率
        public int m_BitRate;           // 每秒所需字节数
        public short m_BlockAlign;         // 数据块对齐单位
        public short m_BitWidth;           // 采样位数
        public byte m_FlagData[];         // data,标志
        public int m_PcmDataSize;          // PCM数据大小

        // 位置定位，以便更新数据；
        private long m_PosFileLength;
        private long m_PosPcmDataSize;

        ///////////////////////////////////////////////////////////////////////
        //
        //		CDMWaveFileHeader
        //
        ///////////////////////////////////////////////////////////////////////
        public CDMWaveFileHeader() {
            // Defaults describe 44100 Hz stereo 16-bit PCM (format 1). Byte rate is 44100*2*16/8 =
            // 176400 and block align is 2*16/8 = 4.
            m_FlagRiff = new byte[]{'R', 'I', 'F', 'F'};
            m_FileLength = 0;
            m_FlagWave = new byte[]{'W', 'A', 'V', 'E'};
            m_FlagFmt = new byte[]{'f', 'm', 't', ' '};
            m_SizeHeader = 16;
            m_PcmFormat = 0x0001;
            m_ChannelCount = 2;
            m_SampleRate = 44100;
            m_BitRate = 176400;
            m_BlockAlign = 4;
            m_BitWidth = 16;
            m_FlagData = new byte[]{'d', 'a', 't', 'a'};
            m_PcmDataSize = 0;
        }

        private final void WriteInt(FileOutputStream out, int iInt) throws IOException {
            // Least significant byte first, so 0x12345678 is written as 78 56 34 12.
            byte[] temp = new byte[]{(byte) iInt, (byte) (iInt >> 8), (byte) (iInt >> 16), (byte) (iInt >> 24)};
            out.write(temp);
        }

        private final void WriteShort(FileOutputStream out, short iShort) throws IOException {
            byte[] temp = new byte[]{(byte) iShort, (byte) (iShort >> 8)};
            out.write(temp);
        }

        public final void WriteWaveFileHeader(FileOutputStream out) throws IOException {
            out.write(m_FlagRiff);
            // Channel position just after the 4-byte RIFF tag, where the length field is about to
            // go.
            m_PosFileLength = out.getChannel().position();
            WriteInt(out, m_FileLength);
            out.write(m_FlagWave);
            out.write(m_FlagFmt);
            WriteInt(out, m_SizeHeader);
            WriteShort(out, m_PcmFormat);
            WriteShort(out, m_ChannelCount);
            WriteInt(out, m_SampleRate);
            WriteInt(out, m_BitRate);
            WriteShort(out, m_BlockAlign);
            WriteShort(out, m_BitWidth);
            out.write(m_FlagData);
            m_PosPcmDataSize = out.getChannel().position();
            WriteInt(out, m_PcmDataSize);
        }

        // 写完 PCM 之后更新数据
        public final void SetPcmDataSize(FileOutputStream out, int iPcmDataSize) throws IOException {
            // FileLength = PcmDataSize + 36
            m_PcmDataSize = iPcmDataSize;
            // 36 is the 44-byte header minus the 8 bytes of the RIFF tag and length field. For
            // example, 1000 PCM bytes give a length of 1036.
            m_FileLength = m_PcmDataSize + 36;

            FileChannel fc = out.getChannel();
            // Moving the channel moves where the stream writes, since both share one file
            // position. Afterwards the position is left at 44, just past the data-size field, not
            // at the end of the data.
            fc.position(m_PosFileLength);
            WriteInt(out, m_FileLength);
            fc.position(m_PosPcmDataSize);
            WriteInt(out, m_PcmDataSize);
        }

        // 按 Little Ending 格式，读入数据
        private final int ReadInt(FileInputStream in) throws IOException {
            byte[] temp = new byte[4];
            in.read(temp);
            return ((temp[3] & 0xFF) << 24) | ((temp[2] & 0xFF) << 16) | ((temp[1] & 0xFF) << 8) | (temp[0] & 0xFF);
        }

        private final short ReadShort(FileInputStream in) throws IOException {
            byte[] temp = new byte[2];
            in.read(temp);
            return (short) ((temp[1] << 8) | temp[0]);
        }

        /**
         * Reads the fields in exactly the write order, so it assumes the 16-byte fmt chunk is
         * directly followed by the data chunk. The constructor's tag arrays each receive 4 bytes.
         */
        public final void ReadWaveFileHeader(FileInputStream in) throws IOException {
            in.read(m_FlagRiff);
            m_PosFileLength = in.getChannel().position();
            m_FileLength = ReadInt(in);
            in.read(m_FlagWave);
            in.read(m_FlagFmt);
            m_SizeHeader = ReadInt(in);
            m_PcmFormat = ReadShort(in);
            m_ChannelCount = ReadShort(in);
            m_SampleRate = ReadInt(in);
            m_BitRate = ReadInt(in);
            m_BlockAlign = ReadShort(in);
            m_BitWidth = ReadShort(in);
            in.read(m_FlagData);
            m_PosPcmDataSize = in.getChannel().position();
            m_PcmDataSize = ReadInt(in);
        }
    }

    public float m_Volume = 0;
    public float m_Duration = 0;

    private FileInputStream m_FileInputStream;
    private FileOutputStream m_FileOutputStream;
    public CDMWaveFileHeader m_WaveFileHeader = new CDMWaveFileHeader();

    ///////////////////////////////////////////////////////////////////////
    //
    //		CDMWaveFile
    //
    ///////////////////////////////////////////////////////////////////////
    public void CDMWaveFile() {
    }

    /**
     * Derives byte rate and block align from the arguments; for example, 16000 Hz, 1 channel and
     * 16 bits give 32000 bytes per second and 2 bytes per frame. Open and write errors are
     * printed, not thrown, so the caller cannot tell from this call whether the file is ready.
     */
    public void BeginWriteWaveFile(String strFileName, int iSampleRate, int iChannelCount, int iPcmBitCount) {
        m_WaveFileHeader.m_SampleRate = iSampleRate;
        m_WaveFileHeader.m_ChannelCount = (short) iChannelCount;
        m_WaveFileHeader.m_BitWidth = (short) iPcmBitCount;
        m_WaveFileHeader.m_BitRate = (m_WaveFileHeader.m_SampleRate * m_WaveFileHeader.m_ChannelCount) * m_WaveFileHeader.m_BitWidth / 8;
        m_WaveFileHeader.m_BlockAlign = (short) ((m_WaveFileHeader.m_ChannelCount * m_WaveFileHeader.m_BitWidth) / 8);

        // Sizes start at zero, so the header holds placeholders until EndWriteWaveFile writes the
        // real values.
        m_WaveFileHeader.m_FileLength = 0;
        m_WaveFileHeader.m_PcmDataSize = 0;

        try {
            m_FileOutputStream = new FileOutputStream(strFileName);
            m_WaveFileHeader.WriteWaveFileHeader(m_FileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void BeginReadWaveFile(String strFileName) {
        try {
            m_FileInputStream = new FileInputStream(strFileName);
            m_WaveFileHeader.ReadWaveFileHeader(m_FileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even if the header read failed. It replaces the stored byte rate and block align
        // with values computed from sample rate, channels and bit width.
        m_WaveFileHeader.m_BitRate = (m_WaveFileHeader.m_SampleRate * m_WaveFileHeader.m_ChannelCount) * m_WaveFileHeader.m_BitWidth / 8;
        m_WaveFileHeader.m_BlockAlign = (short) ((m_WaveFileHeader.m_ChannelCount * m_WaveFileHeader.m_BitWidth) / 8);
    }

    public void EndWriteWaveFile() {
        try {
            if (m_FileOutputStream != null) {
                // Passes the byte count gathered by WritePcmData; the RIFF length and data size
                // are rewritten at their saved offsets before the stream is closed.
                m_WaveFileHeader.SetPcmDataSize(m_FileOutputStream, m_WaveFileHeader.m_PcmDataSize);

                m_FileOutputStream.flush();
                m_FileOutputStream.close();

                // Cleared so a repeated call does nothing.
                m_FileOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void EndReadWaveFile() {
        try {
            if (m_FileInputStream != null) {
                m_FileInputStream.close();
                m_FileInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void WritePcmData(byte data[], int offsetInBytes, int sizeInBytes) throws IOException {
        m_FileOutputStream.write(data, offsetInBytes, sizeInBytes);
        // Running total held in an int, so it can count up to 2^31-1 bytes.
        m_WaveFileHeader.m_PcmDataSize += sizeInBytes;
    }

    public final int ReadPcmData(byte data[], int offsetInBytes, int sizeInBytes) throws IOException {
        // available() serves as the count of bytes left. For example, with 1000 left and 4096
        // asked, 1000 bytes are requested and 1000 is returned; with none left the method returns
        // -1.
        int iLeft = m_FileInputStream.available();
        if (iLeft <= 0) {
            return -1;
        }
        int iReadByteSize = iLeft > sizeInBytes ? sizeInBytes : iLeft;
        m_FileInputStream.read(data, offsetInBytes, iReadByteSize);
        return iReadByteSize;
    }
}
