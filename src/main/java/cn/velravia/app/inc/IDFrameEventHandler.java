/*
 * Callback receiving an event type with data and extra payload objects.
 */
package cn.velravia.app.inc;

public interface IDFrameEventHandler
{
    public void onCallback(String type,Object data,Object extra);
}
