/*
 * Robolectric tests for the main settings screen. They cover stored options shown on open, check
 * boxes written to preferences and to the bound DataService, and numeric and time dialogs with
 * their unit conversions and bounds. They also cover the toolbar service switch, drawer
 * navigation, the locked-state upgrade prompts, the rate reminder and the warning dialogs. The
 * tests share ScreenTest's service and preferences. Numeric dialogs can be opened directly through
 * showValueDialog under the "dialogTimeout" tag used by the screen, and enterValues then fills and
 * confirms whichever one is showing.
 */
package com.ralnora.leandata.ui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.ui.dialogs.AboutDialogFragment;
import com.ralnora.leandata.ui.dialogs.DonateDialog;
import com.ralnora.leandata.ui.dialogs.NetworkTypeDialog;
import com.ralnora.leandata.ui.dialogs.NumericalValueDialog;
import com.ralnora.leandata.ui.dialogs.UpgradeDialog;
import com.ralnora.leandata.ui.dialogs.WarningDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ScreenTest {
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Returns null when no fragment with that tag is attached.
     */
    private static Fragment shown(SettingsActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Asserts that the numeric dialog did not open and that the upgrade dialog did; the cast fails
     * if the tag holds another type.
     */
    private static UpgradeDialog upgradeInsteadOfValueDialog(SettingsActivity activity) {
        assertNull(shown(activity, "dialogTimeout"));
        return (UpgradeDialog) shown(activity, "UpgradeDialog");
    }

    /**
     * Returns the first warning whose "id" argument matches, or null.
     */
    private static WarningDialogFragment warning(SettingsActivity activity, int id) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof WarningDialogFragment && f.getArguments().getInt("id") == id)
                return (WarningDialogFragment) f;
        return null;
    }

    /**
     * The id selects the setting, as shown by the asserts: 1 is the disable-after interval, 2 the
     * wakeup interval with the sync duration, 4 the battery level and 5 the Wi-Fi wait. value and
     * value2 are the original values in stored units.
     */
    private static void showValueDialog(SettingsActivity activity, int id, long value, long value2) {
        NumericalValueDialog dialog = new NumericalValueDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putLong("originalValue", value);
        args.putLong("originalValue2", value2);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "dialogTimeout");
        idle();
    }

    private static void enterValues(SettingsActivity activity, String value, String value2) {
        Dialog dialog = ((NumericalValueDialog) shown(activity, "dialogTimeout")).getDialog();
        ((EditText) dialog.findViewById(R.id.editText_value)).setText(value);
        // A null value2 leaves the second field untouched for dialogs that have only one.
        if (value2 != null)
            ((EditText) dialog.findViewById(R.id.editText_second_value)).setText(value2);
        dialog.findViewById(R.id.textView_button_positive).performClick();
        idle();
    }

    @Test
    public void opensWithStoredOptions() {
        // checkBoxReenableOnUnlock false is shown as radio_after_screen_on ticked, so the radio is
        // the inverse of the key. The battery text is checked exactly, showing the format "Except
        // below N% battery".
        editor.putBoolean("checkBoxWifi", false).putBoolean("checkBoxReenableOnUnlock", false)
                .putBoolean("syncExceptTime", true).putInt("syncExceptFromHour", 2).putInt("syncExceptFromMin", 45)
                .putBoolean("syncExceptBattery", true).putInt("syncExceptBelowBatteryLevel", 30)
                .putBoolean("waitForWifi", true).putInt("waitForWifiSeconds", 25).commit();
        SettingsActivity a = open();
        assertFalse(((CheckBox) a.findViewById(R.id.checkBox_wifi)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.radio_after_screen_on)).isChecked());
        CheckBox exceptTime = a.findViewById(R.id.checkBox_sync_except_time);
        assertTrue(exceptTime.isChecked());
        assertTrue(exceptTime.getText().toString().contains("2:45"));
        CheckBox battery = a.findViewById(R.id.checkBox_sync_except_battery);
        assertTrue(battery.isChecked());
        assertEquals("Except below 30% battery", battery.getText().toString());
        CheckBox waitWifi = a.findViewById(R.id.checkBox_wait_for_wifi);
        assertTrue(waitWifi.isChecked());
        assertTrue(waitWifi.getText().toString().contains("25 sec"));
    }

    @Test
    public void tickedOptionsAreStoredAndSentOnceServiceConnects() throws Exception {
        int[] ids = {R.id.checkBox_wifi, R.id.checkBox_bluetooth, R.id.checkBox_sync, R.id.checkBox_sync_except_time,
                R.id.checkBox_sync_except_battery, R.id.checkBox_wait_for_wifi, R.id.checkBox_wait_for_wifi_only_last_connected,
                R.id.radio_after_screen_on};
        String[] keys = {"checkBoxWifi", "checkBoxBluetooth", "wakeup", "syncExceptTime", "syncExceptBattery",
                "waitForWifi", "waitForWifiOnlyLastConnected", "checkBoxReenableOnUnlock"};
        String[] fields = {"wifiDisableEnabled", "bluetoothDisableEnabled", "wakeupEnabled", "syncExceptTime",
                "syncExceptBattery", "waitForWifi", "waitForWifiOnlyLastConnected", "reenableOnUnlock"};
        // Only create() runs before the clicks, so they happen before the screen has started or
        // bound. The service fields match after start, which shows that values clicked before the
        // connection are delivered later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
        SettingsActivity a = controller.get();
        for (int id : ids)
            a.findViewById(id).performClick();
        controller.start().resume().visible();
        idle();
        for (int i = 0; i < ids.length; i++) {
            boolean ticked = ((CompoundButton) a.findViewById(ids[i])).isChecked();
            // The last entry is the radio whose state is the inverse of its key. When it is
            // checked, checkBoxReenableOnUnlock and reenableOnUnlock are expected to be false.
            if (i == ids.length - 1)
                ticked = !ticked;
            assertEquals(keys[i], ticked, prefs.getBoolean(keys[i], !ticked));
            assertEquals(fields[i], ticked, serviceField(fields[i]));
        }
        // A second click after the connection reaches the service directly, setting the field back
        // to true.
        a.findViewById(R.id.checkBox_wifi).performClick();
        idle();
        assertEquals(true, serviceField("wifiDisableEnabled"));
    }

    @Test
    public void toolbarSwitchStopsAndStartsService() throws Exception {
        SettingsActivity a = open();
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedService() != null) ;
        Switch toggle = (Switch) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_toggle).getActionView();
        assertTrue(toggle.isChecked());
        // Recorded so that turning the switch off and on can be checked as removing and then
        // restoring exactly one binding.
        int bound = shadowApp.getBoundServiceConnections().size();

        // Turning off stops the service, unbinds one connection and stores serviceEnabled false
        // together with serviceDisabledFromActivity true.
        toggle.performClick();
        assertEquals(DataService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        assertEquals(bound - 1, shadowApp.getBoundServiceConnections().size());
        assertFalse(prefs.getBoolean("serviceEnabled", true));
        assertTrue(prefs.getBoolean("serviceDisabledFromActivity", false));
        // While the service is stopped the click is still stored, but the service field keeps its
        // old true value, so changes are not sent to it.
        a.findViewById(R.id.checkBox_wifi).performClick();
        idle();
        assertFalse(prefs.getBoolean("checkBoxWifi", true));
        assertEquals(true, serviceField("wifiDisableEnabled"));

        toggle.performClick();
        assertEquals(DataService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(bound, shadowApp.getBoundServiceConnections().size());
        assertTrue(prefs.getBoolean("serviceEnabled", false));
        assertFalse(prefs.getBoolean("serviceDisabledFromActivity", true));
    }

    @Test
    public void batteryAndWifiWaitSpansStoreValuesFromDialog() throws Exception {
        SettingsActivity a = open();
        CheckBox battery = a.findViewById(R.id.checkBox_sync_except_battery);
        // Span 0 opens the numeric dialog; 40 is stored as a plain percentage and the label is
        // rebuilt from it.
        clickSpan(battery, 0);
        enterValues(a, "40", null);
        assertEquals(40, prefs.getInt("syncExceptBelowBatteryLevel", 0));
        assertEquals("Except below 40% battery", battery.getText().toString());
        assertEquals(40, serviceField("syncExceptBelowBatteryLevel"));

        CheckBox waitWifi = a.findViewById(R.id.checkBox_wait_for_wifi);
        clickSpan(waitWifi, 0);
        enterValues(a, "20", null);
        assertEquals(20, prefs.getInt("waitForWifiSeconds", 0));
        assertTrue(waitWifi.getText().toString().contains("20 sec"));
    }

    @Test
    public void valueDialogConvertsAndBoundsValues() {
        SettingsActivity a = open();
        // 600000 ms is shown as "10" (600000 / 60000). Entering 3 stores 3 × 60000 = 180000 ms,
        // and entering 0 is raised to the 5000 ms floor.
        showValueDialog(a, 1, 600000L, 0);
        assertEquals("10", ((EditText) ((NumericalValueDialog) shown(a, "dialogTimeout")).getDialog().findViewById(R.id.editText_value)).getText().toString());
        enterValues(a, "3", null);
        assertEquals(180000L, prefs.getLong("dataCheckAlarmInterval", 0));
        assertTrue(((TextView) a.findViewById(R.id.textView_disable_after_time)).getText().toString().contains("3 min"));
        showValueDialog(a, 1, 600000L, 0);
        enterValues(a, "0", null);
        assertEquals(5000L, prefs.getLong("dataCheckAlarmInterval", 0));

        // The first value is minutes and the second seconds. 3 gives 180000 ms, and 10 s is stored
        // as 30000, so durations below 30 s are raised. Below, an empty first field keeps the
        // original 3600000 ms and 45 s gives 45000.
        showValueDialog(a, 2, 3600000L, 60000L);
        enterValues(a, "3", "10");
        assertEquals(180000L, prefs.getLong("wakeupAlarmInterval", 0));
        assertEquals(30000, prefs.getInt("syncDuration", 0));
        assertTrue(((TextView) a.findViewById(R.id.checkBox_sync)).getText().toString().contains("3 min"));
        showValueDialog(a, 2, 3600000L, 60000L);
        enterValues(a, "", "45");
        assertEquals(3600000L, prefs.getLong("wakeupAlarmInterval", 0));
        assertEquals(45000, prefs.getInt("syncDuration", 0));

        // The battery level is clamped to 1..100, so 101 becomes 100 and 0 becomes 1; the Wi-Fi
        // wait is capped at 60 s, so 61 becomes 60.
        showValueDialog(a, 4, 15, 0);
        enterValues(a, "101", null);
        assertEquals(100, prefs.getInt("syncExceptBelowBatteryLevel", 0));
        showValueDialog(a, 4, 15, 0);
        enterValues(a, "0", null);
        assertEquals(1, prefs.getInt("syncExceptBelowBatteryLevel", 0));

        showValueDialog(a, 5, 10, 0);
        enterValues(a, "61", null);
        assertEquals(60, prefs.getInt("waitForWifiSeconds", 0));
    }

    @Test
    public void syncExceptTimePickersStoreTimes() throws Exception {
        SettingsActivity a = open();
        CheckBox exceptTime = a.findViewById(R.id.checkBox_sync_except_time);
        clickSpan(exceptTime, 0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With nothing stored the from-picker opens at hour 1 and the to-picker at hour 6. After
        // both are set, the label contains 4:30 and 7:15.
        assertEquals(1, shadowOf(picker).getHourOfDay());
        picker.updateTime(4, 30);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, prefs.getInt("syncExceptFromHour", 0));
        assertEquals(30, prefs.getInt("syncExceptFromMin", 0));
        assertEquals(4, serviceField("syncExceptFromHour"));

        clickSpan(exceptTime, 1);
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, shadowOf(picker).getHourOfDay());
        picker.updateTime(7, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, prefs.getInt("syncExceptToHour", 0));
        assertEquals(15, prefs.getInt("syncExceptToMin", 0));
        String text = exceptTime.getText().toString();
        assertTrue(text, text.contains("4:30") && text.contains("7:15"));
    }

    @Test
    public void networkTypeDialogStoresChosenMode() throws Exception {
        // The GSM phone type yields seven rows in the network type dialog.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        SettingsActivity a = open();
        new NetworkTypeDialog().show(a.getSupportFragmentManager(), "dialogSetNetworkType");
        idle();
        ListView list = ((NetworkTypeDialog) shown(a, "dialogSetNetworkType")).getDialog().findViewById(R.id.listView);
        assertEquals(7, list.getAdapter().getCount());
        // A null view is enough because only the position is used; row 4 maps to stored mode 9,
        // the label is updated to mention 4G and the dialog dismisses itself.
        list.performItemClick(null, 4, 4);
        idle();
        assertEquals(9, prefs.getInt("preferredNetworkMode", -1));
        assertEquals(9, serviceField("preferredNetworkMode"));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox_switch_preferred_network_type)).getText().toString().contains("4G"));
        assertNull(shown(a, "dialogSetNetworkType"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        SettingsActivity a = open();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // The three dialogs are checked only after idle, because the fragment transactions commit
        // later on the looper.
        menu.performIdentifierAction(R.id.nav_about, 0);
        menu.performIdentifierAction(R.id.nav_unlock, 0);
        menu.performIdentifierAction(R.id.nav_donate, 0);
        idle();
        assertTrue(shown(a, "AboutDialog") instanceof AboutDialogFragment);
        assertTrue(shown(a, "UpgradeDialog") instanceof UpgradeDialog);
        assertTrue(shown(a, "DonateDialog") instanceof DonateDialog);

        menu.performIdentifierAction(R.id.nav_contact, 0);
        // Contact opens a chooser wrapping a mailto SENDTO intent. The rate item opens the market
        // details URI for the app id, the apps item opens an https page, and the notification item
        // opens the app notification settings with the package extra.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        menu.performIdentifierAction(R.id.nav_rate, 0);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ralnora.leandata", rate.getDataString());

        menu.performIdentifierAction(R.id.nav_ralnora_apps, 0);
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());

        menu.performIdentifierAction(R.id.nav_notification_settings, 0);
        Intent notifications = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(a.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void notificationHiddenFromDrawerBelowOreoStopsFollowingServiceToggles() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = controller.get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced below Oreo only around the drawer action and restored in finally, so
        // other tests see the real value. At that level the item turns off showNotification
        // instead of opening settings.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notification_settings, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(prefs.getBoolean("showNotification", true));
        // After pause and stop, the service-toggled broadcast must not bind the screen's private
        // connection again; the field is read by reflection to compare identity.
        controller.pause().stop();
        Field connection = SettingsActivity.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.ralnora.leandata.SERVICE_TOGGLED"));
        idle();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection.get(a)));
    }

    @Test
    public void lockedAppOffersUpgradeAndLaunchesNoPurchase() {
        SettingsActivity a = open();
        Menu nav = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // In the locked state the unlock items are visible, donate is hidden, and both interval
        // labels carry the same marker characters before their values.
        assertTrue(nav.findItem(R.id.nav_unlock).isVisible());
        assertFalse(nav.findItem(R.id.nav_donate).isVisible());
        Menu toolbarMenu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(toolbarMenu.findItem(R.id.action_unlock).isVisible());
        TextView disableText = a.findViewById(R.id.textView_disable_after_time);
        CheckBox sync = a.findViewById(R.id.checkBox_sync);
        assertTrue(disableText.getText().toString().contains("\uD83D\uDD1210 min"));
        assertTrue(sync.getText().toString().contains("\uD83D\uDD1260 min"));

        // Span clicks that would open value dialogs open the upgrade dialog instead; each one is
        // dismissed before the next click so the tag lookup finds only the new one.
        clickSpan(disableText, 0);
        upgradeInsteadOfValueDialog(a).dismiss();
        idle();
        clickSpan(sync, 0);
        upgradeInsteadOfValueDialog(a).dismiss();
        idle();
        toolbarMenu.performIdentifierAction(R.id.action_unlock, 0);
        idle();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        upgradeInsteadOfValueDialog(a).getDialog().findViewById(R.id.cardView_upgrade_forever).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shown(a, "UpgradeDialog"));
    }

    @Test
    public void rateReminderShowsOnceTwoDaysAfterUnlockDialog() {
        long now = System.currentTimeMillis();
        // One day after the unlock dialog shows no rate dialog, while three days shows it and
        // stamps timeRateDialogShown. Because of that stamp, the next open shows nothing.
        editor.putLong("timeUnlockDialogAutoShown", now - AlarmManager.INTERVAL_DAY).commit();
        assertNull(shown(open(), "RateDialogFragment"));

        editor.putLong("timeUnlockDialogAutoShown", now - 3 * AlarmManager.INTERVAL_DAY).commit();
        assertNotNull(shown(open(), "RateDialogFragment"));
        assertTrue(prefs.getLong("timeRateDialogShown", 0) >= now);
        assertNull(shown(open(), "RateDialogFragment"));
    }

    @Test
    public void warningsShowTheirTextsAndRememberDontShowAgain() {
        editor.putBoolean("checkBoxDisableData", false).commit();
        // With scanning always available, warning 2 appears on open.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(true);
        SettingsActivity a = open();
        WarningDialogFragment wifiWarning = warning(a, 2);
        Dialog dialog = wifiWarning.getDialog();
        assertEquals(a.getString(R.string.dialog_warning_wifi_scanning_always_available_marshmallow),
                ((TextView) dialog.findViewById(R.id.textView_message)).getText().toString());
        // Ticking do-not-show-again stores warnWifiScanning false at once, before any button is
        // pressed. Toggling Wi-Fi twice afterwards does not bring the warning back.
        dialog.findViewById(R.id.checkBox_do_not_show_again).performClick();
        assertFalse(prefs.getBoolean("warnWifiScanning", true));
        dialog.findViewById(R.id.textView_button_negative).performClick();
        idle();
        CheckBox wifi = a.findViewById(R.id.checkBox_wifi);
        wifi.performClick();
        wifi.performClick();
        idle();
        assertNull(warning(a, 2));

        // Warnings 1 and 3 are shown directly to check each id's text and the key its
        // do-not-show-again box writes.
        int[] ids = {1, 3};
        String[] keys = {"warnCellularRadio", "warnNetworkMode"};
        int[] texts = {R.string.dialog_warning_cellular_radio, R.string.dialog_warning_network_type};
        for (int i = 0; i < ids.length; i++) {
            WarningDialogFragment warning = new WarningDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", ids[i]);
            warning.setArguments(args);
            warning.show(a.getSupportFragmentManager(), "WarningDialogFragment");
            idle();
            dialog = warning.getDialog();
            assertEquals(a.getString(texts[i]), ((TextView) dialog.findViewById(R.id.textView_message)).getText().toString());
            dialog.findViewById(R.id.checkBox_do_not_show_again).performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
            dialog.findViewById(R.id.textView_button_positive).performClick();
            idle();
        }
    }

    @Test
    public void phoneOptionsRefusedWithoutRootOrPhoneStatePermission() {
        editor.putBoolean("checkBoxDisableData", false).commit();
        SettingsActivity a = open();
        assertNull(warning(a, 5));
        CheckBox data = a.findViewById(R.id.checkBox_data);
        // The click is refused: warning 5 appears, and the box and its key stay false.
        data.performClick();
        idle();
        assertNotNull(warning(a, 5));
        assertFalse(data.isChecked());
        assertFalse(prefs.getBoolean("checkBoxDisableData", true));

        int[] ids = {R.id.checkBox_data, R.id.checkBox_cellular_radio, R.id.checkBox_switch_preferred_network_type};
        String[] keys = {"checkBoxDisableData", "disableCellRadio", "switchPreferredNetworkMode"};
        // All three phone options are forced on in the views and in the preferences, so the denied
        // READ_PHONE_STATE result (request code 1001) has something to turn off in both places.
        for (int i = 0; i < ids.length; i++) {
            ((CheckBox) a.findViewById(ids[i])).setChecked(true);
            editor.putBoolean(keys[i], true);
        }
        editor.commit();
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        for (int i = 0; i < ids.length; i++) {
            assertFalse(((CheckBox) a.findViewById(ids[i])).isChecked());
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
        }
    }
}
