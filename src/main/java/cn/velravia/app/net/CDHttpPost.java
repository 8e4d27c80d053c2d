/*
 * Sends a form-encoded POST on a background thread and delivers the reply text to an
 * IDHttpPostHandler on the thread that called getData. getData records the URL, event id and
 * handler, creates the message handler on the calling thread, signals GLoading.onStart and starts
 * a thread on run. run writes m_Params as name=value pairs, reads the whole body and posts
 * MSG_DATA. It posts MSG_ERROR_NET instead if the URL is malformed or I/O fails. Add parameters
 * before calling getData, because run reads m_Params on the new thread.
 */
package cn.velravia.app.net;

import android.os.Handler;
import android.os.Message;

import cn.velravia.app.inc.CDInc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CDHttpPost implements Runnable
{
    protected String m_UrlString;
    protected IDHttpPostHandler m_Handler;
    protected CHttpPostMessageHandler m_MessageHandler;
    public int m_EventID;
    /**
     * Milliseconds; used only as the connect timeout, not for reading.
     */
    public int m_Timeout=5000;
    public ArrayList<CDPostValue> m_Params=new ArrayList<CDPostValue>();
    /**
     * MSG_DATA carries the response text for m_Handler; MSG_ERROR_NET reports a network failure
     * through CDNet.toError. GLoading.onEnd runs for every message, pairing the onStart in getData.
     */
    public class CHttpPostMessageHandler extends Handler
    {
	@Override
	public void handleMessage(Message msg)
	{
	    if(msg.what==CDNet.MSG_DATA)
		m_Handler.onNetData(m_EventID,(String)msg.obj);
	    else if(msg.what==CDNet.MSG_ERROR_NET)
		CDNet.toError(this,CDNet.MSG_ERROR_NET,null,null);
	    if(CDHttpPost.GLoading!=null)
		CDHttpPost.GLoading.onEnd();
	}
    }
    public static IHttpPostLoading GLoading=null;
    public void getData(String url,int eventID,IDHttpPostHandler handler)
    {
	this.m_UrlString=url;
	this.m_Handler=handler;
	this.m_EventID=eventID;
	// Created on the caller's thread, so handleMessage runs on that thread's Looper and not on the
	// worker.
	this.m_MessageHandler=new CHttpPostMessageHandler();
	if(CDHttpPost.GLoading!=null)
	    CDHttpPost.GLoading.onStart();
	new Thread(this).start();
    }
    public void addParam(String name,String value)
    {
	this.m_Params.add(new CDPostValue(name,value));
    }
    public String getParamString()
    {
	StringBuilder sBuilder=new StringBuilder();
	boolean bIsFirst=true;
	for(CDPostValue postValue:this.m_Params)
	{
	    if(!bIsFirst)
		sBuilder.append( "&");
	    // Values are appended as given, so callers encode them first, as CDNet.postData does.
	    // Pairs a=1 and b=2 give a=1&b=2, and no pairs give an empty body.
	    sBuilder.append(postValue.m_Name+"="+postValue.m_Value);
	    bIsFirst=false;
	}
	return sBuilder.toString();
    }
    public byte[] getParamBuffer() throws UnsupportedEncodingException
    {
	return this.getParamString().getBytes("UTF-8");
    }
    public String getContentString(InputStream inputStream) throws IOException
    {
	byte[] buffer=new byte[CDInc.BUFFER_SIZE_1K];
	ByteArrayOutputStream bufferStream=new ByteArrayOutputStream();
	// Seeded positive so the loop is entered; read returns -1 at the end of the stream.
	int iLen=CDInc.BUFFER_SIZE_1K;
	while(iLen>0)
	{
	    iLen=inputStream.read(buffer);
	    if(iLen<=0)
		break;
	    bufferStream.write(buffer,0,iLen);
	}
	// Decoding once, after all bytes are collected, keeps multibyte characters that were split
	// across reads intact.
	return bufferStream.toString("UTF-8");
    }
    @Override
    public void run()
    {
	try
	{
	    byte[] paramBuffer=this.getParamBuffer();
	    URL tUrl=new URL(this.m_UrlString);
	    HttpURLConnection connection=(HttpURLConnection)tUrl.openConnection();
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	    connection.setUseCaches(false);
	    connection.setConnectTimeout(this.m_Timeout);
	    connection.setRequestMethod("POST");
	    //// Post Parameters
	    {
		OutputStream outputStream=connection.getOutputStream();
		outputStream.write(paramBuffer);
	    }
	    //// Read Response...
	    {
		// HttpURLConnection also throws IOException here for an HTTP error status, so that case
		// ends as MSG_ERROR_NET too.
		InputStream inputStream=connection.getInputStream();
		String bufferString=this.getContentString(inputStream);
		Message message=this.m_MessageHandler.obtainMessage(CDNet.MSG_DATA,bufferString);
		this.m_MessageHandler.sendMessage(message);
	    }
	}
	catch(MalformedURLException e)
	{
	    e.printStackTrace();
	    Message message=this.m_MessageHandler.obtainMessage(CDNet.MSG_ERROR_NET,e);
	    this.m_MessageHandler.sendMessage(message);
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	    Message message=this.m_MessageHandler.obtainMessage(CDNet.MSG_ERROR_NET,e);
	    this.m_MessageHandler.sendMessage(message);
	}
    }
    protected class CDPostValue
    {
	public String m_Name=null;
	public String m_Value="";
	public void set(String name,String value)
	{
	    m_Name=name;
	    m_Value=value;
	}
	public CDPostValue()
	{
	}
	public CDPostValue(String name,String value)
	{
	    this.set(name,value);
	}
    }
    public interface IHttpPostLoading
    {
	public void onStart();
	public void onEnd();
    }
}
