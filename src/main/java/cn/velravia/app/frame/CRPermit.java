/*
 * Runs Android runtime permission requests one at a time, in the order they were queued.
 * vRequestPermit queues a permission and then handles the head entry. If that permission is
 * already granted, or the system says to show a rationale, its delegate is answered at once and
 * the next entry is tried. Otherwise the system dialog is shown, and the activity must pass its
 * result to vDispatchPermitResult. That method reports and removes each matching entry, then
 * requests the next one. A permission is queued at most once.
 */
package cn.velravia.app.frame;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class CRPermit
{
	//--- 常量 ---
	protected static CRPermit	 	gHandle			= null;						//对象句柄
	/**
	 * The values delegates receive; checkSelfPermission's own results are replaced by these before
	 * any callback.
	 */
	public final static int PERMIT_GRANTED = 1;	//允许不会弹出提示
	public final static int PERMIT_NOT_SET = 0;	//未设置
	public final static int PERMIT_DENIED = -1;	//拒绝
	
	//--- 成员 ---
	public ArrayList<CRPermitObject>		m_ListPermit			= new ArrayList<CRPermitObject>();	//请求列表
	private int						m_RequestCode		= 0;				//请求ID生成器

	//--- 对象句柄 ---
	public static final CRPermit GHandle()
	{
		if(gHandle == null)
		{
			gHandle = new CRPermit();
		}
		return gHandle;
	}
	//============================================================================================================================
	//确保权限验证只在没有验证的情况下才会进行一次
	//============================================================================================================================
	//--- 查找一个请求对象 ---
	public CRPermitObject vGetPermitObject(String pPermit)
	{
		for(CRPermitObject vObject: m_ListPermit)
		{
			if(vObject.m_Permit.equals(pPermit) == true)
			{	//找到了
				return vObject;
			}
		}
		return null;
	}
	
	//--- 增加一个请求对象 ---
	public void vAddPermit(String pPermit, Object pTag, IRPermitDelegate pEvent)
	{	//增加了一个
		// Incremented before the duplicate check, so codes start at 1 and a skipped duplicate
		// still uses one up. For example, adding A, A, B gives A code 1 and B code 3.
		m_RequestCode++;
		if(vGetPermitObject(pPermit) != null)
		{	//该权限已在请求列表中
			return;
		}
		CRPermitObject vObject = new CRPermitObject();
		vObject.vCreatePermitObject(pPermit, m_RequestCode, pTag, pEvent);
		m_ListPermit.add(vObject);
	}
	public boolean vCheckPermit(String pPermit)
	{
		Activity vActivity = CRAppInfo.gActivity;
		// Uses the activity held in CRAppInfo.gActivity. It only checks the permission and never
		// queues or prompts.
		if(ActivityCompat.checkSelfPermission(vActivity, pPermit) == PackageManager.PERMISSION_GRANTED)
		{	
			return true;
		}
		return false;
	}
	public void vRequestNextPermit()
	{
		if(m_ListPermit.size() <= 0)
		{	//没有请求项了
			return;
		}
		Activity vActivity = CRAppInfo.gActivity;
		
		CRPermitObject vObject = m_ListPermit.get(0);
		// Briefly holds the platform value, which is replaced by a PERMIT_ constant before the
		// delegate sees it.
		vObject.m_GrantResult = ActivityCompat.checkSelfPermission(vActivity, vObject.m_Permit);	
		if(vObject.m_GrantResult == PackageManager.PERMISSION_GRANTED)
		{
			m_ListPermit.remove(vObject);
			
			vObject.m_GrantResult = CRPermit.PERMIT_GRANTED;
			if(vObject.m_Event != null)
			{
				vObject.m_Event.vOnRequestPermissionsResult(vObject.m_RequestCode, vObject.m_Permit, vObject.m_GrantResult);
			}
			vRequestNextPermit();
			return;
		}
		// When the system says a rationale should be shown, the entry is reported as PERMIT_DENIED
		// without prompting again.
		if(ActivityCompat.shouldShowRequestPermissionRationale(vActivity, vObject.m_Permit) == true)
		{	//权限被拒绝
			m_ListPermit.remove(vObject);

			vObject.m_GrantResult = CRPermit.PERMIT_DENIED;
			if(vObject.m_Event != null)
			{
				vObject.m_Event.vOnRequestPermissionsResult(vObject.m_RequestCode, vObject.m_Permit, vObject.m_GrantResult);
			}
			vRequestNextPermit();
			return;
		}
		// The entry stays at the head of the list until vDispatchPermitResult removes it, so
		// calling vRequestNextPermit again in the meantime asks for the same permission.
		ActivityCompat.requestPermissions(vActivity, new String[]{vObject.m_Permit}, vObject.m_RequestCode);  //向用户请求权限
	}
	public void vRequestPermit(String pPermit, Object pTag, IRPermitDelegate pEvent)
	{
		vAddPermit(pPermit, pTag, pEvent);
		vRequestNextPermit();
	}
	public boolean vDispatchPermitResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the first min(permissions, grantResults) pairs are read. With nothing to read it
		// returns false and leaves the queue unchanged, so the head entry stays pending.
		int vLen = permissions.length;
		if(grantResults.length < permissions.length)
		{	//缺少权限结果返回
			vLen = grantResults.length;
		}
		
		if(vLen <= 0)
		{	//未执行权限验证
			return false;
		}
		
		//处理结果
		for (int i = 0; i < vLen; ++i)
		{
			String vPermit = permissions[i];
			// Looked up by name, so results for permissions that were not queued here are skipped.
			CRPermitObject vObject = vGetPermitObject(vPermit); 
			if(vObject == null)
			{	//未知权限
				continue;
			}
			m_ListPermit.remove(vObject);	//从请求列表中移除
			
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				//用户允许
				vObject.m_GrantResult = CRPermit.PERMIT_GRANTED;
			}
			else
	        {	
				//用户拒绝了
				vObject.m_GrantResult = CRPermit.PERMIT_DENIED;		
			}
			if(vObject.m_Event != null)
			{
				vObject.m_Event.vOnRequestPermissionsResult(vObject.m_RequestCode, vObject.m_Permit, vObject.m_GrantResult);
			}
		}
		vRequestNextPermit();	//请求下一个权限
		return true;
	}
	//--- 请求对象 ---
	public class CRPermitObject
	{
		//--- 成员 ---
		public String			m_Permit			= null;					//请求
		/**
		 * Copied from the counter when queued, then passed to requestPermissions and back to the
		 * delegate.
		 */
		public int				m_RequestCode		= 0;					//请求ID, CRPermit.m_RequestCode
		public int				m_GrantResult		= 0;					//请求结果 PERMIT_
		public Object			m_Tag				= null;					//自定义参数
		public IRPermitDelegate	m_Event				= null;					//请求事件

		//--- 函数 ---
		public void vCreatePermitObject(String pPermit, int pRequestCode, Object pTag, IRPermitDelegate pEvent)
		{
			m_Permit = pPermit;
			m_RequestCode = pRequestCode;
			m_Tag = pTag;
			m_Event = pEvent;
		}
	}
	

	//--- 命令委托 ---
	public static interface IRPermitDelegate
    {
    	/*
    	 *requestCode CRPermit.m_RequestCode
    	 *permission - 原始权限
    	 * 	grantResult 	PERMIT_GRANTED	- 表示已允许不会弹窗
    	 * 	                    	   		PERMIT_NOT_SET	- 未设置权限
    	 * 	                    	   		PERMIT_DENIED	- 权限被拒绝
    	 */
        public abstract void vOnRequestPermissionsResult(int pRequestCode, String pPermit, int pGrantResult);
    }
}
