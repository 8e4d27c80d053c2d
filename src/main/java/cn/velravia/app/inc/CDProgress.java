/*
 * Relays progress reports from a worker to an IDProgressHandler through an Android Handler. Each
 * vSet method packs id, type and its values into a Bundle and posts a message. The Handler
 * callback unpacks the message by its code and calls the matching delegate method with a null
 * extra. m_Value keeps the running total for vAddValue, and m_Cancel is a flag that senders can
 * poll. vSetRange resets both, so call it before adding values.
 */
package cn.velravia.app.inc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class CDProgress
{
    private static final int PROGRESS_MESSAGE_RANGE=1;
    private static final int PROGRESS_MESSAGE_VALUE=2;
    private static final int PROGRESS_MESSAGE_COMPLETE=3;

    private Handler m_Handler=null;
    private IDProgressHandler m_ProgressDelegate=null;
    private float m_Value=0f;
    private boolean m_Cancel=false;

    public CDProgress(IDProgressHandler delegate)
    {
	this.m_ProgressDelegate=delegate;
	// Built without a Looper argument, the Handler binds to the constructing thread's Looper, so
	// construct this object on such a thread; delegate calls then run there whichever thread
	// sends.
	this.m_Handler=new Handler(new Handler.Callback()
	{
	    @Override
	    public boolean handleMessage(Message msg)
	    {
		// Returning false leaves the message to the Handler's own handleMessage, which this plain
		// Handler does not override.
		if(m_ProgressDelegate==null)
		    return false;
		else
		{
		    Bundle bundle=msg.getData();
		    final int id=bundle.getInt("id");
		    final String type=bundle.getString("type");
		    switch(msg.what)
		    {
		    case PROGRESS_MESSAGE_RANGE:
		    {
			final float min=bundle.getFloat("min");
			final float max=bundle.getFloat("max");
			m_ProgressDelegate.onProgressRange(id,type,min,max,null);
		    }
		    break;
		    case PROGRESS_MESSAGE_VALUE:
		    {
			final float value=bundle.getFloat("value");
			m_ProgressDelegate.onProgressValue(id,type,value,null);
		    }
		    break;
		    case PROGRESS_MESSAGE_COMPLETE:
		    {
			final boolean cancel=bundle.getBoolean("cancel");
			m_ProgressDelegate.onProgressComplete(id,type,cancel,null);
		    }
		    break;
		    }
		    return true;
		}
	    }
	});
    }
    final public void vSetCancel()
    {
	this.m_Cancel=true;
    }
    final public boolean vGetCancel()
    {
	return this.m_Cancel;
    }
    public void vSetRange(int id,String type,float min,float max)
    {
	this.m_Cancel=false;
	// For example, vSetRange(...,0,100) followed by vAddValue(...,10) twice reports 10 and then
	// 20.
	this.m_Value=min;
	Bundle bundle=new Bundle();
	bundle.putInt("id",id);
	bundle.putString("type",type);
	bundle.putFloat("min",min);
	bundle.putFloat("max",max);
	Message message=new Message();
	message.what=PROGRESS_MESSAGE_RANGE;
	message.setData(bundle);
	this.m_Handler.sendMessage(message);
    }
    public void vAddValue(int id,String type,float value)
    {
	this.m_Value+=value;
	this.vSetValue(id,type,this.m_Value);
    }
    public void vSetValue(int id,String type,float value)
    {
	this.m_Value=value;
	Bundle bundle=new Bundle();
	bundle.putInt("id",id);
	bundle.putString("type",type);
	bundle.putFloat("value",value);
	Message message=new Message();
	message.what=PROGRESS_MESSAGE_VALUE;
	message.setData(bundle);
	this.m_Handler.sendMessage(message);
    }
    public void vSetComplete(int id,String type,boolean cancel)
    {
	Bundle bundle=new Bundle();
	bundle.putInt("id",id);
	bundle.putString("type",type);
	bundle.putBoolean("cancel",cancel);
	Message message=new Message();
	message.what=PROGRESS_MESSAGE_COMPLETE;
	message.setData(bundle);
	this.m_Handler.sendMessage(message);
    }
}
