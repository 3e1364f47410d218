/*
 * Creates a WidgetProvider widget through Robolectric and checks that its toggle button's icon
 * follows the serviceEnabled flag in PreferencesProvider, and that tapping the button stops a
 * running DataService. The flag is changed between checks and onUpdate is called by hand so the
 * widget is drawn again from the new value.
 */
package com.ralnora.leandata.ui;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.ImageButton;

import com.ralnora.leandata.R;
import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.utils.PreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    @Test
    public void widgetShowsServiceStateAndItsButtonTogglesService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        PreferencesProvider.getPreferences(app).edit().putBoolean("serviceEnabled", false).commit();
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        ImageButton button = (ImageButton) widgets.getViewFor(id).findViewById(R.id.button_widget_toggle_service);
        // With the flag off the button shows the play icon.
        assertEquals(R.drawable.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        PreferencesProvider.getPreferences(app).edit().putBoolean("serviceEnabled", true).commit();
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        // Fetched again so the check reads the button as it stands after onUpdate.
        button = (ImageButton) widgets.getViewFor(id).findViewById(R.id.button_widget_toggle_service);
        assertEquals(R.drawable.ic_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        shadowOf(getMainLooper()).idle();
        // The flag is on, so the click toggles the service off rather than on.
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
