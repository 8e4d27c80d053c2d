/*
 * Callbacks through which a CRImageLoader reports the start, percentage progress, completion or
 * failure of a load.
 */
package cn.velravia.app.frame.delegate;

import cn.velravia.app.frame.CRImageLoader;

// on get image
public interface IRImageDelegate {
    void vOnLoader_Begin(CRImageLoader pLoader);
    void vOnLoader_Progress(CRImageLoader pLoader,int percent);
    void vOnLoader_Complete(CRImageLoader pLoader);
    void vOnLoader_Error(CRImageLoader pLoader);
}
