package cn.velravia.app.inc;

/**
 * Callback with sender, event type and name, integer flags and two payload objects.
 */
public interface IDEventHandler
{
    public void onCallback(Object sender,String type,String name,int flags,Object data,Object extend);
}
