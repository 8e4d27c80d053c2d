/*
 * Converts between plain objects and JSON by reflection over declared fields, with String values
 * Base64-coded through CDBase64 in both directions. getJSONObject and getJSONArray call each other
 * for nested objects and arrays. toJSONObject and toJSONArray build instances of a given class and
 * fill their fields from parsed JSON. MD5 yields an uppercase hex digest. The methods print caught
 * failures and report them through CDNet.toError with MSG_ERROR_DATA. They then return what they
 * built so far, which may be partial, null or empty.
 */
package cn.velravia.app.net;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDJson
{
    public static final String NET_PREFIX="d_";
    /**
     * 转为JSONObject
     * @param o 实体类
     * @return JSONObject
     */
    public static JSONObject getJSONObject(Object o)
    {
	JSONObject jsonObject=new JSONObject();
	Field[] fields=o.getClass().getDeclaredFields();
	String key;
	Object value;
	try
	{
	    for(Field f:fields)
	    {
		key=f.getName();
		// Only names beginning with NET_PREFIX are sent, and the key keeps the prefix: d_name is
		// kept, while name and id_d_x are skipped.
		if(key.indexOf(NET_PREFIX)!=0)
		    continue;
		// There is no setAccessible call, so fields must be accessible from here; an
		// IllegalAccessException ends the loop, keeping the keys put so far.
		value=f.get(o);
		// null goes out as JSON null, Integer and Double as-is and String Base64-encoded. Any other
		// type becomes a nested object, recursively.
		if(value==null)
		    jsonObject.put(key,JSONObject.NULL);
		else if(f.getType().isArray())
		    jsonObject.put(key,getJSONArray(value));
		else if(Integer.class.isInstance(value))
		    jsonObject.put(key,value);
		else if(Double.class.isInstance(value))
		    jsonObject.put(key,value);
		else if(String.class.isInstance(value))
		{
		    jsonObject.put(key,CDBase64.EncodeString((String)value));
		}
		else
		    jsonObject.put(key,getJSONObject(value));
	    }
	}
	catch(IllegalArgumentException | IllegalAccessException | UnsupportedEncodingException | JSONException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return jsonObject;
    }
    /**
     * 转为JSONArray
     * @param o 数组或ArrayList
     * @return JSONArray
     */
    public static JSONArray getJSONArray(Object o)
    {
	JSONArray jsonArray=new JSONArray();
	Object[] oArray=null;
	Object value;
	// Accepts an ArrayList or any array; elements of primitive arrays such as int[] are boxed.
	if(ArrayList.class.isInstance(o))
	{
	    ArrayList<Object> oArrayList=(ArrayList<Object>)o;
	    oArray=oArrayList.toArray();
	}
	else
	{
	    // Any input that is not an ArrayList must be an array, or Array.getLength throws an
	    // IllegalArgumentException that this method does not catch.
	    oArray=new Object[Array.getLength(o)];
	    for(int i=0;i<oArray.length;i++)
		oArray[i]=Array.get(o,i);
	}
	try
	{
	    for(int i=0,len=oArray.length;i<len;i++)
	    {
		value=oArray[i];
		if(value==null)
		    jsonArray.put(JSONObject.NULL);
		else if(value.getClass().isArray())
		    jsonArray.put(getJSONArray(value));
		else
		{
		    if(Integer.class.isInstance(value))
			jsonArray.put(value);
		    else if(Double.class.isInstance(value))
			jsonArray.put(value);
		    else if(String.class.isInstance(value))
		    {
			jsonArray.put(CDBase64.EncodeString((String)value));
		    }
		    else
			jsonArray.put(getJSONObject(value));
		}
	    }
	}
	catch(UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return jsonArray;
    }
    /**
     * json对象转为实体类
     * @param c 实体类
     * @param jsonString json字符串
     * @return 实例对象
     */
    public static<T> T toJSONObject(Class<T> c,String jsonString)
    {
	T t=null;
	try
	{
	    // c needs an accessible no-argument constructor.
	    t=c.newInstance();
	    JSONObject jsonObject=new JSONObject(jsonString);
	    Field[] fields=c.getDeclaredFields();
	    String key,value;
	    for(Field f:fields)
	    {
		// Every declared field is read, with no prefix filter; a missing key makes getString or
		// get throw, leaving that field and any later ones unset.
		key=f.getName();
		if(f.getType()==String.class) //只允许String为Base64格式
		{
		    value=jsonObject.getString(key);
		    value=CDBase64.DecodeString(value);
		    f.set(t,value);
		}
		else
		    f.set(t,jsonObject.get(key));
	    }
	}
	catch(JSONException | IllegalArgumentException | IllegalAccessException | InstantiationException | UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return t;
    }
    /**
     * json对象转为实体类数组
     * @param c 实体类
     * @param jsonString	json字符串
     * @return	实例对象数组
     */
    public static<T> ArrayList<T> toJSONArray(Class<T> c,String jsonString)
    {
	ArrayList<T> tList=new ArrayList<T>();
	try
	{
	    JSONArray jsonArray=new JSONArray(jsonString);
	    T t;
	    Field[] fields=c.getDeclaredFields();
	    String key,value;
	    JSONObject jsonObject;
	    for(int i=0,len=jsonArray.length();i<len;i++)
	    {
		Object o=jsonArray.get(i);
		// Elements that are not JSON objects are skipped. An exception on any element stops the
		// loop, and the elements already added stay in the list.
		if(!JSONObject.class.isInstance(o))
		    continue;
		jsonObject=(JSONObject)o;
		t=c.newInstance();
		for(Field f:fields)
		{
		    key=f.getName();
		    if(f.getType()==String.class) //只允许String为Base64格式
		    {
			value=jsonObject.getString(key);
			value=CDBase64.DecodeString(value);
			f.set(t,value);
		    }
		    else
			f.set(t,jsonObject.get(key));
		}
		tList.add(t);
	    }
	}
	catch(JSONException | IllegalArgumentException | IllegalAccessException | InstantiationException | UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return tList;
    }
    /*
     * 计算MD5
     */
    public static String MD5(String value)
    {
	String token="";
	try
	{
	    byte[] bytes=MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
	    StringBuilder stringBuilder=new StringBuilder();
	    for(int i=0;i<bytes.length;i++)
	    {
		// &0xff maps the signed byte to 0..255, and the leading zero keeps two digits per byte:
		// byte -1 gives ff, and 10 gives 0a.
		int v=bytes[i]&0xff;
		if(v<0x10)
		    stringBuilder.append("0");
		stringBuilder.append(Integer.toHexString(v));
		// Rebuilt on every byte; after the last byte it holds all 32 digits of the 16-byte digest.
		token=stringBuilder.toString().toUpperCase(Locale.getDefault());
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    CDNet.toError(null,CDNet.MSG_ERROR_DATA,null,null);
	}
	return token;
    }
}
