/*
 * Broadcast receiver that CDMediaButton names as its media-button target; onReceive only logs that
 * it ran and the intent's action.
 */
package cn.velravia.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.velravia.app.inc.CDLog;

public class CDMediaButtonReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        CDLog._td("**** CDMediaButtonReceiver.onReceive");

        String intentAction = intent.getAction();
        CDLog._td("**** MEDIA_BUTTON: " + intentAction);
    }
}
