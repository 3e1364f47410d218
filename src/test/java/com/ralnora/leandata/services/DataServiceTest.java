/*
 * Drives DataService under Robolectric through the broadcasts, alarms and Messenger messages it
 * reacts to, then checks the Wi-Fi and Bluetooth state and the preference flags it leaves behind.
 * setUp gives each test radios that are on, Bluetooth hardware reported present, and
 * checkBoxOnlyIfInactive off. create() starts the service and drains the main looper. Toggling
 * finishes on another thread under a wake lock, so checks go through await, which polls until the
 * condition holds and that lock is released. Alarms are found by their intent action and fired by
 * sending their PendingIntent.
 */
package com.ralnora.leandata.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.Time;

import com.ralnora.leandata.utils.PreferencesProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    /**
     * Action of the turn-off alarm; alarm(), fire() and the receiver checks match on this string.
     */
    private static final String TURN_OFF = "LeanData.DataService.TurnOffAlarm";
    private Application app;
    private PreferencesProvider.MultiProcessPreferences prefs;
    private WifiManager wifi;
    private BluetoothAdapter bluetooth;
    private AlarmManager alarms;
    private DataService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferencesProvider.getPreferences(app);
        // Written before any service is created, so every test starts from the same value of this
        // option.
        prefs.edit().putBoolean("checkBoxOnlyIfInactive", false).commit();
        // Makes a package-manager check for the Bluetooth feature succeed in the test environment.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void create() {
        service = Robolectric.buildService(DataService.class).create().get();
        shadowOf(getMainLooper()).idle();
    }

    private void interactive(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * The interactive flag is set before the broadcast so it already agrees with the broadcast
     * when the receiver runs.
     */
    private void screen(boolean on, String action) {
        interactive(on);
        send(new Intent(action));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private void battery(int plugged, int level) {
        // Sticky, so later reads of ACTION_BATTERY_CHANGED get this intent. With a scale of 100
        // the level is a percentage: level 10 means 10%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the action, or null; fire()
     * turns null into a test failure.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private void fire(String action) throws Exception {
        ScheduledAlarm alarm = alarm(action);
        assertNotNull(action + " not scheduled", alarm);
        // Sending the PendingIntent delivers the alarm now, without advancing the clock to its
        // trigger time.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the toggle worker: the condition holds and its wake lock is released. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 seconds. Requiring the latest wake lock to be
        // released as well means the worker has finished, not merely reached a state halfway
        // through.
        for (int i = 0; i < 300 && !(done.getAsBoolean() && !ShadowPowerManager.getLatestWakeLock().isHeld()); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
        // The worker may have posted follow-up work to the main thread; idling runs it before the
        // next step.
        shadowOf(getMainLooper()).idle();
    }

    private void awaitRadios(final boolean on) throws InterruptedException {
        // The flag must equal !on, and the default given is on, so a missing flag always fails.
        // For example, off requires Wi-Fi and Bluetooth disabled and both "was…Disabled" flags
        // stored as true.
        await(() -> wifi.isWifiEnabled() == on && bluetooth.isEnabled() == on
                && prefs.getBoolean("wasWifiDisabled", on) == !on && prefs.getBoolean("wasBluetoothDisabled", on) == !on);
    }

    /**
     * Sends "prefKey" naming the key, with the value stored under that same key. The Java type of
     * the value picks the Bundle type: Boolean, Long, else String.
     */
    private void message(int what, String key, Object value) throws Exception {
        Bundle data = new Bundle();
        data.putString("prefKey", key);
        if (value instanceof Boolean) data.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) data.putLong(key, (Long) value);
        else data.putString(key, (String) value);
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // Binds again to get the service's binder and sends through a Messenger. The message is
        // handled on the main looper, which the idle then drains.
        new Messenger(service.onBind(new Intent(app, DataService.class))).send(msg);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Full path to radios off: screen off, fire the turn-off alarm, wait until both radios are
     * recorded as disabled.
     */
    private void switchOff() throws Exception {
        screen(false, Intent.ACTION_SCREEN_OFF);
        fire(TURN_OFF);
        awaitRadios(false);
    }

    @Test
    public void startShowsForegroundNotificationRegistersReceiversBindsBillingAndRestores() throws Exception {
        // 3723000 ms is 1 h 2 min 3 s, expected in the notification as "1:02:03". A Wi-Fi flag
        // left set with Wi-Fi off must be restored on start, which the final await checks.
        prefs.edit().putLong("timeDisabledTotal", 3723000L).putBoolean("wasWifiDisabled", true).commit();
        wifi.setWifiEnabled(false);
        create();
        assertEquals(7331, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1:02:03"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(TURN_OFF)));
        assertEquals(IabService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> wifi.isWifiEnabled() && !prefs.getBoolean("wasWifiDisabled", true));
    }

    @Test
    public void screenOffSchedulesTurnOffAlarmThatSwitchesWifiAndBluetoothOff() throws Exception {
        create();
        screen(false, Intent.ACTION_SCREEN_OFF);
        ScheduledAlarm alarm = alarm(TURN_OFF);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // A screen-off schedules a waking elapsed-time alarm 600000 ms (10 minutes) ahead. The
        // Robolectric clock has not moved since the broadcast, so the time can be compared
        // exactly.
        assertEquals(SystemClock.elapsedRealtime() + 600000L, alarm.triggerAtTime);
        fire(TURN_OFF);
        awaitRadios(false);
    }

    @Test
    public void lateTurnOffAlarmRunsFromTheAwakePoll() throws Exception {
        create();
        screen(false, Intent.ACTION_SCREEN_OFF);
        // Advancing the clock 10 minutes does not fire the scheduled alarm; the radios go off only
        // if the service notices the overdue turn-off on its own.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        awaitRadios(false);
    }

    @Test
    public void ssidAndBluetoothExceptionsKeepRadiosOnUntilCleared() throws Exception {
        // The SSID in the list includes quotes, matching the quoted form that WifiInfo.getSSID
        // returns for a UTF-8 name.
        prefs.edit().putBoolean("disableWifiExceptSsid", true)
                .putString("ssidExceptions", "[{\"enabled\":true,\"SSID\":\"\\\"Home\\\"\"}]").commit();
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes()).build());
        BluetoothDevice car = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(car).setConnected(true);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(car));
        create();
        screen(false, Intent.ACTION_SCREEN_OFF);
        fire(TURN_OFF);
        // After the first firing neither radio is recorded as switched off: Wi-Fi matches its SSID
        // exception and Bluetooth has a connected bonded device.
        assertFalse(prefs.getBoolean("wasWifiDisabled", false) || prefs.getBoolean("wasBluetoothDisabled", false));
        // Message 1 changes a setting in the running service. Here the connected-device exception
        // is swapped for a named-device exception that matches "Car".
        message(1, "disableExceptBluetoothConnected", false);
        message(1, "disableBluetoothExceptDevice", true);
        message(1, "bluetoothDeviceExceptions", "[{\"enabled\":true,\"deviceName\":\"Car\",\"connected\":true}]");
        fire(TURN_OFF);
        assertFalse(prefs.getBoolean("wasBluetoothDisabled", false));
        assertTrue(wifi.isWifiEnabled() && bluetooth.isEnabled());
        // Emptying both lists leaves no exception to match, so the third firing turns both radios
        // off.
        message(1, "ssidExceptions", "[]");
        message(1, "bluetoothDeviceExceptions", "[]");
        fire(TURN_OFF);
        awaitRadios(false);
    }

    @Test
    public void timeExceptionMovesTurnOffAlarmPastTheWindow() {
        Time now = new Time();
        now.setToNow();
        // The window runs from one hour before the current hour to two hours after it, wrapping at
        // 24: at hour 23 it runs from 22 to 1.
        prefs.edit().putBoolean("disableExceptTime", true).putInt("disableExceptFromHour", (now.hour + 23) % 24)
                .putInt("disableExceptToHour", (now.hour + 2) % 24).commit();
        create();
        screen(false, Intent.ACTION_SCREEN_OFF);
        // The window ends at the start of hour now.hour + 2. At 14:30:15 that is 7200 − 1800 − 15
        // = 5385 s away; the 1000 ms margin absorbs rounding.
        long untilWindowEnd = (7200L - now.minute * 60L - now.second) * 1000L;
        assertTrue("before the window's end",
                alarm(TURN_OFF).triggerAtTime >= SystemClock.elapsedRealtime() + untilWindowEnd - 1000L);
    }

    @Test
    public void screenOnWhileLockedWaitsForUnlockWhichRestoresRadios() throws Exception {
        create();
        switchOff();
        // Restricted input mode makes the keyguard report itself locked. A screen-on then only
        // schedules the sync alarm, and the unlock broadcast cancels every alarm and restores the
        // radios.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        screen(true, Intent.ACTION_SCREEN_ON);
        assertNotNull(alarm("LeanData.DataService.SyncAlarm"));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        awaitRadios(true);
    }

    @Test
    public void syncAlarmReenablesAboveBatteryLimitAndReschedulesTurnOff() throws Exception {
        // With the battery exception on and the level at 10%, a sync must not toggle. The
        // unchanged latest wake lock shows that no toggle worker started. At 50% it restores the
        // radios and schedules the turn-off 60000 ms ahead.
        prefs.edit().putBoolean("syncExceptBattery", true).commit();
        battery(0, 10);
        create();
        switchOff();
        PowerManager.WakeLock lastLock = ShadowPowerManager.getLatestWakeLock();
        fire("LeanData.DataService.SyncAlarm");
        assertSame("toggled below the battery limit", lastLock, ShadowPowerManager.getLatestWakeLock());
        battery(0, 50);
        fire("LeanData.DataService.SyncAlarm");
        awaitRadios(true);
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm(TURN_OFF).triggerAtTime);
    }

    @Test
    public void restoreCellAndTurnOnAlarmsRestoreWhatTheyCover() throws Exception {
        // Both flags are set with Wi-Fi off and the screen off. The cell-radio restore must clear
        // only the cell flag and leave Wi-Fi off; the turn-on alarm then restores Wi-Fi.
        prefs.edit().putBoolean("wasWifiDisabled", true).putBoolean("wasCellRadioDisabled", true)
                .putBoolean("disableExceptTime", true).putBoolean("disableCellularRadioExceptTime", true).commit();
        wifi.setWifiEnabled(false);
        interactive(false);
        create();
        fire("LeanData.DataService.RestoreCellRadiosAlarm");
        await(() -> !prefs.getBoolean("wasCellRadioDisabled", true));
        assertTrue(!wifi.isWifiEnabled() && prefs.getBoolean("wasWifiDisabled", false));
        fire("LeanData.DataService.TurnOnAlarm");
        await(() -> wifi.isWifiEnabled() && !prefs.getBoolean("wasWifiDisabled", true));
    }

    @Test
    public void powerEventsFollowTheAcChargingException() throws Exception {
        prefs.edit().putLong("timeDisabledTotal", 5000L).commit();
        // On AC power a screen-off schedules nothing. Unplugging resets the disabled total and
        // leaves a turn-off alarm to fire; plugging back in cancels all alarms and restores the
        // radios.
        battery(BatteryManager.BATTERY_PLUGGED_AC, 100);
        interactive(false);
        create();
        screen(false, Intent.ACTION_SCREEN_OFF);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        battery(0, 100);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The default of −1 tells a reset to zero apart from a missing key.
        assertEquals(0L, prefs.getLong("timeDisabledTotal", -1L));
        fire(TURN_OFF);
        awaitRadios(false);
        battery(BatteryManager.BATTERY_PLUGGED_AC, 100);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        awaitRadios(true);
    }

    @Test
    public void connectedWifiIsProbedForWebLogin() throws Exception {
        // Held in an array so the handler sees the change to 302, which the second connection must
        // report as a login page; 204 must not.
        final int[] code = {204};
        // Port 0 takes any free port; the captive_portal_server setting points the service's probe
        // at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/generate_204", exchange -> {
            exchange.sendResponseHeaders(code[0], -1);
            exchange.close();
        });
        server.start();
        try {
            Settings.Global.putString(app.getContentResolver(), "captive_portal_server",
                    "127.0.0.1:" + server.getAddress().getPort());
            prefs.edit().putBoolean("disableWiFiExceptLogin", true).commit();
            create();
            connectWifi("Open");
            // The key is absent until the first probe finishes, so waiting for it to exist waits
            // for the result.
            await(() -> prefs.contains("wifiHasLogin"));
            assertFalse(prefs.getBoolean("wifiHasLogin", true));
            code[0] = 302;
            connectWifi("Portal");
            await(() -> prefs.getBoolean("wifiHasLogin", false));
            screen(false, Intent.ACTION_SCREEN_OFF);
            fire(TURN_OFF);
            // With a login network recorded, only Bluetooth is switched off; Wi-Fi stays on and is
            // not flagged.
            await(() -> !bluetooth.isEnabled() && prefs.getBoolean("wasBluetoothDisabled", false));
            assertTrue(wifi.isWifiEnabled() && !prefs.getBoolean("wasWifiDisabled", false));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The SSID and the connected network info are set before the broadcast, so the service sees a
     * connected Wi-Fi whichever manager it queries.
     */
    private void connectWifi(String ssid) {
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void preferenceAndPurchaseMessagesReachTheRunningService() throws Exception {
        // The stored interval is 60000 ms; the message below must override it in the running
        // service.
        prefs.edit().putString("u", "someone").putLong("l", System.currentTimeMillis())
                .putLong("dataCheckAlarmInterval", 60000L).commit();
        create();
        message(1, "dataCheckAlarmInterval", 1200000L);
        screen(false, Intent.ACTION_SCREEN_OFF);
        // Message 1 set the interval to 1200000 ms (20 minutes), and the next screen-off uses it.
        assertEquals(SystemClock.elapsedRealtime() + 1200000L, alarm(TURN_OFF).triggerAtTime);
        message(3, "a_des_cuiat", true);
        // Message 3 must remove both stored keys.
        assertFalse(prefs.contains("u") || prefs.contains("l"));
        screen(true, Intent.ACTION_SCREEN_ON);
        screen(false, Intent.ACTION_SCREEN_OFF);
        // After message 3 the turn-off is scheduled 600000 ms ahead again, not at the 20 minutes
        // set earlier.
        assertEquals(SystemClock.elapsedRealtime() + 600000L, alarm(TURN_OFF).triggerAtTime);
    }

    @Test
    public void unpaidBillingAnswerDropsStoredUnlockAndUnbinds() {
        prefs.edit().putString("u", "someone").putLong("l", System.currentTimeMillis()).commit();
        IabService iab = Robolectric.buildService(IabService.class).create().get();
        // Registered before create(), so the service's bind receives this binder and its answer.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IabService.class),
                iab.onBind(new Intent(app, IabService.class)));
        create();
        assertFalse(prefs.contains("u") || prefs.contains("l"));
        // Exactly one connection was unbound: the service's billing binding, dropped after the
        // answer.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
