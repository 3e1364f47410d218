package com.ralnora.leandata.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.models.SSIDExceptionListItem;

import java.util.List;

/**
 * One checkbox row per SSID exception, where checked mirrors isEnabled.
 */
public class SSIDExceptionAdapter extends ArrayAdapter<SSIDExceptionListItem> {
    public SSIDExceptionAdapter(Context context, List<SSIDExceptionListItem> ssidExceptions) {
        super(context, 0, ssidExceptions);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // Uses the same layout as the Bluetooth adapter. The holder in the tag spares the lookup
        // on recycled rows.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listview_item_simple_checkbox_exception, parent, false);
            viewHolder.checkBox = convertView.findViewById(R.id.checkBox_exception_list_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data from the data object via the viewHolder object
        SSIDExceptionListItem item = getItem(position);
        viewHolder.checkBox.setChecked(item.isEnabled());
        String ssid = item.getSSID();
        // SSIDs reported in quotes are shown bare. For example, "\"Home\"" becomes Home, and text
        // after the closing quote is dropped.
        if(ssid.startsWith("\"")) {
            ssid = ssid.substring(1,ssid.indexOf("\"", 1));
        }
        viewHolder.checkBox.setText(ssid);
        // Return the completed view to render on screen
        return convertView;
    }

    static class ViewHolder {
        CheckBox checkBox;
    }
}
