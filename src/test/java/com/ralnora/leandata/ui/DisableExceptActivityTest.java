/*
 * Robolectric tests for the screen that sets which conditions keep connections from being
 * disabled. Each test builds the activity, which binds to the real DataService set up by
 * ScreenTest. It then clicks a check box, a clickable span or a dialog button and drains the main
 * looper. Finally it checks the stored preference and the matching private field of the service,
 * read by reflection. Preferences are always seeded through editor before the activity is built,
 * so that onCreate reads them. Dialogs are found by fragment tag, and warnings by the "id"
 * argument of any WarningDialogFragment.
 */
package com.ralnora.leandata.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.dialogs.WarningDialogFragment;
import com.ralnora.leandata.ui.models.RunningAppExceptionListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisableExceptActivityTest extends ScreenTest {
    /**
     * setup() runs create, start, resume and visible, so views are laid out and the service bind
     * request has already been made when this returns.
     */
    private DisableExceptActivity open() {
        return Robolectric.buildActivity(DisableExceptActivity.class).setup().get();
    }

    /**
     * Throws NullPointerException if no fragment with that tag exists, so a dialog that failed to
     * open fails the test here rather than at a later view lookup.
     */
    private static Dialog dialog(DisableExceptActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Scans every attached fragment instead of one tag, because the match is on the "id" argument;
     * a WarningDialogFragment shown without arguments would throw here.
     */
    private static boolean warningShown(DisableExceptActivity activity, int id) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof WarningDialogFragment && f.getArguments().getInt("id") == id)
                return true;
        return false;
    }

    @Test
    public void opensFromSettingsWithStoredOptions() {
        // 10240 bytes is expected on screen as "10 kB/s" (10240 / 1024 = 10), and the to-time 6 h
        // 20 min as "6:20". disableExceptChargingSlow is left unset on purpose, so the check at
        // the end sees its default.
        editor.putBoolean("checkBoxOnlyIfInactive", false).putInt("significantTransfer", 10240)
                .putBoolean("disableExceptTime", true).putInt("disableExceptToHour", 6).putInt("disableExceptToMin", 20)
                .putBoolean("disableWifiExceptSsid", true).putBoolean("disableExceptChargingAC", false).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        while (shadowOf(settings).getNextStartedActivity() != null) ;
        // Index 1 is the second clickable span of that text, the one that launches the exception
        // screen.
        clickSpan((TextView) settings.findViewById(R.id.textView_disable_after_time), 1);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DisableExceptActivity.class.getName(), intent.getComponent().getClassName());

        // Building with the captured intent reproduces the launch from settings rather than a bare
        // start.
        DisableExceptActivity a = Robolectric.buildActivity(DisableExceptActivity.class, intent).setup().get();
        CheckBox onlyIfActive = a.findViewById(R.id.checkBox_except_if_active);
        assertFalse(onlyIfActive.isChecked());
        assertTrue(onlyIfActive.getText().toString().contains("10 kB/s"));
        CheckBox exceptTime = a.findViewById(R.id.checkBox_disable_except_time);
        assertTrue(exceptTime.isChecked());
        assertTrue(exceptTime.getText().toString().contains("6:20"));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox_disable_wifi_except_ssid)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBox_disable_except_charging_AC)).isChecked());
        // This key was never seeded, so the box being ticked shows that slow charging defaults to
        // on.
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox_disable_except_charging_slow)).isChecked());
    }

    @Test
    public void exceptionOptionsAreStoredAndSent() throws Exception {
        // ids, keys and fields are parallel arrays: index i of each names the same option. Field
        // names differ from keys in places (checkBoxOnlyIfInactive is onlyIfInactive,
        // disableWiFiExceptLogin is disableWifiExceptLogin), so a new option must be added to all
        // three at the same index.
        int[] ids = {R.id.checkBox_except_if_active, R.id.checkBox_disable_except_time,
                R.id.checkBox_disable_cellular_radio_except_time, R.id.checkBox_disable_wifi_except_login,
                R.id.checkBox_disable_wifi_except_ssid, R.id.checkBox_disable_except_if_in_use_gps,
                R.id.checkBox_disable_except_if_has_signal, R.id.checkBox_switch_network_type_except_good_signal,
                R.id.checkBox_disable_except_charging_AC, R.id.checkBox_disable_except_charging_slow,
                R.id.checkBox_disable_except_tethering};
        String[] keys = {"checkBoxOnlyIfInactive", "disableExceptTime", "disableCellularRadioExceptTime",
                "disableWiFiExceptLogin", "disableWifiExceptSsid", "disableExceptGpsInUse", "disableCellRadioExceptHasSignal",
                "switchNetworkModeExceptGoodSignal", "disableExceptChargingAC", "disableExceptChargingSlow", "disableExceptTethering"};
        String[] fields = {"onlyIfInactive", "disableExceptTime", "disableCellularRadioExceptTime", "disableWifiExceptLogin",
                "disableWifiExceptSsid", "disableExceptGpsInUse", "disableCellRadioExceptHasSignal",
                "switchNetworkModeExceptGoodSignal", "disableExceptChargingAc", "disableExceptChargingSlow", "disableExceptTethering"};
        DisableExceptActivity a = open();
        for (int i = 0; i < ids.length; i++) {
            CheckBox box = a.findViewById(ids[i]);
            box.performClick();
            idle();
            // The default is the opposite of the box state, so a key that was never written always
            // fails the check. For example, a newly ticked box with no stored key reads false
            // against true.
            assertEquals(keys[i], box.isChecked(), prefs.getBoolean(keys[i], !box.isChecked()));
            // serviceField returns a boxed value, so the boolean is boxed too and compared with
            // equals.
            assertEquals(fields[i], box.isChecked(), serviceField(fields[i]));
        }

        // The single click in the loop left the GPS option ticked, which is the state the
        // permission result must undo.
        CheckBox gps = a.findViewById(R.id.checkBox_disable_except_if_in_use_gps);
        assertTrue(gps.isChecked());
        // Request code 1 with a denied fine-location result must untick the GPS option, clear its
        // preference and tell the service.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(gps.isChecked());
        assertFalse(prefs.getBoolean("disableExceptGpsInUse", true));
        assertEquals(false, serviceField("disableExceptGpsInUse"));
    }

    @Test
    public void bluetoothOptionsExcludeEachOther() throws Exception {
        DisableExceptActivity a = open();
        CheckBox connected = a.findViewById(R.id.checkBox_disable_except_if_connected_bluetooth);
        CheckBox devices = a.findViewById(R.id.checkBox_disable_bluetooth_except_device);
        // Ticking the device-list option unticks the connected-device option, stores both keys and
        // updates the service, and the reverse click at the end undoes all of it.
        assertTrue(connected.isChecked());
        devices.performClick();
        idle();
        assertFalse(connected.isChecked());
        assertTrue(prefs.getBoolean("disableBluetoothExceptDevice", false));
        assertFalse(prefs.getBoolean("disableExceptBluetoothConnected", true));
        assertEquals(false, serviceField("disableExceptBluetoothConnected"));

        connected.performClick();
        idle();
        assertFalse(devices.isChecked());
        assertFalse(prefs.getBoolean("disableBluetoothExceptDevice", true));
        assertTrue(prefs.getBoolean("disableExceptBluetoothConnected", false));
        assertEquals(false, serviceField("disableBluetoothExceptDevice"));
        assertEquals(true, serviceField("disableExceptBluetoothConnected"));
    }

    @Test
    public void transferDialogStoresSignificantTransferInBytes() throws Exception {
        DisableExceptActivity a = open();
        CheckBox onlyIfActive = a.findViewById(R.id.checkBox_except_if_active);
        // Span 0 of the option text opens the numeric dialog tagged "dialogTimeout", prefilled
        // with 5 when nothing is stored.
        clickSpan(onlyIfActive, 0);
        Dialog dialog = dialog(a, "dialogTimeout");
        EditText value = dialog.findViewById(R.id.editText_value);
        assertEquals("5", value.getText().toString());
        value.setText("2");
        dialog.findViewById(R.id.textView_button_positive).performClick();
        idle();
        // The dialog value is in kB and is stored in bytes: 2 × 1024 = 2048. The label is
        // rewritten to "2 kB/s" from the same value.
        assertEquals(2048, prefs.getInt("significantTransfer", 0));
        assertTrue(onlyIfActive.getText().toString().contains("2 kB/s"));
        assertEquals(2048, serviceField("significantTransfer"));
    }

    @Test
    public void exceptionTimePickersStoreTimes() throws Exception {
        DisableExceptActivity a = open();
        // Each box appears twice because its text holds two spans, and i % 2 picks span 0 for the
        // from-time and span 1 for the to-time. defaults holds the hour each picker shows when
        // nothing is stored.
        int[] boxes = {R.id.checkBox_disable_except_time, R.id.checkBox_disable_except_time,
                R.id.checkBox_disable_cellular_radio_except_time, R.id.checkBox_disable_cellular_radio_except_time};
        String[] keys = {"disableExceptFrom", "disableExceptTo", "disableCellularRadioExceptFrom", "disableCellularRadioExceptTo"};
        int[] defaults = {9, 17, 7, 1};
        for (int i = 0; i < keys.length; i++) {
            clickSpan((TextView) a.findViewById(boxes[i]), i % 2);
            // getLatestDialog returns the picker opened by this iteration's click.
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals(keys[i], defaults[i], shadowOf(picker).getHourOfDay());
            // Sets hour 10 + i and minute 5 × i, so the last pass (i = 3) stores 13:15 under
            // disableCellularRadioExceptToHour/Min.
            picker.updateTime(10 + i, 5 * i);
            picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(keys[i], 10 + i, prefs.getInt(keys[i] + "Hour", -1));
            assertEquals(keys[i], 5 * i, prefs.getInt(keys[i] + "Min", -1));
            assertEquals(keys[i], 10 + i, serviceField(keys[i] + "Hour"));
            assertEquals(keys[i], 5 * i, serviceField(keys[i] + "Min"));
        }
    }

    @Test
    public void runningAppsOptionNeedsUsageAccessAndRoot() {
        DisableExceptActivity a = open();
        CheckBox apps = a.findViewById(R.id.checkBox_except_if_apps_running);
        apps.performClick();
        idle();
        // With no usage events the click shows warning 4 and leaves the box unticked. The
        // preference is never written, so contains() returns false, not just a false value.
        assertTrue(warningShown(a, 4));
        assertFalse(apps.isChecked());
        assertFalse(prefs.contains("disableExceptRunningApps"));

        // A foreground event one second old changes the outcome to warning 5, still without
        // ticking the box or writing the key.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.mail",
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        apps.performClick();
        idle();
        assertTrue(warningShown(a, 5));
        assertFalse(apps.isChecked());
        assertFalse(prefs.contains("disableExceptRunningApps"));
    }

    @Test
    public void ssidDialogSavesTickedNetworksAsJson() throws Exception {
        // One saved network is seeded and two configured networks are added, giving three rows.
        editor.putString("ssidExceptions", "[{\"enabled\":true,\"SSID\":\"\\\"Saved\\\"\"}]").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : new String[]{"\"Work\"", "\"Home\""}) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            wifi.addNetwork(config);
        }
        DisableExceptActivity a = open();
        clickSpan((TextView) a.findViewById(R.id.checkBox_disable_wifi_except_ssid), 0);
        Dialog dialog = dialog(a, "SsidExceptionsDialog");
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // The expected JSON shows that the click on row 0 ticked the Home network, that the
        // unticked Work network is left out, and that the saved entry comes after Home.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.findViewById(R.id.textView_button_positive).performClick();
        idle();
        assertEquals("[{\"enabled\":true,\"SSID\":\"\\\"Home\\\"\"},{\"enabled\":true,\"SSID\":\"\\\"Saved\\\"\"}]",
                prefs.getString("ssidExceptions", ""));
        assertEquals(2, ((List<?>) serviceField("ssidExceptions")).size());
    }

    @Test
    public void runningAppsDialogSavesTickedAppsAsJson() throws Exception {
        // One saved app is seeded, and a package with a MAIN/LAUNCHER activity is installed so it
        // appears among the launchable apps.
        editor.putString("runningAppExceptions", "[{\"enabled\":true,\"packageName\":\"com.saved.app\",\"appName\":\"Saved\"}]").commit();
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        ComponentName launcher = new ComponentName(mail.packageName, "com.example.mail.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The AsyncTask executor is swapped before the activity is built so the app list load is
        // held back. While it waits the list is GONE, and it turns VISIBLE only after runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DisableExceptActivity a = open();
        clickSpan((TextView) a.findViewById(R.id.checkBox_except_if_apps_running), 0);
        Dialog dialog = dialog(a, "RunningAppExceptionsDialog");
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals(View.GONE, list.getVisibility());
        background.runAll();
        // runAll only runs the background work; idle then delivers its result on the main looper.
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("com.example.mail", ((RunningAppExceptionListItem) list.getAdapter().getItem(1)).getPackageName());
        // Clicks the row's inner layout, the view that carries the toggle, so row 1 (the installed
        // package) becomes ticked.
        list.getAdapter().getView(1, null, list).findViewById(R.id.layout_listview_running_app_exception).performClick();
        dialog.findViewById(R.id.textView_button_positive).performClick();
        idle();
        String json = prefs.getString("runningAppExceptions", "");
        // The JSON itself is the failure message. It must hold the new and the saved package and
        // never the app's own package name.
        assertTrue(json, json.contains("com.example.mail") && json.contains("com.saved.app") && !json.contains("com.ralnora.leandata"));
        assertEquals(2, ((List<?>) serviceField("runningAppExceptions")).size());
    }
}
