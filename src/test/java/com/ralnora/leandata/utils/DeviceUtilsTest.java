/*
 * Exercises DeviceUtils helpers under Robolectric: text with clickable inserted parts, location
 * mode, battery state, running apps picked from usage events, and the service notification. Each
 * test prepares platform state through shadows, calls a helper and checks its result or what it
 * posted or started.
 */
package com.ralnora.leandata.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.ui.models.RunningAppExceptionListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Does nothing on click; it only marks where setClickableText placed each span.
     */
    private static class Span extends ClickableSpan {
        @Override
        public void onClick(View view) {
        }
    }

    @Test
    public void clickableTextSpansExactlyTheParts() {
        TextView view = new TextView(app);
        Span first = new Span(), second = new Span();
        DeviceUtils.setClickableText(view, "Except from %1$s to %2$s", "9:00 AM", first, "5:00 PM", second);
        Spanned text = (Spanned) view.getText();
        assertEquals("Except from 9:00 AM to 5:00 PM", text.toString());
        // "Except from " is 12 characters, so the 7-character 9:00 AM spans 12 to 19; " to " adds
        // 4, so 5:00 PM spans 23 to 30.
        assertEquals("12 19 23 30", text.getSpanStart(first) + " " + text.getSpanEnd(first) + " "
                + text.getSpanStart(second) + " " + text.getSpanEnd(second));
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);

        // With null for the second text and span, only %1$s is filled. The view and first span are
        // reused, and the count of one shows nothing from the first call remains. The prefix
        // "Except when connected to " is 25 characters long.
        DeviceUtils.setClickableText(view, "Except when connected to %1$s", "these devices", first, null, null);
        text = (Spanned) view.getText();
        assertEquals("Except when connected to these devices", text.toString());
        assertEquals(25, text.getSpanStart(first));
        assertEquals(text.length(), text.getSpanEnd(first));
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }

    @Test
    public void locationModeMatchesProvidersAndSettingWithoutRootChangesNothing() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Mode 0 turns location off, 1 enables only GPS, 2 only network and 3 both, and
        // getLocationMode must map each state back to its number.
        for (int mode = 0; mode <= 3; mode++) {
            shadowOf(locationManager).setLocationEnabled(mode != 0);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, mode == 1 || mode == 3);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, mode >= 2);
            assertEquals(mode, DeviceUtils.getLocationMode(app));
        }
        // With no root access on the test host this changes no provider, so both stay on and the
        // mode stays 3.
        DeviceUtils.setLocationProviders(false, false);
        assertEquals(3, DeviceUtils.getLocationMode(app));
    }

    @Test
    public void batteryReadFromStickyBroadcast() {
        // With no battery broadcast yet, the level is -1 and the charge code is 0.
        assertEquals(-1, DeviceUtils.getBatteryLevel(app));
        assertEquals(0, DeviceUtils.getChargeCode(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 60).putExtra(BatteryManager.EXTRA_PLUGGED, 4));
        // Level 30 on a scale of 60 is 50 percent; the plugged value 4, BatteryManager's wireless
        // code, comes back as it was sent.
        assertEquals(50, DeviceUtils.getBatteryLevel(app));
        assertEquals(4, DeviceUtils.getChargeCode(app));
    }

    @Test
    public void runningExceptionAppsMarksForegroundApp() {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent("com.example.maps", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        RunningAppExceptionListItem maps = new RunningAppExceptionListItem("com.example.maps", "Maps", true, false, false, false);
        RunningAppExceptionListItem mail = new RunningAppExceptionListItem("com.example.mail", "Mail", true, true, true, true);
        // Maps has a foreground event one second ago and mail has none, so only maps is returned
        // and marked foreground, while mail is left unmarked despite its true constructor
        // arguments.
        List<RunningAppExceptionListItem> running = DeviceUtils.getRunningExceptionApps(app, Arrays.asList(maps, mail));
        assertEquals(Arrays.asList(maps), running);
        assertTrue(maps.isRunningForeground());
        assertFalse(mail.isRunningForeground() || mail.isRunningBackground());
    }

    @Test
    public void notificationShowsTotalAndTogglesServiceThroughReceiver() throws Exception {
        PreferencesProvider.getPreferences(app).edit().putBoolean("serviceEnabled", false).commit();
        // 65000 ms is 65 seconds, shown as 01:05 in minutes and seconds, and the notification is
        // posted under id 7331.
        DeviceUtils.showNotification(app, false, 65000);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7331);
        assertEquals("Connections off for 01:05 in total", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PendingIntent toggle = notification.actions[0].actionIntent;
        assertEquals("com.ralnora.leandata.INTENT_TOGGLE_SERVICE", shadowOf(toggle).getSavedIntent().getAction());
        // The first action's intent carries INTENT_TOGGLE_SERVICE; with the flag off, sending it
        // starts DataService.
        toggle.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        DataService service = Robolectric.buildService(DataService.class).get();
        // Called from a DataService with true, the same id 7331 becomes the service's foreground
        // notification.
        DeviceUtils.showNotification(service, true, 0);
        assertEquals(7331, shadowOf(service).getLastForegroundNotificationId());
    }
}
