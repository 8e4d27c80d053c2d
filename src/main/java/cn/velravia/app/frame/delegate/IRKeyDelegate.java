package cn.velravia.app.frame.delegate;

import android.view.KeyEvent;

// on key event
public interface IRKeyDelegate {
    // 按键事件
    boolean vOnKey_Down(int keyCode, KeyEvent event);
}
