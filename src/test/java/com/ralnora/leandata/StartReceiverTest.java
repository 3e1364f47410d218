/*
 * Checks what a boot broadcast does. Normally it copies settings from the old "settings" and
 * "data" preference files into PreferencesProvider's store, doing so once, and starts DataService.
 * With the service disabled it starts nothing and instead posts a notification showing the time
 * spent disabled, unless the disabling came from the activity. boot() is the shared step:
 * broadcast, drain the main looper, and return the next started service.
 */
package com.ralnora.leandata;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.utils.PreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assertions read through PreferencesProvider, not the old files, so they see only what
     * migration copied.
     */
    private final PreferencesProvider.MultiProcessPreferences prefs = PreferencesProvider.getPreferences(app);

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // Null when the receiver started no service, which the disabled-service test relies on.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootMigratesOldSettingsOnceAndStartsDataService() {
        SharedPreferences old = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The battery key written here differs from the one asserted below, so the test holds only
        // if migration writes the value under the new key.
        old.edit().putBoolean("checkBoxWifi", false).putInt("syncExcepBelowBatteryLevel", 30)
                .putLong("dataCheckAlarmInterval", 1200000L).putString("ssidExceptions", "[]").commit();
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putLong("timeDisabledTotal", 5000L).commit();
        assertEquals(DataService.class.getName(), boot().getComponent().getClassName());
        assertFalse(prefs.getBoolean("checkBoxWifi", true));
        assertEquals(30, prefs.getInt("syncExceptBelowBatteryLevel", 0));
        assertEquals(1200000L, prefs.getLong("dataCheckAlarmInterval", 0L));
        assertEquals("[]", prefs.getString("ssidExceptions", null));
        assertEquals(5000L, prefs.getLong("timeDisabledTotal", 0L));
        // After the first boot, changes to the old file must not be copied again: the second boot
        // still reads false, which proves migration runs once.
        old.edit().putBoolean("checkBoxWifi", true).commit();
        assertEquals(DataService.class.getName(), boot().getComponent().getClassName());
        assertFalse(prefs.getBoolean("checkBoxWifi", true));
    }

    @Test
    public void disabledServiceShowsDisabledNotificationUnlessDisabledFromActivity() {
        // 61000 ms is 1 minute 1 second, which the notification text must show as "01:01".
        prefs.edit().putBoolean("serviceEnabled", false).putLong("timeDisabledTotal", 61000L).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(boot());
        String text = shadowOf(notifications).getNotification(7331).extras.getCharSequence("android.text").toString();
        assertTrue(text, text.contains("01:01"));
        // Clearing the shadow's list means the size check after the second boot counts only what
        // that boot posted.
        notifications.cancelAll();
        prefs.edit().putBoolean("serviceDisabledFromActivity", true).commit();
        assertNull(boot());
        assertEquals(0, shadowOf(notifications).size());
    }
}
