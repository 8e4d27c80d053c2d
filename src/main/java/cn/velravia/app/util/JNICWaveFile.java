/*
 * Wraps native WAV file routines that work on two opaque handles, a header and a file stream, kept
 * in m_WaveHeader and m_FileHandler. A read, write or append session creates the header, opens the
 * file and runs the native begin step. The matching End method ends the write where needed, closes
 * the file and releases the header. PCM reads and writes, seeks and header queries in between use
 * the stored handles, so only one session per instance can be open at a time. A zero file handle
 * means the open failed.
 */
package cn.velravia.app.util;

public class JNICWaveFile {

    public static final int READ_PCM_ONE = 0;
    public static final int READ_PCM_LOOP = 1;

    private long m_WaveHeader = 0;
    private long m_FileHandler = 0;

    /**
     * Seek origins for CSeekFile, numbered like the C library's SEEK_SET, SEEK_CUR and SEEK_END.
     */
    public static final long CFILE_SEEK_SET = 0L;
    public static final long CFILE_SEEK_CUR = 1L;
    public static final long CFILE_SEEK_END = 2L;

    public float m_Volume = 0f;
    public float m_Duration = 0f;

    /**
     * Seconds of PCM in vSize bytes: 176400 bytes at 44100 Hz, 2 channels and 16 bits give 1.0.
     * The bit width is divided by 8 in integer arithmetic, so a width of 12 counts as 1 byte.
     */
    public static final float GetDuration(int vSize, int vSampleRate, int vChannels, int vBitWidth) {
        return (float) vSize / vSampleRate / vChannels / (vBitWidth / 8);
    }

    /**
     * Mode wb+ creates or truncates the file. If the open fails, the handle stays 0 although the
     * header was already created.
     */
    public void BeginWriteWaveFile(String vFileName, int vSampleRate, int vChannels, int vBitWidth) {
        try {
            m_WaveHeader = CreateWaveHeader(vSampleRate, vChannels, vBitWidth);
            m_FileHandler = COpenFile(vFileName, "wb+");
            if (m_FileHandler == 0) {
                return;
            }

            BeginWriteWaveFile(m_FileHandler, m_WaveHeader);
        } catch (Throwable vE) {
            vE.printStackTrace();
        }
    }

    /**
     * The write is ended before the file is closed, and the header is released last.
     */
    public void EndWriteWaveFile() {
        try {
            EndWriteWaveFile(m_FileHandler, m_WaveHeader);
            CCloseFile(m_FileHandler);
            ReleaseWaveHeader(m_WaveHeader);
        } catch (Throwable vE) {
            vE.printStackTrace();
        }
    }

    public final int WritePcmData(byte[] vPcmData, int vPos, int vLen) {
        return WritePcmData(m_FileHandler, m_WaveHeader, vPcmData, vPos, vLen);
    }

    /**
     * Opens its own read session and overwrites the stored handles, so it must not run while
     * another session on this instance is open. Returns 0 if the file cannot be opened.
     */
    public float GetWaveFileDuration(String vFileName) {
        m_WaveHeader = CreateWaveHeader(0, 0, 0);
        m_FileHandler = COpenFile(vFileName, "rb");
        if (m_FileHandler == 0) {
            return 0f;
        }

        BeginReadWaveFile(m_FileHandler, m_WaveHeader);
        float vDuration = (float) GetDuration(m_WaveHeader, -1);
        CCloseFile(m_FileHandler);
        ReleaseWaveHeader(m_WaveHeader);
        return vDuration;
    }

    public void BeginReadWaveFile(String vFileName) {
        try {
            m_WaveHeader = CreateWaveHeader(0, 0, 0);
            m_FileHandler = COpenFile(vFileName, "rb");
            if (m_FileHandler == 0) {
                return;
            }

            BeginReadWaveFile(m_FileHandler, m_WaveHeader);
        } catch (Throwable vE) {
            vE.printStackTrace();
        }
    }

    /**
     * Unlike the other End methods, errors here are not caught.
     */
    public void EndReadWaveFile() {
        CCloseFile(m_FileHandler);
        ReleaseWaveHeader(m_WaveHeader);
    }

    /**
     * Opens an existing file for update and keeps it when its header passes CheckWaveHeader.
     * Otherwise, or if the file cannot be opened, the file is created anew with a header from the
     * given format.
     */
    public void BeginAppendWaveFile(String vFileName, int vSampleRate, int vChannels, int vBitWidth) {
        try {
            m_WaveHeader = CreateWaveHeader(vSampleRate, vChannels, vBitWidth);
            m_FileHandler = COpenFile(vFileName, "rb+");
            if (m_FileHandler != 0) {
                BeginReadWaveFile(m_FileHandler, m_WaveHeader);
                long vRet = CheckWaveHeader(m_WaveHeader);
                // A nonzero check result rejects the file, which is closed and its handle zeroed
                // so that the branch below recreates it.
                if (vRet != 0) {
                    CCloseFile(m_FileHandler);
                    m_FileHandler = 0;
                }
            }

            if (m_FileHandler == 0) {
                m_FileHandler = COpenFile(vFileName, "wb+");
                if (m_FileHandler == 0) {
                    return;
                }
                BeginWriteWaveFile(m_FileHandler, m_WaveHeader);
            }
        } catch (Throwable vE) {
            vE.printStackTrace();
        }
    }

    /**
     * Runs the same end steps as EndWriteWaveFile on the appended file.
     */
    public void EndAppendWaveFile() {
        try {
            EndWriteWaveFile(m_FileHandler, m_WaveHeader);
            CCloseFile(m_FileHandler);
            ReleaseWaveHeader(m_WaveHeader);
        } catch (Throwable vE) {
            vE.printStackTrace();
        }
    }

    /**
     * The native entry points take handles as long values; the instance methods below pass the
     * stored ones.
     */
    public static native long COpenFile(String vFileName, String vMode);

    public static native long CCloseFile(long vStream);

    public static native long CSeekFile(long vStream, long vOffset, long vOrigin);

    public static native long CreateWaveHeader(int vSampleRate, int vChannels, int vBitWidth);

    public static native long ReleaseWaveHeader(long vWaveHeader);

    public static native long BeginReadWaveFile(long vStream, long vWaveHeader);

    public static native long BeginWriteWaveFile(long vStream, long vWaveHeader);

    public static native long EndWriteWaveFile(long vStream, long vWaveHeader);

    public static native long CheckWaveHeader(long vWaveHeader);

    public static native int GetHeaderSize();

    public static native int WritePcmData(long vStream, long vWaveHeader, byte[] vPcmData, int vPos, int vLen);

    public static native int ReadPcmData(long vStream, byte[] vPcmData, int vPos, int vLen, int vLoop);

    public static native int GetDataSize(long vWaveHeader, double vDuration);

    public static native double GetDuration(long vWaveHeader, int vLen);

    public static native int GetDurationPos(long vWaveHeader, double vDuration);

    public static native int SetDataSize(long vWaveHeader, int vLen);

    public static native int GetFileLength(long vWaveHeader);

    public static native int GetPcmFormat(long vWaveHeader);

    public static native int GetSampleRate(long vWaveHeader);

    public static native int GetChannelCount(long vWaveHeader);

    public static native int GetBitWidth(long vWaveHeader);

    public static native int GetBitRate(long vWaveHeader);

    /**
     * Seeks to file offset 0, the very start of the file, ahead of any header.
     */
    public final void ResetReadWaveFile() {
        CSeekFile(m_FileHandler, 0, CFILE_SEEK_SET);
    }

    public final int ReadPcmData(byte[] vPcmData, int vPos, int vLen, int vLoop) {
        return ReadPcmData(m_FileHandler, vPcmData, vPos, vLen, vLoop);
    }

    public final int GetDataSize() {
        return GetDataSize(m_WaveHeader, -1.0);
    }

    public final int GetFileLength() {
        return GetFileLength(m_WaveHeader);
    }

    public final int GetPcmFormat() {
        return GetPcmFormat(m_WaveHeader);
    }

    public final int GetSampleRate() {
        return GetSampleRate(m_WaveHeader);
    }

    public final int GetChannelCount() {
        return GetChannelCount(m_WaveHeader);
    }

    public final int GetBitWidth() {
        return GetBitWidth(m_WaveHeader);
    }

    public final int GetBitRate() {
        return GetBitRate(m_WaveHeader);
    }

    public final float GetDuration(int vLen) {
        return (float) GetDuration(m_WaveHeader, vLen);
    }

    public final int GetDurationPos(float vDuration) {
        return GetDurationPos(m_WaveHeader, vDuration);
    }

    /**
     * A duration of 0 or less gives a length of 0. The length returned by SetDataSize is then used
     * as an absolute offset from the file's start, and the seek is skipped when that length is 0
     * or less.
     */
    public final int SeekToDurationPos(float vDuration) {
        int vLen = 0;
        if (vDuration > 0) {
            vLen = GetDataSize(m_WaveHeader, vDuration);
        }
        vLen = SetDataSize(m_WaveHeader, vLen);
        if (vLen > 0) {
            CSeekFile(m_FileHandler, vLen, CFILE_SEEK_SET);
        }
        return vLen;
    }

    /**
     * A negative length is replaced by the result of GetDataSize with -1.0. As above, the seek is
     * skipped when SetDataSize returns 0 or less.
     */
    public final int SeekToDataSizePos(int vLen) {
        if (vLen < 0) {
            vLen = GetDataSize(m_WaveHeader, -1.0);
        }
        vLen = SetDataSize(m_WaveHeader, vLen);
        if (vLen > 0) {
            CSeekFile(m_FileHandler, vLen, CFILE_SEEK_SET);
        }

        return vLen;
    }

    /**
     * Loads the native library when the class initializes; every native method needs it.
     */
    static
    {
	System.loadLibrary("EOChildMV");
    }

}
