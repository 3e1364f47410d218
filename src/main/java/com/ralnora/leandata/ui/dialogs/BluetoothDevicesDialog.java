/*
 * Lets the user choose which paired Bluetooth devices are exceptions. It starts from a JSON list
 * of saved items passed as an argument and hands the checked items back as JSON to
 * DisableExceptActivity. The saved list is parsed with Gson, merged with the paired and connected
 * devices, sorted by name and shown with checkboxes whose clicks flip the items in place. If
 * Bluetooth is off, it is switched on in the background before the list loads, and switched back
 * off when the dialog is dismissed.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import com.ralnora.leandata.ui.adapters.BluetoothDeviceExceptionAdapter;
import com.ralnora.leandata.ui.models.BluetoothDeviceExceptionListItem;
import com.ralnora.leandata.utils.BluetoothUtil;
import com.ralnora.leandata.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class BluetoothDevicesDialog extends AppCompatDialogFragment {
    /**
     * Holds both saved exceptions and newly found paired devices. Item clicks toggle these
     * objects, and OK serialises the enabled ones.
     */
    private List<BluetoothDeviceExceptionListItem> devices;
    private ListView deviceListView;
    private BluetoothUtil bluetoothHelper;
    /**
     * Set only when this dialog turned Bluetooth on, so onDismiss switches off only what the
     * dialog switched on.
     */
    private boolean bluetoothEnabledByApp;
    private BluetoothAdapter bluetoothAdapter;

    public static BluetoothDevicesDialog newInstance(String bluetoothDeviceExceptions) {
        Bundle bundle = new Bundle();
        bundle.putString("bluetoothDeviceExceptions", bluetoothDeviceExceptions);
        BluetoothDevicesDialog dialog = new BluetoothDevicesDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Called from onCreateDialog or onPostExecute, both on the main thread, because it touches the
     * list view. It needs devices and bluetoothHelper to be set first.
     */
    private void loadDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothHelper.getPairedDevices();
        Set<BluetoothDevice> connectedDevices = bluetoothHelper.getConnectedDevices();
        if (connectedDevices != null) {
            for (BluetoothDevice connectedDevice : connectedDevices) {
                // The probe item is matched against saved items through the item class's equals.
                // Only saved devices get marked connected here, and unsaved ones are added in the
                // paired loop below.
                BluetoothDeviceExceptionListItem tempItem = new BluetoothDeviceExceptionListItem(false, connectedDevice.getName(), false);
                int index = devices.indexOf(tempItem);
                if (index != -1) {
                    tempItem = devices.get(index);
                    tempItem.setConnected(true);
                }
            }
        }
        if (pairedDevices != null) {
            for (BluetoothDevice pairedDevice : pairedDevices) {
                // A paired device that is not yet in the list is added unchecked with its
                // connected state, and a paired device that is already saved is left as it is.
                BluetoothDeviceExceptionListItem tempItem = new BluetoothDeviceExceptionListItem(false, pairedDevice.getName(), (connectedDevices != null && connectedDevices.contains(pairedDevice)));
                if (!devices.contains(tempItem))
                    devices.add(tempItem);
            }
        }
        Comparator<BluetoothDeviceExceptionListItem> comparator = new Comparator<BluetoothDeviceExceptionListItem>() {
            @Override
            public int compare(BluetoothDeviceExceptionListItem device1, BluetoothDeviceExceptionListItem device2) {
                // The comparison ignores case, so for example "car" sorts before "Headset".
                return device1.getDeviceName().compareToIgnoreCase(device2.getDeviceName());
            }
        };
        Collections.sort(devices, comparator);
        if (devices.isEmpty()) {
            TextView emptyView = new TextView(getContext());
            emptyView.setText(R.string.dialog_message_no_paired_bt_devices);
            // Added as a header, so the message takes list position 0 and the click guard below
            // skips it.
            deviceListView.addHeaderView(emptyView);
        }
        BluetoothDeviceExceptionAdapter adapter = new BluetoothDeviceExceptionAdapter(getActivity(), devices);
        deviceListView.setAdapter(adapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_progressbar_listview, null);

        TextView titleView = view.findViewById(R.id.textView_title);
        TextView negativeButton = view.findViewById(R.id.textView_button_negative);
        TextView positiveButton = view.findViewById(R.id.textView_button_positive);
        deviceListView = view.findViewById(R.id.listView);
        final View progressBar = view.findViewById(R.id.progressBar);

        titleView.setText(R.string.dialog_title_bluetooth_device_exceptions);
        negativeButton.setText(R.string.dialog_button_cancel);
        positiveButton.setText(R.string.dialog_button_OK);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<BluetoothDeviceExceptionListItem> enabledDevices = new ArrayList<>();
                for(BluetoothDeviceExceptionListItem item : devices)
                    if(item.isEnabled())
                        enabledDevices.add(item);
                Gson gson = new Gson();
                // Only checked items are saved, so an empty selection serialises as "[]".
                String json = gson.toJson(enabledDevices);
                ((DisableExceptActivity) getActivity()).setBluetoothDeviceExceptions(json);
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        String deviceExceptionsJson = getArguments().getString("bluetoothDeviceExceptions");
        TypeToken<List<BluetoothDeviceExceptionListItem>> token = new TypeToken<List<BluetoothDeviceExceptionListItem>>() {
        };
        Gson gson = new Gson();
        // A null or empty argument makes Gson return null, which the next step handles.
        devices = gson.fromJson(deviceExceptionsJson, token.getType());

        if (devices == null)
            devices = new ArrayList<>();
        bluetoothHelper = new BluetoothUtil(getContext().getApplicationContext());

        bluetoothAdapter = bluetoothHelper.getAdapter();
        // With Bluetooth already on, the devices load at once. Otherwise the list stays hidden
        // behind the progress bar until the background task ends.
        if (bluetoothAdapter.isEnabled()) {
            loadDevices();
            progressBar.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
        } else {
            bluetoothEnabledByApp = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    bluetoothAdapter.enable();
                    // Wait up to 10 seconds for Bluetooth to turn on
                    for (int i = 0; i < 10; i++) {
                        boolean enabled = bluetoothAdapter.isEnabled();
                        if (!enabled) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void r) {
                    // Runs after the wait ends even if Bluetooth is still off.
                    loadDevices();
                    progressBar.setVisibility(View.GONE);
                    deviceListView.setVisibility(View.VISIBLE);
                }
            }.execute();
        }

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header shown for an empty list is not a device
                if (position >= devices.size())
                    return;
                // Flips the item and its checkbox together without binding the list again, so the
                // two stay in step only if they matched before the click.
                devices.get(position).toggleEnabled();
                CheckBox checkbox = view.findViewById(R.id.checkBox_exception_list_item);
                checkbox.setChecked(!checkbox.isChecked());
            }
        });
        // Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog customDialog = builder.create();
        // A transparent window background lets the inflated layout's own background show.
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return customDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DeviceUtils.logInfo("LeanData.BTDeviceExceptionsDialog", "Dialog dismissed!");
        // The adapter is read before this flag can be raised, so bluetoothAdapter is set whenever
        // the flag is true.
        if (bluetoothEnabledByApp)
            bluetoothAdapter.disable();
        super.onDismiss(dialog);
    }
}
