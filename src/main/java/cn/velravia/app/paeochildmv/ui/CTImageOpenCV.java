/*
 * Edits a photo through native OpenCV matrices and draws the result into a view bitmap. LoadPhoto
 * copies the bitmap's 4-byte pixels into the main matrix, recycles the input, sizes the view and
 * draws it. Rotation, the split transform and color alpha work on the main matrix. Color strength
 * writes into a temp matrix, which GetTempImageView previews and SetEditBuffer commits. Edits that
 * resize the image call CreateBitmapView but do not draw, so GetImageView must follow them.
 */
package cn.velravia.app.paeochildmv.ui;

import android.graphics.Bitmap;

import cn.velravia.app.opencv.JNICOpenCVImages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CTImageOpenCV
{
	private long		m_MatHandler = 0;
	private int			m_MatWidth = 0;
	private int			m_MatHeight = 0;
	/**
	 * Zero means there is no pending edit; otherwise this holds a color-strength result that has
	 * not been committed yet.
	 */
	private	long		m_MatHandlerTemp = 0;
	private	ByteBuffer	m_BitmapBuffer = null;
	public	double		m_ViewScale = 1.0f;
	public	Bitmap		m_BitmapView = null;
	
	CTImageOpenCV()
	{
	}
	
	public void CreateUI()
	{
		
		
	}
	
	public void PostCreateUI()
	{
		
		
	}
	
	public void DestoryUI()
	{
		// When both fields hold the same handle, the temp is cleared first so that handle is
		// released only once.
		if ( m_MatHandlerTemp==m_MatHandler ) m_MatHandlerTemp = 0;
		if ( m_MatHandler!=0 )
			JNICOpenCVImages.CMatRelease( m_MatHandler );
		if ( m_MatHandlerTemp!=0 )
			JNICOpenCVImages.CMatRelease( m_MatHandlerTemp );
	}
	
	public void	LoadPhoto(Bitmap bitmap)
	{
		m_MatWidth = bitmap.getWidth();
		m_MatHeight = bitmap.getHeight();
		// bitmap --> pixels
		int			Bufsz4 = 0;
		ByteBuffer	byteBuffer;

		Bufsz4 = m_MatWidth*m_MatHeight*4;
		// A bitmap that does not use exactly 4 bytes per pixel is rejected before the matrix is
		// touched.
		if ( Bufsz4!=bitmap.getByteCount() )	
			return;
		byteBuffer = ByteBuffer.allocate( Bufsz4 );
		((Buffer)byteBuffer).position(0);
		bitmap.copyPixelsToBuffer( byteBuffer );
		// byteBuffer--> copy->Mat
		if ( m_MatHandler!=0 )	
			JNICOpenCVImages.CMatRelease( m_MatHandler );
		m_MatHandler = JNICOpenCVImages.CBuffer2Mat( byteBuffer.array(), m_MatWidth, m_MatHeight );
		// bitmap release
		bitmap.recycle();
		// create bitmap view
		this.CreateBitmapView( m_MatWidth, m_MatHeight );
		// m_MatHandler -> bitmap view
		this.GetImageView( m_MatHandler );
	}
	
	private	void	CreateBitmapView(int matwidth,int matheight)
	{
		Bitmap		pcrbitmap;
		int			w4h;
		boolean		besizechg = true;
		final int	VIEW_WIDTH = 864;
		final int	VIEW_HEIGHT = 480;
		double		ratew = (double)VIEW_WIDTH/(double)matwidth;
		double		rateh = (double)VIEW_HEIGHT/(double)matheight;
		
		// The larger of the two ratios is kept, so the view is at least 864x480. For example, a
		// 1000x1000 matrix gives max(0.864, 0.48) = 0.864 and an 864x864 view.
		m_ViewScale = ratew;
		if ( rateh>ratew )
			m_ViewScale = rateh;
		int viewwidth = (int)((double)matwidth*m_ViewScale + 0.5);
		int viewheight = (int)((double)matheight*m_ViewScale + 0.5);
		
		if ( m_BitmapView!=null )
		{
			pcrbitmap = m_BitmapView;
			besizechg = ( viewwidth!=pcrbitmap.getWidth() || viewheight!=pcrbitmap.getHeight() );
			if ( besizechg )
				pcrbitmap.recycle();
		}
		if ( besizechg )
		{
			m_BitmapView = Bitmap.createBitmap( viewwidth, viewheight, Bitmap.Config.ARGB_8888 );
			m_BitmapView.setHasAlpha( true );
			m_BitmapView.setPremultiplied( true );
		}
		// byteBuffer >= view * 4
		w4h = viewwidth * viewheight * 4;
		// The staging buffer only grows, so its capacity can be larger than the current view
		// needs.
		if ( m_BitmapBuffer==null || m_BitmapBuffer.capacity()<w4h )
			m_BitmapBuffer = ByteBuffer.allocate( w4h );
	}
	
	// 编辑？返回
	public void SetEditBuffer()
	{
		// Commits the strength result: the main matrix is freed and replaced, and the temp is
		// cleared so the next strength call allocates a new one.
		if ( m_MatHandlerTemp==0 )	return;
		// m_MatHandler = m_MatHandlerTemp
		JNICOpenCVImages.CMatRelease( m_MatHandler );
		m_MatHandler = m_MatHandlerTemp;
		m_MatHandlerTemp = 0;
	}
	
	// bitmap view
	public void	GetImageView()
	{
		this.GetImageView( m_MatHandler );
	}
	public void	GetTempImageView()
	{
		this.GetImageView( m_MatHandlerTemp );
	}
	private void GetImageView(long matimage)
	{
		int width, height, bufsz;
		
		// byteBuffer -> bitmap
		bufsz = m_BitmapBuffer.limit();
		width = m_BitmapView.getWidth();
		height = m_BitmapView.getHeight();
		((Buffer)m_BitmapBuffer).position(0);
		// Mat --> bytesArray
		JNICOpenCVImages.CMat2Buffer( matimage, m_BitmapBuffer.array(), width, height );
		// bytesArray -> bitmap CopyBuffer to Bitmap
		if ( bufsz<m_BitmapView.getByteCount() )	return;
		((Buffer)m_BitmapBuffer).position(0);
		m_BitmapView.copyPixelsFromBuffer( m_BitmapBuffer );
	}
	
	// split image transform
	public int	EditSplitTransform()
	{
		if ( m_MatHandler==0 )	return -1;
		final int	VIEW_WIDTH = 864;
		final int	VIEW_HEIGHT = 480;
		int			nret;
		
		// The matrix size is set to 864x480, so the rebuilt view has scale 1.0; a negative native
		// result is returned unchanged.
		m_MatWidth = VIEW_WIDTH;
		m_MatHeight = VIEW_HEIGHT;
		nret = JNICOpenCVImages.CSplitTransform( m_MatHandler, m_MatWidth, m_MatHeight );
		if ( nret<0 )	return nret;
		// re-create bitmap
		this.CreateBitmapView( m_MatWidth, m_MatHeight );
		return nret;
	}
	
	public void EditRotate90()
	{
		if ( m_MatHandler==0 )	return;
		// mat size
		int				vwidth, vheight;
		
		vwidth = m_MatWidth;
		vheight = m_MatHeight;
		// mat
		JNICOpenCVImages.CRotate90( m_MatHandler );
		// Width and height swap. For example, a 1728x960 matrix becomes 960x1728, and a view scale
		// of max(0.9, 0.278) = 0.9 gives an 864x1555 view.
		m_MatWidth = vheight;
		m_MatHeight = vwidth;
		this.CreateBitmapView( vheight, vwidth );
	}
	

	// value -1--0--++ channel 0:gamma color saturate 1r 2g 3b
	public void EditColorAlpha(int channel, int value, int showlv)
	{
		if ( m_MatHandler==0 )	return;
		int		hmin, hmax, smin, smax, vmin, vmax;
		
		if ( channel==0 )
		{
			hmin = hmax = smin = smax = vmin = vmax = 10;
			JNICOpenCVImages.CColorAlpha( m_MatHandler, channel, value, showlv, hmin, hmax, smin, smax, vmin, vmax );
		}
		else
		{
			// These computed bounds are kept only for channels that the switch does not match;
			// channel 4, for example, passes 170 and 190.
			hmin = (channel-1)*60;
			hmax = hmin - 10;
			hmin = hmin + 10;
			switch ( channel )
			{
			case 1:	// r
				hmax = -8; hmin = 8;
				break;
			case 2: // g
				hmax = 40; hmin = 80;
				break;
			case 3: // b
				hmax = 100; hmin = 130;
				break;
			}
			JNICOpenCVImages.CColorAlpha( m_MatHandler, channel, value, showlv, hmax, 120, 120, hmin, 255, 255 );
		}
	}

	// STRENGTH, 二次滤镜
	public void EditColorStrength(int strength, int strength2)
	{
		if ( m_MatHandler==0 )	return;
		// The temp matrix is created on the first call; strengths of zero make it the photo unchanged.
		if ( m_MatHandlerTemp==0 )
			m_MatHandlerTemp = JNICOpenCVImages.CMatNew( 0, 0 );
		
		((Buffer)m_BitmapBuffer).position(0);
		JNICOpenCVImages.CColorStrength( m_MatHandler, m_MatHandlerTemp, strength, strength2 );
	}
	
	// save
	public boolean	EditSavePhoto(File fileout)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream( fileout );
			// The saved PNG is the scaled view bitmap, not the full-size matrix; PNG ignores the
			// quality value.
			m_BitmapView.compress( Bitmap.CompressFormat.PNG, 100, fos );
			fos.flush();
			fos.close();
			return true;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return false;
	}
}
