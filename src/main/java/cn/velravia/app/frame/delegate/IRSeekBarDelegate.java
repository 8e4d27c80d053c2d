/*
 * Seek bar callbacks for the begin, change and end of tracking, each given the value, minimum and
 * maximum.
 */
package cn.velravia.app.frame.delegate;

// seek bar delegate
public interface IRSeekBarDelegate {
    void vTrack_Begin(Object sender, String psName, float n, float min, float max);

    void vTrack_Change(Object sender,String psName,float n,float min,float max);

    void vTrack_End(Object sender,String psName,float n,float min,float max);
}
