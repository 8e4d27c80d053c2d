package cn.velravia.app.frame;

//-----------------------------------------------------------------------
public class CVSelect
{
}
