/*
 * A growable byte array with a separate data length and a read/write position. Its capacity grows
 * in blocks of 2^m_BlockBit bytes. Every length change goes through SetSize, which reallocates
 * only when the array is too small. The m_AutoSize flag decides whether existing bytes are copied
 * into a new array: Append sets it so data survives growth, and CopyFrom clears it because the
 * data is replaced. Clear and Reset change only length and position; they never shrink or free the
 * array.
 */
package cn.velravia.app.inc;

/**
 * 功能描述：字节缓冲器，用于以字节体的缓冲管理
 */
public class CDByteBuffer
{
    /**
     * Default block exponent: capacity grows in 64-byte steps.
     */
    public static final int BLOCK_BIT = 6;

    private byte[] m_Buffer = null; // 字节缓冲

    private int m_Length = 0; // 数据长度
    private int m_Position = 0; // 当前位置

    private int m_BlockBit = BLOCK_BIT; // 分配块位数
    /**
     * When set, SetSize copies the first m_Length bytes into a new array; when clear, a new array
     * starts zeroed.
     */
    private boolean m_AutoSize; // 自动调整大小

    /****************************************************************/
    /**
     * 功能描述：构造函数 参数说明：vBlockBit:分配块位数
     */
    public CDByteBuffer(int vBlockBit)
    {
        // A value of zero or less keeps the default of 6.
        if (vBlockBit > 0)
        {
            m_BlockBit = vBlockBit;
        }
        m_AutoSize = false;

        m_Length = 0;
    }

    public final int SetSize(int vSize)
    {
        int tSize;
        byte[] tBuffer;

        // Returns the requested size, not the capacity, when the current array already fits it.
        if (m_Buffer != null && m_Buffer.length >= vSize)
        {
            return vSize;
        }

        // 修改分配容量
        tSize = ((vSize >> m_BlockBit) + 1) << m_BlockBit;
        tBuffer = new byte[tSize];

        if (m_AutoSize)
        {
            // 修改前已经有数据，需要拷贝数据到新容量中
            if (m_Buffer != null && m_Length > 0)
            {
                System.arraycopy(m_Buffer, 0, tBuffer, 0, m_Length);
            }
        }

        m_Buffer = tBuffer;

        // 调用垃圾回收
        System.gc();
        return tSize;
    }

    public final int AddSize(int vSize)
    {
        return this.SetSize(m_Length + vSize);
    }

    public final void Reset(int vPosition, int vLength)
    {
        m_Position = vPosition;
        m_Length = vLength;
    }

    public final void Clear()
    {
        m_Position = 0;
        m_Length = 0;
    }

    // 获得缓冲
    public final byte[] GetBuffer()
    {
        return m_Buffer;
    }

    // 设置长度
    public final void SetLength(int vLength)
    {
        SetSize(vLength);
        m_Length = vLength;
    }

    // 获得长度
    public final int GetLength()
    {
        return m_Length;
    }

    // 在原长度基础上追加
    public final void AddLength(int vLength, boolean vAuto)
    {
        m_AutoSize = vAuto;
        // 自动调整大小
        if (m_AutoSize)
        {
            // In auto mode the position moves to the old end of the data, so a caller can write
            // the appended part there.
            m_Position = m_Length;
        }

        // 调整容量
        SetSize(m_Length + vLength);
        m_Length += vLength;
    }

    // 设置位置
    public final void SetPosition(int vPosition)
    {
        m_Position = vPosition;
    }

    // 获得位置
    public final int GetPosition()
    {
        return m_Position;
    }

    // 拷贝
    public final void CopyTo(byte[] vBuffer, int vOffset)
    {
        // Copies m_Length bytes starting at m_Position; the destination must have room from
        // vOffset on.
        System.arraycopy(m_Buffer, m_Position, vBuffer, vOffset, m_Length);
    }

    public final void CopyTo(byte[] vBuffer)
    {
        System.arraycopy(m_Buffer, m_Position, vBuffer, 0, m_Length);
    }

    // 拷贝
    public final void CopyFrom(byte[] vBuffer, int vOffset, int vLength)
    {
        m_AutoSize = false;
        // Sets the length to vLength and makes sure the array holds at least that many bytes
        // before the copy.
        SetLength(vLength);
        System.arraycopy(vBuffer, vOffset, m_Buffer, m_Position, vLength);
    }

    public final void CopyFrom(byte[] vBuffer)
    {
        m_AutoSize = false;

        int vLength = vBuffer.length;
        SetLength(vLength);
        System.arraycopy(vBuffer, 0, m_Buffer, m_Position, vLength);
    }

    public final void Append(byte[] vBuffer, int vOffset, int vLength)
    {
        m_AutoSize = true;

        // The old end is saved before SetLength changes m_Length, because the new bytes go there.
        int tOffset = m_Length;
        SetLength(m_Length + vLength);
        System.arraycopy(vBuffer, vOffset, m_Buffer, tOffset, vLength);
    }

    public final void Append(byte[] vBuffer)
    {
        m_AutoSize = true;

        int vLength = vBuffer.length;
        int tOffset = m_Length;
        SetLength(m_Length + vLength);
        System.arraycopy(vBuffer, 0, m_Buffer, tOffset, vLength);
    }
}
