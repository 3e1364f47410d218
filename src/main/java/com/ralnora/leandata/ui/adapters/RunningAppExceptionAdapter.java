/*
 * Renders each running app as a row with its icon, its name, an enable checkbox and a nested
 * "detect background services" checkbox, and reuses inflated rows through a ViewHolder kept in the
 * view tag. Clicks change the list item itself, so the caller's list holds the user's choices, and
 * the row text and visibility are updated in place without notifying the adapter. The name gets a
 * "running" suffix when the app is in the foreground, or when it is enabled, set to detect
 * background services and running in the background.
 */
package com.ralnora.leandata.ui.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.models.RunningAppExceptionListItem;
import com.ralnora.leandata.utils.DeviceUtils;

import java.util.List;

public class RunningAppExceptionAdapter extends ArrayAdapter<RunningAppExceptionListItem> {

    public RunningAppExceptionAdapter(Context context, List<RunningAppExceptionListItem> apps) {
        super(context, 0, apps);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
        // Get the data item for this position
        final RunningAppExceptionListItem item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listview_item_running_app_exception, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layout = convertView.findViewById(R.id.layout_listview_running_app_exception);
            viewHolder.appNameView = convertView.findViewById(R.id.textView_app_name);
            viewHolder.iconView = convertView.findViewById(R.id.imageView_icon);
            viewHolder.appCheckBox = convertView.findViewById(R.id.checkBox_app_list_item);
            viewHolder.backgroundServicesCheckBox = convertView.findViewById(R.id.checkBox_detect_background_services);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data from the data object via the viewHolder object
        final ViewHolder vh = viewHolder;
        // Listeners are attached again on every bind, so a recycled row acts on the item it now
        // shows and not on the one it was first built for. The item and vh are final so the
        // anonymous class can capture them.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.toggleEnabled();
                // The checkbox is flipped instead of being set from item.isEnabled(), so it relies
                // on the box already matching the item, as binding sets it.
                vh.appCheckBox.setChecked(!vh.appCheckBox.isChecked());
                // The background option is shown only for enabled apps.
                vh.backgroundServicesCheckBox.setVisibility((item.isEnabled())? View.VISIBLE : View.GONE);
                TextView appNameTextView = vh.appNameView;
                if(!item.isRunningForeground() && (!item.isEnabled() || !item.getDetectBackgroundServices() || !item.isRunningBackground()))
                    appNameTextView.setText( item.getAppName() );
                else
                    appNameTextView.setText( getContext().getString(R.string.text_running_suffix, item.getAppName()) );
            }
        });

        TextView appNameTextView = viewHolder.appNameView;
        // Example: an app that is not in the foreground but runs in the background, enabled with
        // detection on, shows the suffix, and turning detection off drops it.
        if(!item.isRunningForeground() && (!item.isEnabled() || !item.getDetectBackgroundServices() || !item.isRunningBackground()))
            appNameTextView.setText( item.getAppName() );
        else
            appNameTextView.setText( getContext().getString(R.string.text_running_suffix, item.getAppName()) );

        viewHolder.appCheckBox.setChecked(item.isEnabled());

        viewHolder.backgroundServicesCheckBox.setVisibility((item.isEnabled())? View.VISIBLE : View.GONE);
        viewHolder.backgroundServicesCheckBox.setChecked(item.getDetectBackgroundServices());

        // If the package is not found, the icon view is cleared, so a recycled row shows no other
        // app's icon.
        PackageManager packageManager = parent.getContext().getPackageManager();
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(item.getPackageName());
            viewHolder.iconView.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package also clears the icon, so a recycled row does not keep another
            // app's icon.
            viewHolder.iconView.setImageDrawable(null);
            DeviceUtils.logError("LeanData.RunningAppExceptionsAdapter", "Error for: " + item.getPackageName() );
        }

        viewHolder.backgroundServicesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.toggleDetectBackgroundServices();
                TextView appNameTextView = vh.appNameView;
                // This check does not consult item.isEnabled(), which the row click does, because
                // this checkbox is visible only for enabled items.
                if(!item.isRunningForeground() && (!item.getDetectBackgroundServices() || !item.isRunningBackground()))
                    appNameTextView.setText( item.getAppName() );
                else
                    appNameTextView.setText( getContext().getString(R.string.text_running_suffix, item.getAppName()) );
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Caches the row's child views so that getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        View layout;
        TextView appNameView;
        ImageView iconView;
        CheckBox appCheckBox;
        CheckBox backgroundServicesCheckBox;
    }
}
