/*
 * Receiver for progress range, value and completion reports, each tagged with an id and type.
 */
package cn.velravia.app.inc;

public interface IDProgressHandler
{
    public void onProgressRange(int id,String type,float min,float max,Object extra);
    public void onProgressValue(int id,String type,float value,Object extra);
    public void onProgressComplete(int id,String type,boolean cancel,Object extra);
}
