/*
 * Builds the home-screen widget for every instance id it is asked to update. Tapping the app icon
 * opens SettingsActivity, and tapping the toggle button sends an INTENT_TOGGLE_SERVICE broadcast
 * to ToggleBroadcastReceiver. The button's image comes from the stored "serviceEnabled" flag, so
 * it shows the state as of the last update.
 */
package com.ralnora.leandata.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralnora.leandata.R;
import com.ralnora.leandata.utils.PreferencesProvider;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Create an Intent to launch the settings activity
            Intent intent = new Intent(context.getApplicationContext(), SettingsActivity.class);

            // The explicit component plus the action sends the tap straight to
            // ToggleBroadcastReceiver, which branches on that action.
            Intent toggleIntent = new Intent(context.getApplicationContext(), ToggleBroadcastReceiver.class);
            toggleIntent.setAction("com.ralnora.leandata.INTENT_TOGGLE_SERVICE");

            // Both pending intents use request code 0 and the same intents for every widget id, so
            // each instance gets matching pending intents.
            PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
            PendingIntent toggleServicePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, toggleIntent, 0);

            // Creating the Remote Views
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);

            views.setOnClickPendingIntent(R.id.imageView_widget_app_icon, launchAppPendingIntent);
            views.setOnClickPendingIntent(R.id.button_widget_toggle_service, toggleServicePendingIntent);

            PreferencesProvider.MultiProcessPreferences prefs = PreferencesProvider.getPreferences(context.getApplicationContext());
            // This uses the same default as the receiver: a missing flag counts as running and
            // shows the pause icon, and ic_play shows only once the flag is false.
            boolean serviceEnabled = prefs.getBoolean("serviceEnabled", true);
            views.setImageViewResource(R.id.button_widget_toggle_service,
                    (serviceEnabled)? R.drawable.ic_pause : R.drawable.ic_play );

            // Instruct the widget manager to update the widget
            manager.updateAppWidget(appWidgetId, views);
        }
    }
}
