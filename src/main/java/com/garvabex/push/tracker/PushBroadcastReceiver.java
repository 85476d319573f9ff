/*
 * Forwards every received broadcast, with its component replaced, to PushIntentService in the same
 * package, which handles it on a worker thread.
 */
package com.garvabex.push.tracker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PushBroadcastReceiver extends BroadcastReceiver {

    Intent broadcastIntent = new Intent();

    @Override
    public void onReceive(Context context, Intent intent) {
        //context.startService() will trigger your onHandleIntent() function
        context.startService(intent.setComponent(new ComponentName(context.getPackageName(),
                PushIntentService.class.getName())));
    }

}
