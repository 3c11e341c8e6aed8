/*
 * Calls release() on the app's shared AppData whenever this receiver gets a broadcast; the
 * intent's action is not checked.
 */
package com.sellara.see51.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellara.see51.service.AppData;

public class HomeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("HomeReceiver", "onreceiver home");
    	AppData appData = (AppData)(context.getApplicationContext());
        appData.release();
    }
}
