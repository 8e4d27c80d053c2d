package cn.velravia.app.inc;

/**
 * Callback with sender, event name and type, integer flags and two payload objects.
 */
public interface IDEventHandler
{
    public void onCallback(Object sender,String name,String type,int flags,Object data,Object extend);
}
