/*
 * Typed readers over org.json objects that never throw JSONException. A missing key returns a
 * default (null for arrays and Rect, 0, 0.0, false or an empty string), and a value of the wrong
 * type is printed and yields the default too. JsonFromString and JsonFromUIFile parse text or an
 * app asset; on a parse error they return null and pass the error to JsonParseError, which logs
 * the text near the failing character. JsonFromUIFile reads assets through CRAppInfo.gActivity, so
 * that field must be set before it is called.
 */
package cn.velravia.app.inc;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;

import cn.velravia.app.frame.CRAppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDJson
{
    /**
     * Number of characters from the error position that JsonParseError logs.
     */
    public static final int JSON_ERROR_LENGTH = 128;

    /****************************************************************/
    /**
     * 功能：Json解析
     */
    public static String[] JAString(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return null;
        }

        String[] tValue = null;

        try
        {
            JSONArray tArray = vJson.getJSONArray(vName);
            final int tCount = tArray.length();
            // An empty array is reported as null, the same as a missing key.
            if (tCount <= 0)
            {
                return null;
            }

            tValue = new String[tCount];
            for (int i = 0; i < tCount; ++i)
            {
                // An element that cannot be read stops the loop; the array is then returned with
                // the remaining slots left null.
                tValue[i] = tArray.getString(i);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return tValue;
    }

    public static int[] JAInt(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return null;
        }

        int[] tValue = null;

        try
        {
            JSONArray tArray = vJson.getJSONArray(vName);
            final int tCount = tArray.length();
            if (tCount <= 0)
            {
                return null;
            }

            tValue = new int[tCount];
            for (int i = 0; i < tCount; ++i)
            {
                // An element that is not numeric stops the loop; the slots not yet filled stay 0.
                tValue[i] = tArray.getInt(i);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return tValue;
    }

    public static float[] JAFloat(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return null;
        }

        float[] tValue = null;

        try
        {
            JSONArray tArray = vJson.getJSONArray(vName);
            final int tCount = tArray.length();
            if (tCount <= 0)
            {
                return null;
            }

            tValue = new float[tCount];
            for (int i = 0; i < tCount; ++i)
            {
                // Read as a double and narrowed to float; an unreadable element stops the loop and
                // leaves the remaining slots 0.
                tValue[i] = (float) tArray.getDouble(i);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return tValue;
    }

    public static double[] JADouble(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return null;
        }

        double[] tValue = null;

        try
        {
            JSONArray tArray = vJson.getJSONArray(vName);
            final int tCount = tArray.length();
            if (tCount <= 0)
            {
                return null;
            }

            tValue = new double[tCount];
            for (int i = 0; i < tCount; ++i)
            {
                tValue[i] = tArray.getDouble(i);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return tValue;
    }

    public static int JInt(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return 0;
        }

        int tValue = 0;

        try
        {
            tValue = vJson.getInt(vName);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return tValue;
    }

    public static String JString(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return "";
        }

        String tValue = "";

        try
        {
            tValue = vJson.getString(vName);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return tValue;
    }

    public static double JDouble(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return 0d;
        }

        double tValue = 0;
        try
        {
            tValue = vJson.getDouble(vName);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return tValue;
    }

    public static float JFloat(JSONObject vJson, String vName)
    {
        // Narrowed from JDouble, so a missing key gives 0f.
        return (float) JDouble(vJson, vName);
    }

    public static boolean JBool(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return false;
        }

        boolean tValue = false;
        try
        {
            tValue = vJson.getBoolean(vName);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return tValue;
    }

    public static int JIntHex(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return 0;
        }

        int tValue = 0;
        try
        {
            // The value is read as a string and parsed as hex by CDInc.String2Hex, which returns 0
            // for text it cannot parse.
            String tString = vJson.getString(vName);
            tValue = CDInc.String2Hex(tString);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return tValue;
    }

    public static Rect JInt4(JSONObject vJson, String vName)
    {
        if (vJson.has(vName) == false)
        {
            return null;
        }

        String tStyle = "";
        try
        {
            tStyle = vJson.getString(vName);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // 四项设定
        String tArray[];

        // Expects "left,top,right,bottom"; "0, 10, 100, 50" gives Rect(0,10,100,50) after
        // trimming. Parts beyond the fourth are ignored, and fewer than four give null.
        tArray = tStyle.split(",");
        if (tArray.length < 4)
        {
            return null;
        }

        Rect tRect = new Rect();
        // A part that is not an integer throws NumberFormatException to the caller.
        tRect.left = Integer.parseInt(tArray[0].trim());
        tRect.top = Integer.parseInt(tArray[1].trim());
        tRect.right = Integer.parseInt(tArray[2].trim());
        tRect.bottom = Integer.parseInt(tArray[3].trim());

        return tRect;
    }

    /****************************************************************/
    /**
     * 功能：Json错误
     */
    public static void JsonParseError(String vJsonString, JSONException e)
    {
        final String tMessage = e.getMessage();
        // Looks for the "character N of" phrase in the org.json error message to find where
        // parsing failed.
        Pattern tPattern = Pattern.compile("character \\d+ of");
        Matcher tMatcher = tPattern.matcher(tMessage);

        if (tMatcher.find())
        {
            // Skips the 10 characters of "character " and drops the trailing " of" to isolate N.
            // For "character 57 of", tStart is 57 and up to 128 characters from there are logged.
            int tStart = Integer.valueOf(tMessage.substring(tMatcher.start() + 10, tMatcher.end() - 3));
            int tEnd = tStart + JSON_ERROR_LENGTH;
            // Clamped so a failure near the end logs only the text that remains.
            if (tEnd > vJsonString.length())
            {
                tEnd = vJsonString.length();
            }

            CDLog._td(vJsonString.substring(tStart, tEnd));
        }
    }

    /****************************************************************/
    /**
     * 功能：Json
     */
    public static JSONObject JsonFromString(String vString)
    {
        JSONObject tResult = null;

        try
        {
            tResult = new JSONObject(vString);
        }
        catch(JSONException e)
        {
            JsonParseError(vString, e);
        }

        return tResult;
    }

    /****************************************************************/
    /**
     * 功能：Json加载
     */
    public static JSONObject JsonFromUIFile(String vFileName)
    {
        // A null or empty file name returns null without touching the assets.
        if (vFileName == null || vFileName.length() <= 0)
        {
            return null;
        }

        JSONObject tResult = null;

        // 读入
        String tString = "";
        Context tContext = CRAppInfo.gActivity;
        try
        {
            AssetManager am = tContext.getAssets();
            InputStream in = am.open(vFileName);
            // The buffer is sized from available(), and one read call fills as much as it returns.
            byte tByte[] = new byte[in.available()];

            // 读入
            int ret = in.read(tByte);

            // 关闭
            in.close();

            // 转换
            if (ret > 0)
            {
                tString = new String(tByte, 0, ret, "UTF8");
                tResult = new JSONObject(tString);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(JSONException e)
        {
            // tString holds the decoded text by now, so the logged excerpt comes from the file
            // content.
            JsonParseError(tString, e);
        }

        return tResult;
    }
}
