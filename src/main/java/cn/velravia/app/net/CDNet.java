/*
 * Builds requests to GServerURL and decodes their replies. postData returns at once while
 * GServerURL is null. Otherwise it puts the event id and a setTimeID value in the query and
 * serializes data with CDJson. It then encodes the result with CDBase64.EncodeString2 and
 * URLEncoder and passes it to a CDHttpPost as the arg parameter. onDataObject and onDataArray run
 * reply text back through URL-decoding, checkData, DecodeString2 and CDJson. toError sends only
 * the error code to GEventError, when one is set.
 */
package cn.velravia.app.net;

import cn.velravia.app.inc.CDEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Random;

public class CDNet
{
    protected static final int MSG_DATA=0;
    protected static final int MSG_ERROR_DATA=1;
    protected static final int MSG_ERROR_NET=2;
    protected static final int MSG_ERROR_LOG=3;
    public static CDEvent GEventError=null;
    public static final String NET_FLAG_ID="id";
    public static final String NET_FLAG_ARG="arg";
    public static final String NET_FLAG_TID="tid";
    /**
     * The month argument is zero-based, so 01-1 picks the first month.
     */
    public static GregorianCalendar TIMEID_START=new GregorianCalendar(2010,01-1,01,0,0,0);
    public static int TIMEID_OUT=20; //分钟
    public static String GServerURL=null;

    public static void toError(Object sender,int error,Object data,String text)
    {
	if(GEventError!=null)
	    GEventError.dispatchEvent(sender,error);
    }
    /**
     * Encodes the minutes elapsed since TIMEID_START as the gap between a random r and r plus
     * those minutes, each zero-padded to 10 digits. For example, r=123 at 7,000,000 minutes gives
     * 0000000123 followed by 0007000123. The 0x7F000000 bound leaves 16,777,215 below
     * Integer.MAX_VALUE, so the sum cannot overflow while the minute count stays under that.
     */
    public static String setTimeID()
    {
	GregorianCalendar calendar=new GregorianCalendar();
	calendar.getTimeInMillis();
	int incMinute=(int)(((calendar.getTimeInMillis()-CDNet.TIMEID_START.getTimeInMillis())/1000)/60);
	Random random=new SecureRandom();
	int rnd_max=0x7F000000;
	int rnd=random.nextInt(rnd_max);
	String string1="0000000000"+String.valueOf(rnd);
	String string2="0000000000"+String.valueOf(rnd+incMinute);
	string1=string1.substring(string1.length()-10,string1.length());
	string2=string2.substring(string2.length()-10,string2.length());
	return string1+string2;
    }
    /**
     * Subtracts the first half from the second to recover the minute stamp, and accepts it while
     * now minus the stamp is below TIMEID_OUT. A stamp of 7,000,000 checked at 7,000,015 gives 15,
     * which passes. Halves that are not digits make parseInt throw NumberFormatException.
     */
    public static Boolean getTimeID(String string)
    {
	if(string.length()!=20)
	    return false;
	String str1=string.substring(0,10);
	String str2=string.substring(10,20);
	int num1=Integer.parseInt(str1);
	int num2=Integer.parseInt(str2);
	int incMinute=num2-num1;
	GregorianCalendar calendar=new GregorianCalendar();
	calendar.getTimeInMillis();
	incMinute=(int)(((calendar.getTimeInMillis()-CDNet.TIMEID_START.getTimeInMillis())/1000)/60)-incMinute;
	if(incMinute<CDNet.TIMEID_OUT)
	    return true;
	else
	    return false;
    }
    public static Boolean checkData(String string)
    {
	if(string==null)
	    return false;
	if(string.length()<=0)
	    return false;
	// Null, empty text and text starting with a digit are rejected: 5abc fails and abc passes.
	char c=string.charAt(0);
	if(c>='0'&&c<='9')
	    return false;
	return true;
    }
    /**
     * 获取服务器数据
     * @param eventID 事件ID
     * @param data 服务器需要的参数对象
     * @param handler 结果处理(回调函数)
     */
    public static void postData(int eventID,Object data,IDHttpPostHandler handler)
    {
	if(CDNet.GServerURL==null)
	    return;
	String urlString=CDNet.GServerURL+"?"+CDNet.NET_FLAG_ID+"="+String.valueOf(eventID);
	String idStr=setTimeID();
	urlString=urlString+"&"+CDNet.NET_FLAG_TID+"="+idStr;//防攻击
	CDHttpPost httpPost=new CDHttpPost();
	try
	{
	    if(data!=null)
	    {
		String tmp=null;
		// Only Java arrays go to getJSONArray; any other object, an ArrayList included, is
		// serialized field by field.
		if(data.getClass().isArray())
		    tmp=CDJson.getJSONArray(data).toString();
		else
		    tmp=CDJson.getJSONObject(data).toString();
		tmp=CDBase64.EncodeString2(tmp);
		// URL-encoded here because CDHttpPost appends parameter values unchanged.
		httpPost.addParam(CDNet.NET_FLAG_ARG,URLEncoder.encode(tmp,"UTF-8"));
	    }
	    httpPost.getData(urlString,eventID,handler);
	}
	catch(UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
    }
    /**
     * 将服务器返回的json字符串转为实体类
     * @param c 实体类
     * @param string json字符串
     * @return 实例对象
     */
    public static<T> T onDataObject(Class<T> c,String string)
    {
	T t=null;
	try
	{
	    string=URLDecoder.decode(string,"UTF-8");
	    if(!CDNet.checkData(string))
	    {
		CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
		return t;
	    }
	    string=CDBase64.DecodeString2(string);
	    t=CDJson.toJSONObject(c,string);
	}
	catch(IllegalArgumentException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	catch(UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return t;
    }
    /**
     * 将服务器返回的json字符串转为实体类数组
     * @param c 实体类
     * @param string json字符串
     * @return 实例对象数组
     */
    public static<T> ArrayList<T> onDataArray(Class<T> c,String string)
    {
	ArrayList<T> tList=new ArrayList<T>();
	try
	{
	    string=URLDecoder.decode(string,"UTF-8");
	    if(!CDNet.checkData(string))
	    {
		CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
		return tList;
	    }
	    string=CDBase64.DecodeString2(string);
	    tList=CDJson.toJSONArray(c,string);
	}
	catch(IllegalArgumentException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	catch(UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return tList;
    }
}
