/*
 * Player callbacks for start, end and time updates, each carrying the sender and the player's
 * name.
 */
package cn.velravia.app.frame.delegate;

public interface IRPlayerDelegate {
    void  vOnPlayer_UpdateTime(Object pv,String psName,long nTime,long TotalTime,Object vData);
    void vOnPlayer_Start(Object pv,String psName);
    void vOnPlayer_End(Object pv,String psName);
}
