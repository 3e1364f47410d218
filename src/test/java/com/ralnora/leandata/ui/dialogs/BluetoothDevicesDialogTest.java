/*
 * Opens the Bluetooth device exceptions dialog from DisableExceptActivity and checks the rows it
 * lists, how names are shown and the JSON it saves. openDialog taps the clickable span in the
 * activity's checkbox and fetches the dialog of the fragment tagged BTDeviceExceptionsDialog.
 * saveAndRead presses the positive button and reads bluetoothDeviceExceptions back from
 * PreferencesProvider, using the activity that openDialog stored, so it must follow openDialog.
 * Both drain the main looper so the fragment commit and the save have completed.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.DisableExceptActivity;
import com.ralnora.leandata.utils.PreferencesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesDialogTest {
    private DisableExceptActivity activity;

    @Before
    public void setUp() {
        PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("serviceEnabled", false).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void listsSavedAndPairedDevicesAndSavesTickedOnes() {
        // One saved, ticked entry that names Watch but gives no address.
        PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetoothDeviceExceptions", "[{\"enabled\":true,\"deviceName\":\"Watch\",\"connected\":false}]").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = device(adapter, "00:11:22:33:44:55", "car");
        shadowOf(car).setConnected(true);
        // A HashSet has no fixed order, so the expected car, Watch, Zoo order shows the dialog
        // sorts names ignoring case; a case-sensitive sort would put car last.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car,
                device(adapter, "00:11:22:33:44:66", "Watch"), device(adapter, "00:11:22:33:44:77", "Zoo"))));
        Dialog dialog = openDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // Three rows for three devices, so no header row is counted while devices exist.
        assertEquals(3, list.getAdapter().getCount());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            CheckBox row = (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox_exception_list_item);
            shown[i] = row.getText() + (row.isChecked() ? "+" : "-");
        }
        // Only the connected device gets the (connected) suffix, and Watch is ticked because the
        // saved entry matches it by name.
        assertEquals("[car (connected)-, Watch+, Zoo-]", Arrays.toString(shown));

        // Clicking rows 0 and 1 ticks car and unticks Watch; the saved JSON then holds only car
        // with its connected state, so unticked devices are dropped even if they were saved
        // before.
        for (int i = 0; i < 2; i++)
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        assertEquals("[{\"enabled\":true,\"deviceName\":\"car\",\"connected\":true}]", saveAndRead(dialog));
    }

    @Test
    public void nameWithOnlyAnOpeningQuoteIsShownAsItIs() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(adapter, "00:11:22:33:44:55", "\"Bob"),
                device(adapter, "00:11:22:33:44:66", "\"Car\" 2"))));
        ListView list = (ListView) openDialog().findViewById(R.id.listView);
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++)
            shown[i] = ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox_exception_list_item)).getText().toString();
        // A lone opening quote stays in the name, while a name with a closed pair of quotes is
        // shown as only the quoted text, so "Car" 2 appears as Car.
        assertEquals("[\"Bob, Car]", Arrays.toString(shown));
    }

    @Test
    public void emptyListShowsHeaderThatIsNoDevice() {
        Dialog dialog = openDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(1, list.getHeaderViewsCount());
        // Position 0 is the header; clicking it must add nothing, so the saved list is empty.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("[]", saveAndRead(dialog));
    }

    private Dialog openDialog() {
        activity = Robolectric.buildActivity(DisableExceptActivity.class).setup().get();
        CheckBox devicesBox = (CheckBox) activity.findViewById(R.id.checkBox_disable_bluetooth_except_device);
        Spanned text = (Spanned) devicesBox.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(devicesBox);
        shadowOf(getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BTDeviceExceptionsDialog")).getDialog();
    }

    private String saveAndRead(Dialog dialog) {
        dialog.findViewById(R.id.textView_button_positive).performClick();
        shadowOf(getMainLooper()).idle();
        return PreferencesProvider.getPreferences(activity).getString("bluetoothDeviceExceptions", null);
    }
}
