/*
 * Flips the background data service on or off in response to start, stop or toggle broadcasts,
 * keeping the stored "serviceEnabled" flag in step with whether DataService runs. Each change
 * writes the flag first, then stops or starts the service, then sends a local "SERVICE_TOGGLED"
 * broadcast so listeners in the same process can refresh.
 */
package com.ralnora.leandata.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.utils.DeviceUtils;
import com.ralnora.leandata.utils.PreferencesProvider;

public class ToggleBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DeviceUtils.logInfo("LeanData.ToggleBroadcastReceiver", "Receiving intent: " + action);
        PreferencesProvider.MultiProcessPreferences prefs = PreferencesProvider.getPreferences(context.getApplicationContext());
        PreferencesProvider.PreferencesEditor editor = prefs.edit();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // A missing flag counts as enabled, so on a fresh install the first toggle stops the
        // service.
        boolean serviceEnabled = prefs.getBoolean("serviceEnabled", true);

        // A stop request while already stopped, or a start request while already running, matches
        // neither branch and is ignored, while a toggle always matches exactly one branch.
        if(serviceEnabled && (action.equals("com.ralnora.leandata.INTENT_TOGGLE_SERVICE") || action.equals("com.ralnora.leandata.INTENT_STOP_SERVICE"))) {
            // commit() writes synchronously, so the flag is stored before the service stops and
            // before listeners react to the broadcast.
            editor.putBoolean("serviceEnabled", false).commit();
            Intent stopIntent = new Intent(context, DataService.class);
            context.stopService(stopIntent);
            Intent broadcastIntent = new Intent("com.ralnora.leandata.SERVICE_TOGGLED");
            broadcastManager.sendBroadcast(broadcastIntent);

        } else if(!serviceEnabled && (action.equals("com.ralnora.leandata.INTENT_TOGGLE_SERVICE") || action.equals("com.ralnora.leandata.INTENT_START_SERVICE"))) {
            editor.putBoolean("serviceEnabled", true).commit();
            Intent startIntent = new Intent(context, DataService.class);
            // From Android O the service has to be started as a foreground service, and older
            // versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(startIntent);
            else
                context.startService(startIntent);
            Intent broadcastIntent = new Intent("com.ralnora.leandata.SERVICE_TOGGLED");
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
