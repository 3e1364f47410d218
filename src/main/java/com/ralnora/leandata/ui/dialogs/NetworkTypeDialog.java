/*
 * Shows the device's supported network types as a tappable list and, on a tap, passes the chosen
 * type to the hosting SettingsActivity before closing. The type codes come from DeviceUtils each
 * time the dialog is created. The list labels are built from those codes in the same order, so a
 * list position indexes straight back into the code array. There is no OK button: a tap both
 * applies and dismisses, and Cancel only dismisses.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.SettingsActivity;
import com.ralnora.leandata.ui.adapters.NetworkTypeAdapter;
import com.ralnora.leandata.ui.models.NetworkTypeListItem;
import com.ralnora.leandata.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkTypeDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept final so the item click listener can map a clicked position back to its type code.
        final int[] networkTypes = DeviceUtils.getSupportedNetworkTypes(getActivity());
        List<NetworkTypeListItem> networkTypeItems = new ArrayList<>();

        for(int networkType : networkTypes) {
            networkTypeItems.add(new NetworkTypeListItem(DeviceUtils.getNetworkTypeName(networkType, false)));
        }

        View newView = View.inflate(getActivity(), R.layout.dialog_progressbar_listview, null);
        TextView title = newView.findViewById(R.id.textView_title);
        TextView negativeBtn = newView.findViewById(R.id.textView_button_negative);
        TextView positiveBtn = newView.findViewById(R.id.textView_button_positive);
        ListView listView = newView.findViewById(R.id.listView);
        View progressBar = newView.findViewById(R.id.progressBar);

        // The shared layout also holds a progress bar for slow loads; here the list is ready at
        // once, so the bar is hidden and the list shown.
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        title.setText(R.string.dialog_title_set_network_type);
        negativeBtn.setText(R.string.dialog_button_cancel);
        positiveBtn.setVisibility(View.GONE);

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }});

        listView.setAdapter(new NetworkTypeAdapter(getActivity(), networkTypeItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because networkTypeItems was filled from this array in order, one item per
                // code, so position 2 is the third code.
                int networkType = networkTypes[position];

                // setPreferredNetworkMode
                ((SettingsActivity) getActivity()).setPreferredNetworkMode(networkType);

                dismiss();
            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(newView);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout supply the dialog's whole
        // visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
