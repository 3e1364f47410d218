/*
 * Lets the user pick which saved Wi-Fi networks count as exceptions. The JSON list from
 * newInstance is merged with the device's configured networks, sorted by SSID and shown with
 * toggles. All of this happens synchronously in onCreateDialog, so the list is shown at once. OK
 * keeps only the enabled entries, serializes them to JSON and hands them to the hosting
 * DisableExceptActivity; Cancel discards changes.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.DisableExceptActivity;
import com.ralnora.leandata.ui.adapters.SSIDExceptionAdapter;
import com.ralnora.leandata.ui.models.SSIDExceptionListItem;
import com.ralnora.leandata.utils.DeviceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SsidExceptionsDialog extends AppCompatDialogFragment {

    /**
     * Backs the adapter directly, so list positions index into it and toggles change these items
     * in place.
     */
    private List<SSIDExceptionListItem> ssidExceptions;

    public static SsidExceptionsDialog newInstance(String ssidExceptions) {
        Bundle args = new Bundle();
        args.putString("ssidExceptions", ssidExceptions);
        SsidExceptionsDialog fragment = new SsidExceptionsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String ssidExceptionsJSON = getArguments().getString("ssidExceptions");
        Gson gson = new Gson();
        Type type = new TypeToken<List<SSIDExceptionListItem>>(){}.getType();
        // A null or empty argument makes Gson return null, which is replaced below.
        ssidExceptions = gson.fromJson(ssidExceptionsJSON, type);

        if(ssidExceptions == null) {
            ssidExceptions = new ArrayList<>();
        }

        List<WifiConfiguration> configuredWifiNetworks = DeviceUtils.getConfiguredWifiNetworks(getActivity());

        // A null result from the lookup is skipped, so only the stored exceptions are listed.
        if(configuredWifiNetworks != null) {
            SSIDExceptionListItem sili;

            for(WifiConfiguration configuredWifiNetwork: configuredWifiNetworks) {
                // add configured networks to exceptions if they are not already there
                sili = new SSIDExceptionListItem(false, configuredWifiNetwork.SSID);

                // contains relies on the item's equals; an item equal to one already stored is not
                // added again, so the stored one's enabled flag wins.
                if(!ssidExceptions.contains(sili)) {
                    ssidExceptions.add(sili);
                }
            }
        }

        Comparator<SSIDExceptionListItem> ssidComparator = new Comparator<SSIDExceptionListItem>() {
            public int compare(SSIDExceptionListItem left, SSIDExceptionListItem right) {
                // Case-insensitive ordering, so "cafe" comes before "Home".
                return left.getSSID().compareToIgnoreCase(right.getSSID());
            }
        };
        Collections.sort(ssidExceptions, ssidComparator);

        // inflate dialog views
        View newView = View.inflate(getActivity(), R.layout.dialog_progressbar_listview, null);
        TextView title = newView.findViewById(R.id.textView_title);
        TextView negativeBtn = newView.findViewById(R.id.textView_button_negative);
        TextView positiveBtn = newView.findViewById(R.id.textView_button_positive);
        ListView listView = newView.findViewById(R.id.listView);
        View progressBar = newView.findViewById(R.id.progressBar);

        // Everything is already loaded, so the shared layout's progress bar is hidden.
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        title.setText(R.string.dialog_title_ssid_exceptions);
        negativeBtn.setText(R.string.dialog_button_cancel);
        positiveBtn.setText(R.string.dialog_button_OK);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<SSIDExceptionListItem> exceptionsFilteredEnabled = new ArrayList<>();

                // only save ssid exceptions which are enabled
                for(SSIDExceptionListItem ssidException : ssidExceptions){
                    if(ssidException.isEnabled()){
                        exceptionsFilteredEnabled.add(ssidException);
                    }
                }

                Gson gson = new Gson();
                String json = gson.toJson(exceptionsFilteredEnabled);

                ((DisableExceptActivity)getActivity()).setSsidExceptions(json);

                dismiss();
            }});
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }});

        listView.setAdapter(new SSIDExceptionAdapter(getActivity(), ssidExceptions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the model and the row's checkbox together, so the visible state matches
                // what OK will save without rebinding the adapter.
                ssidExceptions.get(position).toggleEnabled();
                CheckBox checkBox = view.findViewById(R.id.checkBox_exception_list_item);
                checkBox.setChecked(!checkBox.isChecked());
            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(newView);

        AlertDialog dialog = builder.create();
        // Transparent so the layout's own background forms the visible dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
