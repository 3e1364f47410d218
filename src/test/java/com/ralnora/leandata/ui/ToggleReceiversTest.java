/*
 * Checks that ToggleBroadcastReceiver and ToggleButtonListener start and stop DataService and
 * announce each change, using Robolectric's record of started and stopped services and a count of
 * local SERVICE_TOGGLED broadcasts. send delivers an explicit broadcast and drains the main looper
 * so the receiver's work is done before the next assertion. checkToggles runs one toggle, stop,
 * toggle, start sequence against either receiver, reading the flag through a Callable aimed at
 * that receiver's store.
 */
package com.ralnora.leandata.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.utils.PreferencesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToggleReceiversTest {
    private Application app;
    private ShadowApplication shadowApp;
    private int toggled;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toggled++;
            }
        }, new IntentFilter("com.ralnora.leandata.SERVICE_TOGGLED"));
    }

    private void send(Class<?> receiver, String action) {
        app.sendBroadcast(new Intent(app, receiver).setAction("com.ralnora.leandata." + action));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * No flag is written beforehand, yet the first toggle stops the service, so a missing flag
     * counts as on. The getNext calls remove what they return, so the final null checks see only
     * what followed the second toggle.
     */
    private void checkToggles(Class<?> receiver, Callable<Boolean> enabled) throws Exception {
        send(receiver, "INTENT_TOGGLE_SERVICE");
        assertEquals(DataService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // The Callables default to true, so this passes only if false was really written.
        assertEquals(false, enabled.call());
        assertEquals(1, toggled);
        // STOP while stopped and START while running must do nothing: the null checks and the
        // final count of 2 show that neither recorded a service change nor sent a broadcast.
        send(receiver, "INTENT_STOP_SERVICE");
        send(receiver, "INTENT_TOGGLE_SERVICE");
        assertEquals(DataService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(true, enabled.call());
        send(receiver, "INTENT_START_SERVICE");
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());
        assertEquals(2, toggled);
    }

    @Test
    public void toggleButtonListenerStartsServiceWhileAppIsInBackground() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("serviceEnabled", false).commit();
        // Android 8 and later refuse a plain service start from an app in the background.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        // onReceive is called directly, so the intent needs no component and the throwing context
        // is the one the listener sees.
        new ToggleButtonListener().onReceive(background, new Intent("com.ralnora.leandata.INTENT_START_SERVICE"));
        shadowOf(getMainLooper()).idle();
        // The service is still recorded as started and one toggle is counted, so the listener gets
        // the service started without that context's startService.
        assertEquals(DataService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(1, toggled);
    }

    @Test
    public void toggleBroadcastReceiverTogglesServiceAndStoresFlagInProvider() throws Exception {
        // ToggleBroadcastReceiver keeps its flag in PreferencesProvider, while
        // ToggleButtonListener below uses the plain settings file.
        checkToggles(ToggleBroadcastReceiver.class, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferencesProvider.getPreferences(app).getBoolean("serviceEnabled", true);
            }
        });
    }

    @Test
    public void toggleButtonListenerTogglesServiceAndStoresFlagInSettings() throws Exception {
        checkToggles(ToggleButtonListener.class, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("serviceEnabled", true);
            }
        });
    }
}
