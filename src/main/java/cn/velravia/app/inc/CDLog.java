/*
 * Formats printf-style log messages, catching and printing any formatting exception instead of
 * throwing it. _td writes the text to the Android log under a fixed tag, and _tg hands it to the
 * shared GEventMsg event when one is set.
 */
package cn.velravia.app.inc;

import android.util.Log;

import java.util.Date;

public class CDLog
{
    public static final int LOG_MSG=0;
    public static final int LOG_FILE=1;
    public static final int LOG_DEBUG=2;
    public static final int LOG_ALL=3;
    public static void _t(int type,String format,Object... args)
    {
	try
	{
	    Date date=new Date();
	    String string=String.format(format,args);
	    string=String.format("[%tF %tH:%tM:%tS.%tL] %s",date,date,date,date,date,string);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }
    public static void _tf(String format,Object... args)
    {
    }
    public static void _ta(String format,Object... args)
    {
    }
    public static void _td(String format,Object... args)
    {
	// A null format is logged as the literal <null> rather than passed to String.format.
	if(format==null)
	    Log.i("********","<null>");
	else
	{
	    try
	    {
		String string=String.format(format,args);
		Log.i("********",string);
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }
	}
    }
    public static CDEvent GEventMsg=null;
    public static void _tg(String format,Object... args)
    {
	try
	{
	    String string=String.format(format,args);
	    if(GEventMsg!=null)
		GEventMsg.dispatchEvent(null,string);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }
}
