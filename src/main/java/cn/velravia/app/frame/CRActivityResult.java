/*
 * Gives each startActivityForResult call its own request code and remembers a callback for it, so
 * results can be routed back. createActivityResult bumps a shared counter, records the type, tag
 * and delegate under the new code, and launches the activity. The hosting activity must pass its
 * onActivityResult arguments to dispatchActivityResult, which calls the matching delegate once and
 * forgets the entry. All of this state lives in one lazily created instance returned by GHandle.
 */
package cn.velravia.app.frame;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/** 
* { 功能说明：Activity结果处理索引分发 }
*/
public class CRActivityResult
{
	protected static CRActivityResult gHandle = null;
	public HashMap<Integer, CRActivityResultObject> m_ListResult = new HashMap<Integer, CRActivityResultObject>();
	protected int m_RequestCode = 0;
	
	//GHandle:获取单例 
	public final static CRActivityResult GHandle()
	{
		if(gHandle == null)
		{
			gHandle = new CRActivityResult();
		}
		return gHandle;
	}
	

	//createActivityResult:创建接口处理事件 
	public boolean createActivityResult(Activity sActivity, Intent sIntent, String vType, Object vTag, IRActivityResultDelegate vEvent)
	{
		// Codes start at 1 and only increase, so each pending call gets a distinct key until the
		// int counter wraps.
		m_RequestCode++;
		CRActivityResultObject vThisObject = new CRActivityResultObject();
		vThisObject.createActivityResultObject(vType, m_RequestCode, vTag, vEvent);
		CRActivityResultObject vObject = m_ListResult.get(vThisObject.m_RequestCode);
		// An existing entry under the same code is kept rather than replaced.
		if(vObject == null)
		{
			m_ListResult.put(vThisObject.m_RequestCode, vThisObject);
		}
		sActivity.startActivityForResult(sIntent, vThisObject.m_RequestCode);
		return true;
	}
	
	//dispatchActivityResult:分发接口响应
	public boolean dispatchActivityResult(Activity sActivity, int nRequestCode, int nResultCode, Intent sData)
	{

		// Codes that were not issued here return false, so the caller can handle them itself.
		CRActivityResultObject vObject = m_ListResult.get(nRequestCode);
		if(vObject == null)
		{
			return false;
		}
		
		if(vObject.m_Event != null)
		{
			// The record itself is passed as vObject; this path does not fill in its m_ResultCode
			// or m_Data.
			vObject.m_Event.vOnActivityResult(vObject.m_Type, vObject, vObject.m_Tag, nRequestCode, nResultCode, sData);
		}
		
		// The entry is removed after the callback, so each code fires at most once and a second
		// dispatch with the same code returns false.
		m_ListResult.remove(nRequestCode);
		return true;
	}
	
	public interface IRActivityResultDelegate
	{
		void vOnActivityResult(String vType, Object vObject, Object vTag, int nRequestCode, int nResultCode, Intent sData);
	}

	public class CRActivityResultObject
	{
		//申请CODE 
		public int m_RequestCode = 0;
		//结果CODE 
		public int m_ResultCode = 0;
		//描述类型 
		public String m_Type;
		//外部参数 
		public Object m_Tag = null;
		//INTENT参数 
		public Intent m_Data = null;
		//回调事件 
		public IRActivityResultDelegate m_Event = null;
	
		//createActivityResultObject:创建接口回调
		public final void createActivityResultObject(String vType, int nRequestCode, Object vTag, IRActivityResultDelegate vEvent)
		{
			this.m_Type = vType;
			this.m_RequestCode = nRequestCode;
			this.m_Tag = vTag;
			this.m_Event = vEvent;
		}
		
		//setActivityResult:设置Activity结果
		public final void setActivityResult(int nRequestCode, int nResultCode, Intent sData)
		{
			// Ignores a result meant for a different request code.
			if(nRequestCode != this.m_RequestCode)
			{
				return;
			}
		
			this.m_ResultCode = nResultCode;
			this.m_Data = sData;
		}
	}

}
