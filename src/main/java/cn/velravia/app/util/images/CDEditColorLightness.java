package cn.velravia.app.util.images;

/**
 * 色彩亮度设置
 * */
public class CDEditColorLightness
{
}
