/*
 * Plain mutable holder with one public field for each Java primitive type.
 */
package cn.velravia.app.inc;

public class CDRef
{
    public byte m_Int8;
    public short m_Int16;
    public int m_Int32;
    public long m_Int64;
    public float m_Float;
    public double m_Double;
    public char m_Char;
    public boolean m_Bool;
}
