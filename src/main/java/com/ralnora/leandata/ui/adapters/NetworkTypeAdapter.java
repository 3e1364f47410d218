package com.ralnora.leandata.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.models.NetworkTypeListItem;

import java.util.List;

/**
 * A plain text list with one TextView row per network type.
 */
public class NetworkTypeAdapter extends ArrayAdapter<NetworkTypeListItem> {

    public NetworkTypeAdapter(Context context, List<NetworkTypeListItem> types) {
        // Resource id 0 is unused because getView inflates listview_item_simple itself.
        super(context, 0, types);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // Inflate only when no recycled row is offered. The holder stored in the tag saves the
        // TextView lookup on reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listview_item_simple, parent, false);
            viewHolder.textView = convertView.findViewById(R.id.textView_list_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data from the data object via the viewHolder object
        NetworkTypeListItem item = getItem(position);
        viewHolder.textView.setText(item.getType());
        // Return the completed view to render on screen
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
    }
}
