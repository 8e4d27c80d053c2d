/*
 * Runs the root frame and navigation hub, reached through the static GHandle(). ShowFrame builds a
 * fresh frame for an index and records the index in a newest-first history. It then either swaps
 * frames at once or slides the new one in and closes the old one when the slide ends.
 * ShowLastFrame walks that history back. At startup the file permission check decides between the
 * start frame and the project list.
 */
package cn.velravia.app.paeochildmv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRImageAssets;
import cn.velravia.app.frame.CVFrame;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.IDFrameEventHandler;
import cn.velravia.app.paeochildmv.data.CMMainData;
import cn.velravia.app.util.images.CDImageAlphaRs;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FRMMain extends CVFrame 
{
	public static final int FRAME_ANI_NONE  = 0;
	public static final int FRAME_ANI_LEFT  = 1;
	public static final int FRAME_ANI_RIGHT = 2;

	public static final int FRAME_START     = 1;
	public static final int FRAME_GUIDE     = 2;
	
	/**
	 * Trimming bounds for the history: when it grows past the max, the min count of oldest entries
	 * is dropped.
	 */
	public static final int MIN_FRAME_INDEX = 8;
	public static final int FRAME_INDEX     = 11;
	public static final int FRAME_CAMERA    = 12;
	public static final int FRAME_EDIT      = 13;
	public static final int FRAME_PLAY      = 14;
	public static final int FRAME_MOVIE     = 15;
	public static final int MAX_FRAME_INDEX = 16;

	public static final int FRAME_IMAGES    = 31;
	public static final int FRAME_PREVIEW   = 21;

	private static final int FRAME_ANI_DELAY  = 500;
	
	/**
	 * Frame currently owning the screen; it is closed when the next switch completes.
	 */
	private CVFrame m_LastFrame = null;
	private CVFrame m_CurrentFrame = null;
	/**
	 * Index history with the newest entry at position 0.
	 */
	private ArrayList<Integer> m_ListFrameIndex = new ArrayList<Integer>();
	/**
	 * Set while the help frame is open, so that only one is created at a time.
	 */
	private boolean m_ShowHelp = false;

	private static FRMMain gFRMMain = null;
	public static FRMMain GHandle()
	{
		return gFRMMain;
	}
	public FRMMain() 
	{
		super((ViewGroup)null);

		// Set before any frame is created, so frames built below, and their handlers, find this
		// instance through GHandle().
		gFRMMain = this;
		vCreate("FRMMain","{}",null);

		boolean m_HasFilePermit = CMMainData.CheckFilePermit();
		
		if (m_HasFilePermit)
		{
			// Project data is set up only when file access is already granted.
			CMMainData.GHandle().InitData(CRAppInfo.gActivity);
			ShowFrame(FRMMain.FRAME_INDEX,FRMMain.FRAME_ANI_NONE);
		}
		else
			ShowFrame(FRMMain.FRAME_START,FRMMain.FRAME_ANI_NONE);
	}
	
	@Override
	public void vOnLoad() 
	{
	}
	
	private void DebugTest()
	{
		Bitmap m_Bitmap0 = CRImageAssets.GHandle().vCreateBitmap("t1", CDInc.IMAGE_ID,null);
		Bitmap m_Bitmap1 = CRImageAssets.GHandle().vCreateBitmap("t2", CDInc.IMAGE_ID,null);
		int    m_ImageWidth = m_Bitmap0.getWidth();
		int    m_ImageHeight = m_Bitmap0.getHeight();
		
		// At four bytes per pixel, a 100 by 50 bitmap gives 20000 bytes, or 5000 ints; the first
		// bitmap's size is used for both.
		int    m_ImageSize = m_ImageWidth * m_ImageHeight * 4;
		ByteBuffer m_ImageBuffer0 = ByteBuffer.allocate(m_ImageSize);
		ByteBuffer m_ImageBuffer1 = ByteBuffer.allocate(m_ImageSize);
		
		int   m_ImageDataSize0 = m_ImageWidth * m_ImageHeight;
		int[] m_ImageData0 = new int[m_ImageDataSize0];
		int[] m_ImageData1 = new int[m_ImageDataSize0];
		int[] m_ImageData2 = new int[m_ImageDataSize0];
		
		m_Bitmap0.copyPixelsToBuffer(m_ImageBuffer0);
		m_Bitmap1.copyPixelsToBuffer(m_ImageBuffer1);
		
		// copyPixelsToBuffer advances the position, and asIntBuffer starts from the current
		// position, so it is reset to 0 first.
		m_ImageBuffer0.position(0);
		m_ImageBuffer0.asIntBuffer().get(m_ImageData0);
		m_ImageBuffer1.position(0);
		m_ImageBuffer1.asIntBuffer().get(m_ImageData1);
		
		CDImageAlphaRs m_AlphaRs = new CDImageAlphaRs(this.getContext());
		
		m_AlphaRs.StartRs(m_ImageWidth,m_ImageHeight,m_ImageData0,m_ImageData1,0,0,m_ImageData2);
		m_AlphaRs.RefRelease();
	}
	
	private int PopFrameIndex()
	{
		// Returns -1 on an empty history; otherwise it removes and returns the newest entry.
		int m_FrameIndex = -1;
		if (m_ListFrameIndex.size() <= 0)
			return m_FrameIndex;
		
		m_FrameIndex = m_ListFrameIndex.get(0);
		m_ListFrameIndex.remove(0);
		return m_FrameIndex;
	}
	
	private void PushFrameIndex(int _FrameIndex)
	{
		// drop the oldest entries once the history grows too long
		if (m_ListFrameIndex.size() > FRMMain.MAX_FRAME_INDEX)
		{
			// With 17 entries, 8 are removed from the oldest end, leaving 9, and the new index
			// makes 10.
			for (int i = 0; i < FRMMain.MIN_FRAME_INDEX; i++)
			{
				m_ListFrameIndex.remove(m_ListFrameIndex.size() - 1);
			}
		}
		m_ListFrameIndex.add(0,_FrameIndex);
	}
	
	/**
	 * The first pop discards the current frame and the second yields the previous one, which
	 * ShowFrame pushes back; for example, [EDIT, INDEX] becomes [INDEX]. With no previous entry
	 * the project list is shown.
	 */
	public void ShowLastFrame(int _AnimationType)
	{
		PopFrameIndex();
		int m_FrameIndex = PopFrameIndex();
		ShowFrame(m_FrameIndex < 0 ? FRMMain.FRAME_INDEX : m_FrameIndex,_AnimationType);
	}
	
	public void ShowFrame(int _FrameIndex,int _AnimationType)
	{
		if (m_LastFrame != null)
		{
			// The outgoing frame is told it is hidden before the new frame is built.
			m_LastFrame.vOnBeHide(null);
		}
		
		if (_AnimationType == FRAME_ANI_NONE)
		{
			// Without animation the old frame closes at once; when sliding, it stays visible until
			// the slide ends.
			if (m_LastFrame != null)
			{
				m_LastFrame.vCloseFrame();
				m_LastFrame = null;
			}
		}
		
		PushFrameIndex(_FrameIndex);
		
		switch (_FrameIndex)
		{
		case FRMMain.FRAME_START:
			m_CurrentFrame = new FRMPermit(this);
			break;
		case FRMMain.FRAME_IMAGES:
			m_CurrentFrame = new FRMImages(this);
			break;
		case FRMMain.FRAME_GUIDE:
			m_CurrentFrame = new FRMGuide(this);
			break;
		case FRMMain.FRAME_INDEX:
			m_CurrentFrame = new FRMIndex(this);
			break;
		case FRMMain.FRAME_EDIT:
			m_CurrentFrame = new FRMEdit(this);
			break;
		case FRMMain.FRAME_PLAY:
			m_CurrentFrame = new FRMPlay(this);
			break;
		case FRMMain.FRAME_MOVIE:
			m_CurrentFrame = new FRMMovie(this);
			break;
		}
		
		if (_AnimationType == FRAME_ANI_NONE)
		{
			m_LastFrame = m_CurrentFrame;
			if (m_LastFrame != null)
			{
				m_LastFrame.vOnBeShow(null);
			}
		}
		else
		{
			float m_StartX = 0.0f;
			float m_EndX  = 0.0f;
			
			// The new frame starts one screen width off to the left or right and slides to x = 0
			// over FRAME_ANI_DELAY milliseconds.
			if (_AnimationType == FRAME_ANI_LEFT)
				m_StartX = -m_CurrentFrame.vGetInfo().vGetScreenWidth();
			else if (_AnimationType == FRAME_ANI_RIGHT)
				m_StartX = CRAppInfo.GRectScreen.width();
			
			// The frame this slide shows; a later switch may have replaced m_CurrentFrame by its end.
			final CVFrame m_ShowFrame = m_CurrentFrame;
			ObjectAnimator m_Animator = ObjectAnimator.ofFloat(m_CurrentFrame, "X", m_StartX,m_EndX);
			m_Animator.setTarget(m_CurrentFrame);
			m_Animator.setDuration(FRAME_ANI_DELAY);
			m_Animator.start();
			
			m_Animator.addListener(new AnimatorListenerAdapter() 
			{
				@Override
				public void onAnimationEnd(Animator _Animation)  
				{
			         super.onAnimationEnd(_Animation);
			         
					// The new frame's vOnBeShow runs only after the slide, and the previous frame
					// closes just before it.
					if (m_LastFrame != null)
					{
						m_LastFrame.vCloseFrame();
						m_LastFrame = null;
					}
					
					m_LastFrame = m_ShowFrame;
					if (m_LastFrame != null)
					{
						m_LastFrame.vOnBeShow(null);
					}
			    }  
			});
		}
	}
	
	public void ShowHelp()
	{
		// A second request while help is open is ignored; the help frame's callback clears the
		// flag.
		if (m_ShowHelp)
			return;
		
		m_ShowHelp = true;
		FRMHelp m_FrameHelp = new FRMHelp(this, new IDFrameEventHandler() {
			@Override
			public void onCallback(String _FuncName, Object _Sender,Object _Data) {
				m_ShowHelp = false;
			}
		});
	}
}
