/*
 * Shows dialogs on CRAppInfo.gActivity: an alert with one confirm button, or a confirm dialog with
 * confirm and cancel buttons. Each button calls a handler kept in a field, passing the tag
 * "alert", this instance as sender and v_Tag as data. The fields are read when the button is
 * clicked, so a later create call on the same instance swaps the handlers that an earlier dialog,
 * if still open, will call.
 */
package cn.velravia.app.frame;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.velravia.app.inc.IDFrameEventHandler;

public class CVAlert
{

	public IDFrameEventHandler v_EventOk;
	public IDFrameEventHandler v_EventCancel;
	public Object v_Tag;

	/**
	 * Holds the most recently constructed CVAlert. Button callbacks pass the instance that showed
	 * the dialog as the sender.
	 */
	public static CVAlert gAlert;
	public CVAlert()
	{
		gAlert = this;
	}
	
	public void vCreateAlert(String v_Title, String v_Message, IDFrameEventHandler v_Event)
	{
		this.v_EventOk = v_Event;
		new AlertDialog.Builder(CRAppInfo.gActivity).setTitle(v_Title).setMessage(v_Message).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (v_EventOk != null) v_EventOk.onCallback("alert", CVAlert.this, v_Tag);
			}
		}).show();
	}

	/**
	 * The parameters shadow the handler fields, so they are stored through this and the listeners
	 * read the stored handlers back through CVAlert.this.
	 */
	public void vCreateConfirm(String v_Title, String v_Message, IDFrameEventHandler v_EventOk, IDFrameEventHandler v_EventCancel)
	{
		this.v_EventOk = v_EventOk;
		this.v_EventCancel = v_EventCancel;
		new AlertDialog.Builder(CRAppInfo.gActivity).setTitle(v_Title).setMessage(v_Message).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (CVAlert.this.v_EventOk != null) CVAlert.this.v_EventOk.onCallback("alert", CVAlert.this, v_Tag);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (CVAlert.this.v_EventCancel != null) CVAlert.this.v_EventCancel.onCallback("alert", CVAlert.this, v_Tag);
			}
		}).show();
	}
}
