/*
 * Camera callbacks: one at initialisation, and one per frame with pixel data, size and stride.
 */
package cn.velravia.app.frame.delegate;

public interface IRCameraDelegate {
    void vOnCamera_Init(Object pvSender);
    void vOnCamera_Frame(Object pvSender,Object texture,Object data, int len,int width,int height,int rowStride, Object format, Object picCallback);
}
