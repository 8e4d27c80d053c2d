/*
 * Shared constants and small conversion helpers: image source type codes, seconds-based Date
 * conversion, byte-to-hex text, date formatting, hex text to int, and mapping of layout keywords
 * to ImageView scale types and Android Gravity flags. All methods are static and keep no state.
 * Each string-keyed mapper switches on its argument, so a null string throws NullPointerException.
 * Unknown words fall back to a default: IMAGE_RES for image types, FIT_XY for scale, NO_GRAVITY
 * for alignment, and 0 for String2Gravity.
 */
package cn.velravia.app.inc;

import android.view.Gravity;
import android.widget.ImageView.ScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 功能：全局定义
 */
public class CDInc
{

    // 缓冲大小
    public static final int BUFFER_SIZE_1K = 1024;

    // 最大循环
    public static final int MAX_LOOP_COUNT = 0x0001FFFF;

    // Url资源
    public static final int IMAGE_URL = 1;
    // 扩展资源
    public static final int IMAGE_FILE_EXT = 2;
    // 资源
    public static final int IMAGE_RES = 3;
    // id
    public static final int IMAGE_ID = 4;
    // 内容
    public static final int IMAGE_CONTENT = 5;

    // 创建图片
    public static final int IMAGE_CREATE = 11;

    // 临时
    public static final int IMAGE_TEMP = 12;

    /****************************************************************/
    /**
     * 功能：Double与Date转换
     */
    public static final Date Double2Date(double vValue)
    {
        // The value is in seconds; multiplying by 1000 gives milliseconds, and the cast drops any
        // fraction, so 1.5 becomes 1500 ms.
        return new Date((long) (vValue * 1000));
    }

    public static final double Date2Double(Date vDate)
    {
        double tValue = vDate.getTime();
        // Divides in double so sub-second milliseconds are kept: 1500 ms gives 1.5.
        return tValue / 1000;
    }

    /****************************************************************/
    /**
     * 功能：字节转为十六进制字符串
     */
    public static final String Hex2String(byte[] vHex, int vOffset, int vCount)
    {
        int tCount;
        int tOffset;
        StringBuffer tValue;

        // A count of zero or less means every byte from vOffset to the end of the array.
        if (vCount <= 0)
        {
            tCount = vHex.length - vOffset;
        }
        else
        {
            tCount = vCount;
        }

        // 长度
        tValue = new StringBuffer(tCount * 2);

        // 填充
        tCount += vOffset;
        // tCount now holds the end index, so the loop covers vOffset up to vOffset plus the count.
        for (tOffset = vOffset; tOffset < tCount; ++tOffset)
        {
            int tByte = vHex[tOffset] & 0xFF;
            // Integer.toHexString gives no leading zero, so one is added for values below 16; for
            // example 0x0A becomes "0A".
            if (tByte < 0x10)
            {
                tValue.append('0');
            }
            tValue.append(Integer.toHexString(tByte));
        }

        // Upper-cased, so bytes 0x0A, 0xFF give "0AFF".
        return tValue.toString().toUpperCase();
    }

    /****************************************************************/
    /**
     * 功能：日期转字符串
     */
    public static String Date2String(Date vDate)
    {
        // Fixed pattern with the Chinese locale; each call builds its own formatter.
        SimpleDateFormat tFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
        return tFormat.format(vDate);
    }

    public static String Date2String(Date vDate, String vFormat)
    {
        SimpleDateFormat tFormat = new SimpleDateFormat(vFormat, Locale.CHINA);
        return tFormat.format(vDate);
    }

    /****************************************************************/
    /**
     * 功能：Hex字符串转Hex
     */
    public static int String2Hex(String vValue)
    {
        if (vValue == null)
        {
            return 0;
        }

        int tResult = 0;
        try
        {
            // Parsed as a long and then cast, so eight hex digits with the top bit set keep all 32
            // bits; "FFFFFFFF" gives -1. Surrounding spaces are trimmed, and on invalid text the
            // trace is printed and 0 is returned.
            tResult = (int) Long.parseLong(vValue.trim(), 16);
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        return tResult;
    }

    public static final int String2ImageType(String vValue)
    {
        switch (vValue)
        {
        case "id":
            return IMAGE_ID;
        case "res":
            return IMAGE_RES;
        case "ext":
            return IMAGE_FILE_EXT;
        case "url":
            return IMAGE_URL;
        case "create":
            return IMAGE_CREATE;
        case "content":
            return IMAGE_CONTENT;
        }
        // Any other word, including an empty string, maps to IMAGE_RES.
        return IMAGE_RES;
    }

    public static final ScaleType String2ImageScale(String vValue)
    {
        ScaleType tScaleType;

        switch (vValue)
        {
        case "fill":
            tScaleType = ScaleType.FIT_XY;
            break;
        case "center":
            tScaleType = ScaleType.FIT_CENTER;
            break;
        case "none":
            tScaleType = ScaleType.CENTER;
            break;
        case "zoom":
            tScaleType = ScaleType.CENTER_CROP;
            break;
        // Unknown words get the same result as "fill".
        default:
            tScaleType = ScaleType.FIT_XY;
            break;
        }

        return tScaleType;
    }

    public static final int String2AlignV(String vValue)
    {
        int tAlignV;
        switch (vValue)
        {
        case "top":
            tAlignV = Gravity.TOP;
            break;
        case "bottom":
            tAlignV = Gravity.BOTTOM;
            break;
        case "center":
            tAlignV = Gravity.CENTER_VERTICAL;
            break;
        // Unknown words give NO_GRAVITY, so the vertical alignment is left unset.
        default:
            tAlignV = Gravity.NO_GRAVITY;
            break;
        }
        return tAlignV;
    }

    public static final int String2AlignH(String vValue)
    {
        int tAlignH;
        switch (vValue)
        {
        case "left":
            tAlignH = Gravity.LEFT;
            break;
        case "right":
            tAlignH = Gravity.RIGHT;
            break;
        case "center":
            tAlignH = Gravity.CENTER_HORIZONTAL;
            break;
        default:
            tAlignH = Gravity.NO_GRAVITY;
            break;
        }
        return tAlignH;
    }

    public static final int String2Gravity(String vGravity)
    {
        // Names match the Gravity constant names exactly and are case-sensitive; an unmatched name
        // leaves 0, which equals Gravity.NO_GRAVITY.
        int tInt = 0;

        switch (vGravity)
        {
        case "NO_GRAVITY":
            tInt = Gravity.NO_GRAVITY;
            break;
        case "AXIS_SPECIFIED":
            tInt = Gravity.AXIS_SPECIFIED;
            break;
        case "AXIS_PULL_BEFORE":
            tInt = Gravity.AXIS_PULL_BEFORE;
            break;
        case "AXIS_PULL_AFTER":
            tInt = Gravity.AXIS_PULL_AFTER;
            break;
        case "AXIS_CLIP":
            tInt = Gravity.AXIS_CLIP;
            break;
        case "AXIS_X_SHIFT":
            tInt = Gravity.AXIS_X_SHIFT;
            break;
        case "AXIS_Y_SHIFT":
            tInt = Gravity.AXIS_Y_SHIFT;
            break;
        case "CENTER_VERTICAL":
            tInt = Gravity.CENTER_VERTICAL;
            break;
        case "FILL_VERTICAL":
            tInt = Gravity.FILL_VERTICAL;
            break;
        case "CENTER":
            tInt = Gravity.CENTER;
            break;
        case "FILL":
            tInt = Gravity.FILL;
            break;
        case "VERTICAL_GRAVITY_MASK":
            tInt = Gravity.VERTICAL_GRAVITY_MASK;
            break;
        case "CENTER_HORIZONTAL":
            tInt = Gravity.CENTER_HORIZONTAL;
            break;
        case "FILL_HORIZONTAL":
            tInt = Gravity.FILL_HORIZONTAL;
            break;
        case "HORIZONTAL_GRAVITY_MASK":
            tInt = Gravity.HORIZONTAL_GRAVITY_MASK;
            break;
        case "LEFT":
            tInt = Gravity.LEFT;
            break;
        case "RIGHT":
            tInt = Gravity.RIGHT;
            break;
        case "TOP":
            tInt = Gravity.TOP;
            break;
        case "BOTTOM":
            tInt = Gravity.BOTTOM;
            break;
        case "START":
            tInt = Gravity.START;
            break;
        case "END":
            tInt = Gravity.END;
            break;
        case "CLIP_VERTICAL":
            tInt = Gravity.CLIP_VERTICAL;
            break;
        case "CLIP_HORIZONTAL":
            tInt = Gravity.CLIP_HORIZONTAL;
            break;
        case "RELATIVE_HORIZONTAL_GRAVITY_MASK":
            tInt = Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            break;
        case "RELATIVE_LAYOUT_DIRECTION":
            tInt = Gravity.RELATIVE_LAYOUT_DIRECTION;
            break;
        case "DISPLAY_CLIP_VERTICAL":
            tInt = Gravity.DISPLAY_CLIP_VERTICAL;
            break;
        case "DISPLAY_CLIP_HORIZONTAL":
            tInt = Gravity.DISPLAY_CLIP_HORIZONTAL;
            break;
        }
        return tInt;
    }

}
