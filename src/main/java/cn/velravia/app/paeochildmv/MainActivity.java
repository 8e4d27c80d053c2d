/*
 * Sets up the shared app frame when the activity is created and starts the app once, building
 * FRMMain from the start callback. It also keeps the screen on and re-applies the system UI
 * setting whenever the window regains focus. Activity results, permission results and key-down
 * events are handed to singleton dispatchers (CRActivityResult, CRPermit, CRKeyEvent) before the
 * base class sees them. Only a key event can stop the base handling, when its dispatcher reports
 * it as handled.
 */
package cn.velravia.app.paeochildmv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.velravia.app.frame.CRActivityResult;
import cn.velravia.app.frame.CRAppInfo;
import cn.velravia.app.frame.CRImageLoader;
import cn.velravia.app.frame.CRKeyEvent;
import cn.velravia.app.frame.CRPermit;
import cn.velravia.app.inc.CDInc;
import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDEventHandler;
import cn.velravia.app.paeochildmv.ui.FRMMain;

/**
 * MainActivity
 * Start Activity
 */

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CDLog._td("================ ================");
        CDLog._td("================ EO Init");
        CDLog._td("================ ================");
        // CRAppInfo is initialised with this activity before any other CRAppInfo call in this
        // class, including the ones inside StartApp.
        CRAppInfo.vInit(this, true, 1920, 1080);
        CRAppInfo.vSetSystemUiVisibility();
        // Keeps the display from turning off for as long as this activity's window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StartApp();
    }

    @Override
    protected void onPause() {
        CDLog._td("Activity.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        CDLog._td("Activity.onResume");
        super.onResume();
    }

    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };

    public void StartApp() {

        // When vCheckStart returns true, startup is skipped entirely, so a repeated onCreate does
        // not set the image type or call vAppStart again.
        if(CRAppInfo.vCheckStart()) {
            return;
        }

        // The default loader type is set before vAppStart, so it is already in place when the
        // callback builds FRMMain.
        CRImageLoader.DEFAULT_TYPE = CDInc.IMAGE_ID;

        CRAppInfo.vAppStart(R.layout.activity_main, new IDEventHandler() {
            @Override
            public void onCallback(Object sender, String name, String type, int flags, Object data, Object extend) {
                // The callback ignores all its arguments, and the new FRMMain is not stored here;
                // constructing it is the whole action.
                new FRMMain();
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus can return with the system bars showing again, so the visibility setting is
        // applied on every gain of focus, not only at creation.
        if( hasFocus ) {
            CRAppInfo.vSetSystemUiVisibility();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 用于处理从其他Activity发回的结果，传递到fragment中使用
        CRActivityResult.GHandle().dispatchActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        CRPermit.GHandle().vDispatchPermitResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CDLog._td("******** onKeyDown = %d", keyCode);

        // A true result means the dispatcher consumed the key, so the base handling such as the
        // default back action is skipped; otherwise it runs as usual.
        if (CRKeyEvent.GHandle().vDispatchKeyEvent("key_down", keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


}
