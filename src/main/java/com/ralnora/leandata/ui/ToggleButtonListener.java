/*
 * Starts or stops DataService in response to broadcast actions, using the "serviceEnabled" flag in
 * the "settings" preferences as the record of its state. A toggle action flips that state, while
 * stop and start actions act only when the service is in the opposite state, so a repeated start
 * or stop changes nothing. After each change it sends a local SERVICE_TOGGLED broadcast to
 * listeners in the same app.
 */
package com.ralnora.leandata.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnora.leandata.utils.DeviceUtils;
import com.ralnora.leandata.services.DataService;

public class ToggleButtonListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DeviceUtils.logInfo("LeanData.ToggleButtonListener", "Receiving intent: " + action);

        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Defaults to true, so before any toggle the service counts as running and the first
        // toggle or stop action stops it.
        boolean serviceEnabled = preferences.getBoolean("serviceEnabled", true);
        Intent serviceIntent = new Intent(context, DataService.class);

        if (serviceEnabled && (action.equals("com.ralnora.leandata.INTENT_TOGGLE_SERVICE") || action.equals
                ("com.ralnora.leandata.INTENT_STOP_SERVICE"))) {

            // commit writes the flag synchronously, so it is already stored when the service stops
            // and when listeners get the broadcast.
            editor.putBoolean("serviceEnabled", false).commit();
            context.stopService(serviceIntent);
            localBroadcastManager.sendBroadcast(new Intent("com.ralnora.leandata.SERVICE_TOGGLED"));

        } else if (!serviceEnabled && (action.equals("com.ralnora.leandata.INTENT_TOGGLE_SERVICE") || action.equals
                ("com.ralnora.leandata.INTENT_START_SERVICE"))) {
            // The flag is saved before the start call, so a service reading it at startup sees
            // true.
            editor.putBoolean("serviceEnabled", true).commit();
            // From Android O on, a background app must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent);
            else
                context.startService(serviceIntent);
            localBroadcastManager.sendBroadcast(new Intent("com.ralnora.leandata.SERVICE_TOGGLED"));
        }
    }

}
