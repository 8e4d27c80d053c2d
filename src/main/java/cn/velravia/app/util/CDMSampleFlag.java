/*
 * Holds bookkeeping for sampled packets: a sample count, a pack index, first and last sample
 * times, and four flag values. The static GetFlagData builds a 64-bit flag from a byte range
 * without changing the buffer.
 */
package cn.velravia.app.util;

public class CDMSampleFlag {

    public int m_SampleCount;
    public int m_PackIndex;
    public long m_TimeFirst; //第一包采样的时间
    public long m_TimeLast;  //最后一包采样的时间
    public long m_FlagSize;
    public long m_FlagStart;
    public long m_FlagEnd;
    public long m_FlagData;

    /**
     * Zeroes every field except m_PackIndex, which keeps its value.
     */
    public final void ResetFlag() {
        m_TimeFirst = 0;
        m_TimeLast = 0;
        m_SampleCount = 0;
        m_FlagSize = 0;
        m_FlagStart = 0;
        m_FlagEnd = 0;
        m_FlagData = 0;
    }

    //比较两个 flag 是否相同
    public boolean IsEquals(CDMSampleFlag flag) {
        // m_PackIndex and m_FlagData are not compared, and a null argument throws
        // NullPointerException.
        return (flag.m_TimeFirst == m_TimeFirst
                && flag.m_TimeLast == m_TimeLast
                && flag.m_SampleCount == m_SampleCount
                && flag.m_FlagSize == m_FlagSize
                && flag.m_FlagStart == m_FlagStart
                && flag.m_FlagEnd == m_FlagEnd);
    }

    //从字节数组中获得采样的 Flag，不改动数组内容
    public static long GetFlagData(byte[] byData, int iPos, int iLength) {
        //length 至少为 16 bytes 才有可能含有足够的标记信息，否则就不包含 flag；
        if (iLength < 16) {
            return 0;
        }

        long flag;
        int pos;

        flag = 0x001F000000000000L;

        // Samples a quarter of the way into the range. For example, iPos 0 and iLength 16 give pos
        // 4, so bytes 3 and 5 are read; the 16-byte minimum keeps pos-1 and pos+1 inside the
        // range.
        pos = iPos + iLength / 4;
        // Bytes pos-1 and pos+1 alternate down the six low bytes, with pos-1 in bits 47-40, 31-24
        // and 15-8, below the constant in the top two bytes.
        flag |= ((long) (byData[pos - 1] & 0xFF) << 40) & 0x0000FF0000000000L;
        flag |= ((long) (byData[pos + 1] & 0xFF) << 32) & 0x000000FF00000000L;
        flag |= ((long) (byData[pos - 1] & 0xFF) << 24) & 0x00000000FF000000L;
        flag |= ((long) (byData[pos + 1] & 0xFF) << 16) & 0x0000000000FF0000L;
        flag |= ((long) (byData[pos - 1] & 0xFF) << 8) & 0x000000000000FF00L;
        flag |= (long) (byData[pos + 1] & 0xFF) & 0x00000000000000FFL;

        return flag;
    }
}
