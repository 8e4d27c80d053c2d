/*
 * Fires a callback a set number of times at a fixed interval. Ticks are counted on a
 * java.util.Timer thread, and each callback is delivered through a Handler. vStart replaces any
 * running Timer and resets the count, while vPause and vResume let ticks through or block them
 * without changing the schedule. The synchronized methods share m_Running, m_LoopIndex and m_Timer
 * with the timer thread.
 */
package cn.velravia.app.frame;

import android.os.Handler;
import android.os.Message;

import cn.velravia.app.inc.IDFrameEventHandler;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class CRMainTimer
{
	public final static int			MAX_LOOP				= Integer.MAX_VALUE;
	//--- 成员 ---
	private Timer					m_Timer				= null;
	private Handler					m_Handler			= null;
	private int						m_Loop				= 0;
	private long					m_Delay				= 0;
	private int						m_LoopIndex			= 0;
	private boolean					m_Running			= false;
	private IDFrameEventHandler		m_Callback;		//句柄
	/**
	 * Holds the timer only weakly, so a pending message does not keep a discarded timer alive.
	 * Messages that arrive after it is collected are dropped.
	 */
	public static class CRMainTimerHandler extends Handler
	{
		WeakReference<CRMainTimer> m_MainTimerRef;
		private CRMainTimerHandler(CRMainTimer pMainTimer)
		{
			m_MainTimerRef = new WeakReference<CRMainTimer>(pMainTimer);
		}
		@Override
		public void handleMessage(Message vMsg)
		{
			CRMainTimer vMainTimer = m_MainTimerRef.get();
			if(vMainTimer == null)
			{
				return;
			}
			vMainTimer.rDoHandler(vMsg);
		}
	}
	public Object					v_Tag				= null;		//自定义参数

	//创建计时器
	public CRMainTimer(long pDelay, int pLoop, IDFrameEventHandler pCallback, Object pTag)
	{
		m_Callback = pCallback;
		v_Tag = pTag;
		
		// Handler's no-argument constructor binds to the creating thread's Looper. The timer must
		// therefore be built on a thread that has a Looper, and callbacks run on that thread.
		m_Handler = new CRMainTimerHandler(this);
		vSetTime(pDelay, pLoop);
	}
	
	public static CRMainTimer vCreateTimer(long pDelay, int pLoop, IDFrameEventHandler pCallback, Object pTag)
	{
		CRMainTimer vTimer = new CRMainTimer(pDelay, pLoop, pCallback, pTag);
		vTimer.vStart();
		return vTimer;
	}
	
	/**
	 * Passes a count of 0, which vSetTime turns into 1, so this creates a one-shot timer.
	 */
	public static CRMainTimer vCreateTimer(long pDelay, IDFrameEventHandler pCallback, Object pTag)
	{
		CRMainTimer vTimer = new CRMainTimer(pDelay, 0, pCallback, pTag);
		vTimer.vStart();
		return vTimer;
	}
	public void vSetTime(long pDelay, int pLoop)
	{
		m_Delay = pDelay;
		m_Loop = pLoop;
		if(m_Loop == 0)
		{
			// Zero becomes one so a timer with no count still fires once. Any negative count skips
			// the end check in rDoTimer, so that timer runs until vStop.
			m_Loop = 1; //至少循环一次
		}
	}
	//启动计时器
	public void vStart()
	{
		vStart(true);
	}

	//启动计时器
	public synchronized void vStart(boolean pRun)
	{
		m_LoopIndex = 0;
		m_Running = pRun;
		
		if(m_Timer != null)
		{
			m_Timer.cancel();
		}
		// m_Delay is both the first delay and the period, so it must be positive, since
		// Timer.schedule rejects a period of zero or less. vStart(false) schedules ticks but
		// ignores them until vResume.
		final Timer vTimer = new Timer();
		m_Timer = vTimer;
		m_Timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Passes its own Timer so rDoTimer can drop ticks from a Timer that has since been
				// replaced.
				rDoTimer(vTimer);
			}
		}, m_Delay, m_Delay);
	}

	//停止计时器
	public synchronized void vStop()
	{
		m_Running = false;
		if(m_Timer != null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}
	}
	
	public final synchronized void vReset()
	{
		m_LoopIndex = 0;
	}
	
	public final synchronized void vPause()
	{
		m_Running = false;
	}

	public final synchronized void vResume()
	{
		m_Running = true;
	}
	
	public final synchronized int vGetLoopIndex()
	{
		return m_LoopIndex;
	}
	
	
	private void rDoHandler(Message vMsg)
	{
		if(m_Callback != null)
		{
			m_Callback.onCallback("timer", this, v_Tag);
		}
	}
	/**
	 * Runs on the Timer thread. Counting and stopping happen here; only the callback is posted to
	 * the handler's thread. Ticks already posted are still delivered after vStop. A tick of a
	 * timer that vStart or vStop has since replaced is ignored.
	 */
	private synchronized void rDoTimer(Timer pTimer)
	{
		if(!m_Running || pTimer != m_Timer)
		{
			return;
		}
		
		//--- 进入计数 ---
		m_LoopIndex++;
		
		//切换到主线程回调
		m_Handler.sendEmptyMessage(0);
		//--- 结束计数 ---
		if(m_Loop > 0)
		{
			if(m_LoopIndex >= m_Loop)
			{
				// Example: with m_Loop 3, the third tick posts its callback and then cancels the
				// Timer, so the callback runs exactly three times.
				vStop();
			}
		}
	}
}
