/*
 * Shared setup for the screen tests. Before each test it fetches the app's multi-process
 * preferences and an editor, creates a DataService and registers its binder with the shadow
 * application. Any bindService call for DataService then connects to that instance, so tests can
 * read what the screens send by inspecting its fields.
 */
package com.ralnora.leandata.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.utils.PreferencesProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setup shared by the screen tests: a real DataService that the screens bind to, and the app's
 * preferences.
 */
public abstract class ScreenTest {
    protected Application app;
    protected DataService service;
    protected PreferencesProvider.MultiProcessPreferences prefs;
    protected PreferencesProvider.PreferencesEditor editor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferencesProvider.getPreferences(app);
        editor = prefs.edit();
        Intent intent = new Intent(app, DataService.class);
        service = Robolectric.buildService(DataService.class, intent).create().get();
        // Without this registration a bind would never connect, and the service fields would keep
        // their initial values.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class), service.onBind(intent));
    }

    /**
     * Runs every task queued on the main looper; clicks and dialog results post work that is not
     * visible until this runs.
     */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Throws if the text is not Spanned or holds no span at index.
     */
    protected static void clickSpan(TextView view, int index) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[index].onClick(view);
        idle();
    }

    /**
     * getDeclaredField finds only fields declared on DataService itself, and fails with
     * NoSuchFieldException if one is renamed; primitive values come back boxed.
     */
    protected Object serviceField(String name) throws Exception {
        Field field = DataService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }
}
