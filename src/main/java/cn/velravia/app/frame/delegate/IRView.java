/*
 * Common view contract that CVCameraTexture implements: name and EORInfo access, float rect, size
 * and position setters, and visibility and enabled getters and setters.
 */
package cn.velravia.app.frame.delegate;

import cn.velravia.app.frame.EORInfo;

// view
public interface IRView {
    String vGetName();
    EORInfo vGetInfo();

    void vSetRect(float pnLeft, float pnTop, float pnWidth, float pnHeight);
    void vSetSize(float pnWidth, float pnHeight);
    void vSetPos(float pnLeft, float pnTop);
    void vSetVisible(boolean pbVisible);
    void vSetEnable(boolean isEnable);

    boolean vGetVisible();
    boolean vGetEnable();
}
