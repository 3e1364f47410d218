package com.ralnora.leandata.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.models.BluetoothDeviceExceptionListItem;

import java.util.List;

/**
 * One checkbox row per device. Checked mirrors isEnabled, and connected devices get the connected
 * suffix.
 */
public class BluetoothDeviceExceptionAdapter extends ArrayAdapter<BluetoothDeviceExceptionListItem> {
    public BluetoothDeviceExceptionAdapter(Context context, List<BluetoothDeviceExceptionListItem> devices) {
        // Resource id 0 is never used because getView inflates its own layout.
        super(context, 0, devices);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // The holder is kept in the row's tag, so recycled rows skip findViewById.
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
        BluetoothDeviceExceptionListItem item = getItem(position);
        viewHolder.checkBox.setChecked(item.isEnabled());
        String deviceName = item.getDeviceName();
        // Names wrapped in quotes are shown bare, and anything after the closing quote is dropped.
        // For example, "\"Car\"" shows as Car. A name with no closing quote is shown as it is.
        if(deviceName.startsWith("\"") && deviceName.indexOf("\"", 1) != -1) {
            deviceName = deviceName.substring(1,deviceName.indexOf("\"", 1));
        }
        if(item.isConnected())
            viewHolder.checkBox.setText( getContext().getString(R.string.text_connected_suffix, deviceName) );
        else
            viewHolder.checkBox.setText(deviceName);

        // Return the completed view to render on screen
        return convertView;
    }

    static class ViewHolder {
        CheckBox checkBox;
    }
}
