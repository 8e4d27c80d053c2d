/*
 * Converts text to and from Base64 over its UTF-8 bytes. The first pair uses the standard
 * alphabet; the second pair uses the URL-safe one, which has '-' and '_' in place of '+' and '/'.
 */
package cn.velravia.app.net;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of UTF-8 text: the plain form for JSON fields, the URL-safe form for the request argument.
 */
public class CDBase64
{
    public static String EncodeString(String string) throws UnsupportedEncodingException
    {
	// NO_WRAP keeps the result on one line; Android's default flags insert line breaks.
	return Base64.encodeToString(string.getBytes("UTF-8"),Base64.NO_WRAP);
    }

    public static String DecodeString(String string) throws UnsupportedEncodingException
    {
	return new String(Base64.decode(string,Base64.NO_WRAP),"UTF-8");
    }

    public static String EncodeString2(String string) throws UnsupportedEncodingException
    {
	return Base64.encodeToString(string.getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
    }

    public static String DecodeString2(String string) throws UnsupportedEncodingException
    {
	return new String(Base64.decode(string,Base64.URL_SAFE|Base64.NO_WRAP),"UTF-8");
    }
}
