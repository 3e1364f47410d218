/*
 * Runs when the app receives a broadcast, logged as boot completed or package replaced, and makes
 * sure the background DataService is running or a disabled-state notification is shown. On each
 * call, onReceive first loads the multi-process preference store. Only if a marker key is missing,
 * it copies known keys from the older "settings" and "data" SharedPreferences files into that
 * store in one committed batch. It then reads the migrated flags and calls startServiceIfEnabled,
 * directly or through restoreService, which chooses between starting the service and posting the
 * notification. The shared preferences field must be set by onReceive before either helper runs.
 */
package com.ralnora.leandata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.utils.DeviceUtils;
import com.ralnora.leandata.utils.PreferencesProvider;

/**
 * No constructor logic; all work starts in onReceive, and the private helpers depend on the field
 * it fills.
 */
public class StartReceiver extends BroadcastReceiver {
    /**
     * Assigned at the start of each onReceive call and null until then, so calling either helper
     * before onReceive would throw a NullPointerException.
     */
    private PreferencesProvider.MultiProcessPreferences preferences;

    /**
     * Has no logic of its own and forwards to startServiceIfEnabled, so both branches at the end
     * of onReceive end in the same enabled check.
     */
    private void restoreService(Context context) {
        startServiceIfEnabled(context);
    }

    /**
     * Reads serviceEnabled with a default of true, so a store with no stored value starts the
     * service rather than showing the notification.
     */
    private void startServiceIfEnabled(Context context) {
        if (preferences.getBoolean("serviceEnabled", true)) {
            Intent dataServiceIntent = new Intent(context, DataService.class);
            // From Android 8.0 a background app may not start a plain service, so
            // startForegroundService is used there, and the platform then expects DataService to
            // call startForeground soon after starting. Older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(dataServiceIntent);
            } else context.startService(dataServiceIntent);
        } else {
            //show notification in disabled state
            if (preferences.getBoolean("showNotification", true) &&
                    !preferences.getBoolean("serviceDisabledFromActivity", false)) {
                // With nothing stored, showNotification defaults to true and
                // serviceDisabledFromActivity to false, so a disabled service still posts the
                // notification. It is skipped only when the service was turned off from the
                // activity or notifications are off. The stored total disabled time, or 0 if
                // absent, is passed along with false.
                DeviceUtils.showNotification(context.getApplicationContext(), false,
                        preferences.getLong("timeDisabledTotal", 0));
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceUtils.logInfo("LeanData.StartReceiver", "BOOT_COMPLETED or ACTION_MY_PACKAGE_REPLACED");

        // Declared outside the migration block but only assigned inside it, and nothing after the
        // block reads it.
        SharedPreferences oldPreferences;

        // Reassigned on every broadcast, using the application context rather than the receiver's
        // context.
        preferences = PreferencesProvider.getPreferences(context.getApplicationContext());
        // Created on every broadcast, but nothing is written unless the migration block below
        // reaches commit.
        PreferencesProvider.PreferencesEditor editor = preferences.edit();

        // The marker key makes the migration run once. It is written in the same batch as the
        // copied values, so if the process dies before commit the marker is still absent and the
        // copy runs again on the next broadcast.
        if (!preferences.contains("updatedTo4.0.0")) {
            //upgrade and convert old prefs to preferences provider
            oldPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // Each key is copied only when present in the old file, so the fallback default in the
            // get call is never what gets written. Keys that were never set stay absent, and later
            // reads use their own defaults, such as true for serviceEnabled.
            if (oldPreferences.contains("serviceEnabled")) {
                editor.putBoolean("serviceEnabled", oldPreferences.getBoolean("serviceEnabled", false));
            }
            if (oldPreferences.contains("checkBoxWifi")) {
                editor.putBoolean("checkBoxWifi", oldPreferences.getBoolean("checkBoxWifi", false));
            }
            if (oldPreferences.contains("checkBoxDisableData")) {
                // The value copied here also drives the first clause of the final condition in
                // onReceive.
                editor.putBoolean("checkBoxDisableData", oldPreferences.getBoolean("checkBoxDisableData", false));
            }
            if (oldPreferences.contains("checkBoxBluetooth")) {
                editor.putBoolean("checkBoxBluetooth", oldPreferences.getBoolean("checkBoxBluetooth", false));
            }
            if (oldPreferences.contains("checkBoxOnlyIfInactive")) {
                editor.putBoolean("checkBoxOnlyIfInactive", oldPreferences.getBoolean("checkBoxOnlyIfInactive", false));
            }
            if (oldPreferences.contains("checkBoxReenableOnUnlock")) {
                editor.putBoolean("checkBoxReenableOnUnlock", oldPreferences.getBoolean("checkBoxReenableOnUnlock", false));
            }
            if (oldPreferences.contains("checkBoxReenableAfterScreenOn")) {
                editor.putBoolean("checkBoxReenableAfterScreenOn", oldPreferences.getBoolean("checkBoxReenableAfterScreenOn", false));
            }
            if (oldPreferences.contains("wakeup")) {
                editor.putBoolean("wakeup", oldPreferences.getBoolean("wakeup", false));
            }
            if (oldPreferences.contains("disableExceptTime")) {
                editor.putBoolean("disableExceptTime", oldPreferences.getBoolean("disableExceptTime", false));
            }
            if (oldPreferences.contains("disableCellularRadioExceptTime")) {
                editor.putBoolean("disableCellularRadioExceptTime", oldPreferences.getBoolean("disableCellularRadioExceptTime", false));
            }
            if (oldPreferences.contains("disableExceptChargingAC")) {
                editor.putBoolean("disableExceptChargingAC", oldPreferences.getBoolean("disableExceptChargingAC", false));
            }
            if (oldPreferences.contains("disableExceptChargingSlow")) {
                editor.putBoolean("disableExceptChargingSlow", oldPreferences.getBoolean("disableExceptChargingSlow", false));
            }
            if (oldPreferences.contains("syncExceptTime")) {
                editor.putBoolean("syncExceptTime", oldPreferences.getBoolean("syncExceptTime", false));
            }
            if (oldPreferences.contains("waitForWifi")) {
                editor.putBoolean("waitForWifi", oldPreferences.getBoolean("waitForWifi", false));
            }
            if (oldPreferences.contains("waitForWifiOnlyLastConnected")) {
                editor.putBoolean("waitForWifiOnlyLastConnected", oldPreferences.getBoolean("waitForWifiOnlyLastConnected", false));
            }
            if (oldPreferences.contains("waitForWifiOnlyLastConnected")) {
                editor.putBoolean("waitForWifiOnlyLastConnected", oldPreferences.getBoolean("waitForWifiOnlyLastConnected", false));
            }
            if (oldPreferences.contains("syncExceptBattery")) {
                editor.putBoolean("syncExceptBattery", oldPreferences.getBoolean("syncExceptBattery", false));
            }
            // The value copied here later decides whether startServiceIfEnabled posts the
            // disabled-state notification.
            if (oldPreferences.contains("showNotification")) {
                editor.putBoolean("showNotification", oldPreferences.getBoolean("showNotification", false));
            }
            if (oldPreferences.contains("disableWiFiExceptLogin")) {
                editor.putBoolean("disableWiFiExceptLogin", oldPreferences.getBoolean("disableWiFiExceptLogin", false));
            }
            if (oldPreferences.contains("disableNetworkLocation")) {
                editor.putBoolean("disableNetworkLocation", oldPreferences.getBoolean("disableNetworkLocation", false));
            }
            // disableGps, disableCellRadio and switchPreferredNetworkMode, copied in this stretch,
            // are three of the flags tested in the final condition of onReceive, along with
            // disableNetworkLocation just above.
            if (oldPreferences.contains("disableGps")) {
                editor.putBoolean("disableGps", oldPreferences.getBoolean("disableGps", false));
            }
            if (oldPreferences.contains("disableCellRadio")) {
                editor.putBoolean("disableCellRadio", oldPreferences.getBoolean("disableCellRadio", false));
            }

            if (oldPreferences.contains("switchPreferredNetworkMode")) {
                editor.putBoolean("switchPreferredNetworkMode", oldPreferences.getBoolean("switchPreferredNetworkMode", false));
            }

            if (oldPreferences.contains("disableCellRadioExceptHasSignal")) {
                editor.putBoolean("disableCellRadioExceptHasSignal", oldPreferences.getBoolean("disableCellRadioExceptHasSignal", false));
            }
            if (oldPreferences.contains("switchNetworkModeExceptGoodSignal")) {
                editor.putBoolean("switchNetworkModeExceptGoodSignal", oldPreferences.getBoolean("switchNetworkModeExceptGoodSignal", false));
            }


            if (oldPreferences.contains("disableExceptTethering")) {
                editor.putBoolean("disableExceptTethering", oldPreferences.getBoolean("disableExceptTethering", false));
            }
            if (oldPreferences.contains("disableExceptGpsInUse")) {
                editor.putBoolean("disableExceptGpsInUse", oldPreferences.getBoolean("disableExceptGpsInUse", false));
            }
            if (oldPreferences.contains("disableExceptBluetoothConnected")) {
                editor.putBoolean("disableExceptBluetoothConnected", oldPreferences.getBoolean("disableExceptBluetoothConnected", false));
            }
            if (oldPreferences.contains("warnCellularRadio")) {
                editor.putBoolean("warnCellularRadio", oldPreferences.getBoolean("warnCellularRadio", false));
            }
            if (oldPreferences.contains("warnWifiScanning")) {
                editor.putBoolean("warnWifiScanning", oldPreferences.getBoolean("warnWifiScanning", false));
            }
            if (oldPreferences.contains("warnNetworkMode")) {
                editor.putBoolean("warnNetworkMode", oldPreferences.getBoolean("warnNetworkMode", false));
            }
            if (oldPreferences.contains("disableExceptRunningApps")) {
                editor.putBoolean("disableExceptRunningApps", oldPreferences.getBoolean("disableExceptRunningApps", false));
            }
            if (oldPreferences.contains("disableWifiExceptSsid")) {
                editor.putBoolean("disableWifiExceptSsid", oldPreferences.getBoolean("disableWifiExceptSsid", false));
            }
            if (oldPreferences.contains("disableBluetoothExceptDevice")) {
                editor.putBoolean("disableBluetoothExceptDevice", oldPreferences.getBoolean("disableBluetoothExceptDevice", false));
            }
            if (oldPreferences.contains("batteryOptimizationWarningShown")) {
                editor.putBoolean("batteryOptimizationWarningShown", oldPreferences.getBoolean("batteryOptimizationWarningShown", false));
            }

            // From here the reads switch to getLong, getInt and getString. Each must match the
            // type originally stored under that key, because Android SharedPreferences throws
            // ClassCastException when a key holds a different type.
            if (oldPreferences.contains("dataCheckAlarmInterval")) {
                editor.putLong("dataCheckAlarmInterval", oldPreferences.getLong("dataCheckAlarmInterval", 0));
            }
            if (oldPreferences.contains("timeFirstOpen")) {
                editor.putLong("timeFirstOpen", oldPreferences.getLong("timeFirstOpen", 0));
            }
            if (oldPreferences.contains("timeRateDialogShown")) {
                editor.putLong("timeRateDialogShown", oldPreferences.getLong("timeRateDialogShown", 0));
            }
            if (oldPreferences.contains("timeUnlockDialogAutoShown")) {
                editor.putLong("timeUnlockDialogAutoShown", oldPreferences.getLong("timeUnlockDialogAutoShown", 0));
            }
            if (oldPreferences.contains("syncDuration")) {
                editor.putInt("syncDuration", oldPreferences.getInt("syncDuration", 0));
            }
            if (oldPreferences.contains("significantTransfer")) {
                editor.putInt("significantTransfer", oldPreferences.getInt("significantTransfer", 0));
            }

            // Hour and minute pairs for each time window are copied as separate ints with no range
            // check, so values such as 23 and 59 are written exactly as the old file held them.
            if (oldPreferences.contains("disableExceptFromHour")) {
                editor.putInt("disableExceptFromHour", oldPreferences.getInt("disableExceptFromHour", 0));
            }
            if (oldPreferences.contains("disableExceptFromMin")) {
                editor.putInt("disableExceptFromMin", oldPreferences.getInt("disableExceptFromMin", 0));
            }
            if (oldPreferences.contains("disableExceptToHour")) {
                editor.putInt("disableExceptToHour", oldPreferences.getInt("disableExceptToHour", 0));
            }
            if (oldPreferences.contains("disableExceptToMin")) {
                editor.putInt("disableExceptToMin", oldPreferences.getInt("disableExceptToMin", 0));
            }
            if (oldPreferences.contains("disableCellularRadioExceptFromHour")) {
                editor.putInt("disableCellularRadioExceptFromHour", oldPreferences.getInt("disableCellularRadioExceptFromHour", 0));
            }
            if (oldPreferences.contains("disableCellularRadioExceptFromMin")) {
                editor.putInt("disableCellularRadioExceptFromMin", oldPreferences.getInt("disableCellularRadioExceptFromMin", 0));
            }
            if (oldPreferences.contains("disableCellularRadioExceptToHour")) {
                editor.putInt("disableCellularRadioExceptToHour", oldPreferences.getInt("disableCellularRadioExceptToHour", 0));
            }
            if (oldPreferences.contains("disableCellularRadioExceptToMin")) {
                editor.putInt("disableCellularRadioExceptToMin", oldPreferences.getInt("disableCellularRadioExceptToMin", 0));
            }

            if (oldPreferences.contains("syncExceptFromHour")) {
                editor.putInt("syncExceptFromHour", oldPreferences.getInt("syncExceptFromHour", 0));
            }
            if (oldPreferences.contains("syncExceptFromMin")) {
                editor.putInt("syncExceptFromMin", oldPreferences.getInt("syncExceptFromMin", 0));
            }
            if (oldPreferences.contains("syncExceptToHour")) {
                editor.putInt("syncExceptToHour", oldPreferences.getInt("syncExceptToHour", 0));
            }
            if (oldPreferences.contains("syncExceptToMin")) {
                editor.putInt("syncExceptToMin", oldPreferences.getInt("syncExceptToMin", 0));
            }
            if (oldPreferences.contains("waitForWifiSeconds")) {
                editor.putInt("waitForWifiSeconds", oldPreferences.getInt("waitForWifiSeconds", 0));
            }
            // The value is read under the key syncExcepBelowBatteryLevel and written under
            // syncExceptBelowBatteryLevel, so code reading the new store must use the second name.
            if (oldPreferences.contains("syncExcepBelowBatteryLevel")) {
                editor.putInt("syncExceptBelowBatteryLevel", oldPreferences.getInt("syncExcepBelowBatteryLevel", 0));
            }
            if (oldPreferences.contains("preferredNetworkMode")) {
                editor.putInt("preferredNetworkMode", oldPreferences.getInt("preferredNetworkMode", 0));
            }
            // String values are copied whole. The "" fallback is never written because of the
            // contains check, so an absent key stays absent rather than becoming an empty string.
            if (oldPreferences.contains("runningAppExceptions")) {
                editor.putString("runningAppExceptions", oldPreferences.getString("runningAppExceptions", ""));
            }
            if (oldPreferences.contains("ssidExceptions")) {
                editor.putString("ssidExceptions", oldPreferences.getString("ssidExceptions", ""));
            }
            if (oldPreferences.contains("bluetoothDeviceExceptions")) {
                editor.putString("bluetoothDeviceExceptions", oldPreferences.getString("bluetoothDeviceExceptions", ""));
            }

            // timeDisabledTotal is the only key taken from the separate "data" file. It lands in
            // the same store, where startServiceIfEnabled reads it for the notification.
            SharedPreferences oldDataPrefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            if (oldDataPrefs.contains("timeDisabledTotal")) {
                editor.putLong("timeDisabledTotal", oldDataPrefs.getLong("timeDisabledTotal", 0));
            }

            editor.putBoolean("updatedTo4.0.0", true);
            // None of the values put into the editor above reach the store before this call.
            editor.commit();

            // This log line runs after commit regardless of the value commit returns.
            DeviceUtils.logInfo("LeanData.StartReceiver", "Updated prefs!");
        }


        // On API 21 or later with checkBoxDisableData never stored, its default of true makes the
        // first clause true and restoreService runs. On API 19 with the other four flags false,
        // the else branch runs. Either way startServiceIfEnabled makes the final choice from
        // serviceEnabled, which may just have been migrated.
        if ((Build.VERSION.SDK_INT >= 21 && preferences.getBoolean("checkBoxDisableData", true))
                || preferences.getBoolean("disableNetworkLocation", false)
                || preferences.getBoolean("disableGps", false)
                || preferences.getBoolean("disableCellRadio", false)
                || preferences.getBoolean("switchPreferredNetworkMode", false)) {
            restoreService(context);
        } else {
            // Also reached when every listed option is off; the service can still start here
            // because serviceEnabled is checked separately from these flags.
            startServiceIfEnabled(context);
        }
    }
}
