package cn.velravia.app.util.images;

/**
 * 色彩饱和度设置
 * */
public class CDEditColorSaturation
{
}
