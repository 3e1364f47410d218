/*
 * Runs the app under Robolectric in the order a real start needs. A boot broadcast must start
 * DataService. The billing and data services are then created by hand and registered as the
 * binders that later bindService calls receive. Only after that is SettingsActivity set up and its
 * window drawn into a PNG, so any binding the activity does already finds a live service.
 */
package com.ralnora.leandata;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.services.IabService;
import com.ralnora.leandata.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by the README's start command (not part of the test run): boots the app as
 * Android does, launches SettingsActivity and writes the main screen to target/start/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued on the main looper; idling it runs the receiver before the
        // started-service queue is read.
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("StartReceiver started no service", started);
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        // Android hands each bound client the service's binder; Robolectric is told which one.
        IabService iabService = Robolectric.buildService(IabService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IabService.class),
                iabService.onBind(new Intent(app, IabService.class)));
        // The data service is built from the very intent the receiver started. startCommand(0, 1)
        // passes flags 0 and start id 1, as Android does for a first start.
        DataService dataService = Robolectric.buildService(DataService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class),
                dataService.onBind(started));

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has been laid out and has a non-zero size.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // With the Config qualifiers (411 × 891 dp at xhdpi, 2 pixels per dp) the window is 822 ×
        // 1782 pixels, and the bitmap takes that size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the runner's working directory; mkdirs creates
        // target/start when it is missing.
        File file = new File("target/start/settings.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings screen written to " + file.getAbsolutePath());
    }
}
