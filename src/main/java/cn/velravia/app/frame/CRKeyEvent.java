/*
 * Keeps one process-wide list of key handlers and passes each key event, with its type string, to
 * all of them, newest registration first. Each handler is stored with a caller tag, which is
 * handed back on every dispatch.
 */
package cn.velravia.app.frame;

import java.util.ArrayList;

//============================================================================================================================
//按钮事件
//============================================================================================================================
//-------------------------------------------------------------------------
//按键的过程都用以下3个事件进行判断，比如按下返回键，最后由Cancel来取消操作
//-------------------------------------------------------------------------
public class CRKeyEvent
{
	//--- 常量 ---
	protected static CRKeyEvent gHandle = null;	//对象句柄
	public final static String KEY_EVENT_DOWN = "key_down";
	public final static String KEY_EVENT_UP = "key_up";
	public final static String KEY_EVENT_CANCEL = "key_cancel";
	
	//--- 成员 ---
	public ArrayList<CRKeyEventObject>		m_ListKeyEvent			= new ArrayList<CRKeyEventObject>();		//按键事件
	
	//--- 句柄 ---
	public static final CRKeyEvent GHandle()
	{
		if(gHandle == null)
		{
			gHandle = new CRKeyEvent();
		}
		return gHandle;
	}
	
	//--- 增加一个按键事件 ---
	public void vAddKeyEvent(IRKeyDelegate pEvent, Object pTag)
	{
		CRKeyEventObject vObject = new CRKeyEventObject();
		vObject.m_Event = pEvent;
		vObject.m_Tag = pTag;
		// Inserted at the front so the most recently added handler is called first.
		m_ListKeyEvent.add(0, vObject);
	}
	
	//--- 移除一个事件 ---
	public void vRemoveKeyEvent(IRKeyDelegate pEvent)
	{
		//移除回调
		for(int i = 0; i < m_ListKeyEvent.size(); i++)
		{
			// Matches by identity and removes only the first entry for that handler.
			CRKeyEventObject vEvent = m_ListKeyEvent.get(i);
			if(vEvent.m_Event == pEvent)
			{
				m_ListKeyEvent.remove(vEvent);
				break;
			}
		}
		m_ListKeyEvent.remove(pEvent);
	}
	
	//--- 发送按钮事件 ---
	public boolean vDispatchKeyEvent(String pKeyType, int pKeyCode)
	{
		boolean vResult = false;
		//处理按键事件
		for(CRKeyEventObject vObject : m_ListKeyEvent)
		{
			if(vObject.m_Event == null)
			{
				continue;
			}
			
			if(vObject.m_Event.vOnKeyEvent(pKeyType, pKeyCode, vObject.m_Tag) == true)
			{
				vResult = true;
			}
		}
		return vResult;
	}
	
	//按钮事件
    //----------------------------------------------------------------------------------------------------
	//--- 按钮对象 ---
	public class CRKeyEventObject
	{
		public String				m_Type;													//类型
		public int 					m_KeyCode				= 0;							//按键码
		public	IRKeyDelegate	m_Event					= null;							//事件处理
		public 	Object 		m_Tag					= null;							//自定义
	}
	
	//--- 服务 ---
	public interface IRKeyDelegate
	{	
		//return	- 若返回false则继续执行其他事件依赖
		//			- 若返回true则不会继续执行其他事件依赖		
		public boolean vOnKeyEvent(String pType, int pKeyCode, Object pTag);
	}
}
