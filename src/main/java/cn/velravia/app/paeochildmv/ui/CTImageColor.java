/*
 * Holds a native matrix handle and its width and height, all starting at zero.
 */
package cn.velravia.app.paeochildmv.ui;

public class CTImageColor
{
	private long	m_MatSizeHandler = 0;
	private int		m_MatWidth = 0;
	private int		m_MatHeight = 0;
}
