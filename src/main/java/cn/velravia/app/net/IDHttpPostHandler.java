/*
 * Receives the raw reply text of a post together with its event id.
 */
package cn.velravia.app.net;

public interface IDHttpPostHandler
{
    public abstract class CDHttpPostHandler implements IDHttpPostHandler
    {
    }
    public void onNetData(int eventID,String data);
}
