package com.ralnora.leandata.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralnora.leandata.R;
import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.ui.dialogs.BluetoothDevicesDialog;
import com.ralnora.leandata.ui.dialogs.NumericalValueDialog;
import com.ralnora.leandata.ui.dialogs.RunningAppExceptionsDialog;
import com.ralnora.leandata.ui.dialogs.SsidExceptionsDialog;
import com.ralnora.leandata.ui.dialogs.WarningDialogFragment;
import com.ralnora.leandata.utils.DeviceUtils;
import com.ralnora.leandata.utils.PreferencesProvider;

import java.util.ArrayList;
import java.util.List;

public class DisableExceptActivity extends AppCompatActivity implements NumericalValueDialog.OnValuesSetListener {
    //Debug TAG
    private static final String TAG = "LeanData.DisableExceptActivity";

    /**
     * False until checkRoot runs, which happens only from O.
     */
    private boolean hasRoot;

    //Preferences
    private PreferencesProvider.MultiProcessPreferences preferencesHolder;
    private PreferencesProvider.PreferencesEditor preferencesEditor;

    private boolean serviceEnabled; //Is LeanData service enabled

    private boolean showNotification; //Variables used for determining when to show the notification

    //UI
    private CheckBox wifiLoginCheckBox, gpsInUseCheckBox, appsRunningCheckBox, onlyIfActiveCheckBox;
    private ClickableSpan fromTimeSpan, toTimeSpan, transferSpan, cellularFromTimeSpan, cellularToTimeSpan;

    /**
     * Only set below API 19; from 19 on, the spans cancel the checkbox input instead.
     */
    private boolean spannableJustClicked; //Used to ignore checkBox clicks when clicking on spannables

    //Data service
    private boolean serviceBound; //Is LeanData service bound
    /**
     * Null until the first message is queued, and null again after it is drained.
     */
    private List<Runnable> pendingServiceMessages; //Stores messages for the dataService when it isn't bound yet
    private Messenger dataServiceMessenger = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The messenger must be set before the queue is drained. Each queued task sends only
            // while dataServiceMessenger is non-null and silently drops its message otherwise.
            dataServiceMessenger = new Messenger(binder);
            if (pendingServiceMessages != null) {
                for (Runnable pendingServiceMessage : pendingServiceMessages)
                    pendingServiceMessage.run();
                // Queued messages go out in the order they were added. The list is then discarded
                // and created again on the next miss.
                pendingServiceMessages = null;
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // Clearing serviceBound here means onStop will not call unbindService for this
            // connection. Later sends queue until a new connection arrives.
            dataServiceMessenger = null;
            serviceBound = false;
        }
    };

    //Callback from NumericalValueDialog
    @Override
    public void onValuesSet(int id, long value1, long value2) {
        // Only id 3 is handled, matching showTimeoutDialog(3, ...) from transferSpan. value2 is
        // ignored.
        switch(id){
            case 3:
                // value1 is narrowed to int, so values outside the int range wrap. The label shows
                // it by integer division: 5120 shows "5", 1536 shows "1".
                preferencesEditor.putInt("significantTransfer", (int) value1).commit();
                DeviceUtils.setClickableText(onlyIfActiveCheckBox, getString(R.string.checkBox_except_if_active),
                        (int) value1 / 1024 + " " + getString(R.string.text_kBs), transferSpan, null, null);
                if(serviceEnabled) {
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "significantTransfer");
                    bundle.putInt("significantTransfer", (int)value1);
                    sendToDataService(1, bundle);
                }
                break;
        }
    }

    public void setRunningAppExceptions(String apps){
        preferencesEditor.putString("runningAppExceptions", apps).commit();
        if(serviceEnabled){
            //update the dataService
            Bundle bundle = new Bundle();
            bundle.putString("prefKey", "runningAppExceptions");
            bundle.putString("runningAppExceptions", apps);
            sendToDataService(1, bundle);
        }
    }

    public void setSsidExceptions(String ssids){
        preferencesEditor.putString("ssidExceptions", ssids).commit();
        if(serviceEnabled){
            //update the dataService
            Bundle bundle = new Bundle();
            bundle.putString("prefKey", "ssidExceptions");
            bundle.putString("ssidExceptions", ssids);
            sendToDataService(1, bundle);
        }
    }

    public void setBluetoothDeviceExceptions(String devices){
        preferencesEditor.putString("bluetoothDeviceExceptions", devices).commit();
        if(serviceEnabled){
            //update the dataService
            Bundle bundle = new Bundle();
            bundle.putString("prefKey", "bluetoothDeviceExceptions");
            bundle.putString("bluetoothDeviceExceptions", devices);
            sendToDataService(1, bundle);
        }
    }

    /**
     * Shows a dialog to choose a numerical value
     */
    private void showTimeoutDialog(int id, long originalValue){
        // The dialog reports the chosen value back through onValuesSet with the same id.
        NumericalValueDialog newFragment = new NumericalValueDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putLong("originalValue", originalValue);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "dialogTimeout");
    }

    /**
     * Sends a message to the dataService, or queues it until the service is connected
     */
    private void sendToDataService(final int what, final Bundle data) {
        if (dataServiceMessenger != null) {
            // what 1 carries one preference change. The bundle holds "prefKey" plus the value
            // under that same key, and time changes also add the matching minute key.
            Message message = Message.obtain(null, what, 0, 0);
            if (data != null)
                message.setData(data);
            // A failed send is only logged. The message is not queued or retried, so the service
            // keeps its old value until the next change.
            try {
                dataServiceMessenger.send(message);
            } catch (Exception e) {
                e.printStackTrace();
                DeviceUtils.logError(TAG, "Error: " + e.getMessage());
            }
        } else { //dataMessenger is still null. Add the message to the pending messages list
            DeviceUtils.logWarning(TAG, "dataServiceMessenger still null! Adding message to list");
            // Messages sent before onServiceConnected, or while unbound, wait here and are
            // delivered only if a connection comes. The caller has already committed the
            // preference either way.
            if (pendingServiceMessages == null) {
                pendingServiceMessages = new ArrayList<>();
            }
            pendingServiceMessages.add(new Runnable() {
                @Override
                public void run() {
                    // The queued task re-checks the messenger and goes back through
                    // sendToDataService, so once connected it sends directly. If the messenger is
                    // null again when the task runs, the message is dropped, not queued again.
                    if (dataServiceMessenger != null)
                        sendToDataService(what, data);
                }
            });
        }
    }

    /**
     * Shows a warning recommending battery optimization whitelisting if the app is not already whitelisted
     */
    private void showBatteryOptimizationWarning(boolean forceShow){
        //Only show warning from Marshmallow up to (but not including) Oreo
        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (forceShow || !preferencesHolder.contains("batteryOptimizationWarningShown"))){
            // Only for API 23 to 25. forceShow skips the shown-once flag. The flag is written only
            // when the dialog is actually shown, so an app already exempt never sets it.
            if (!((PowerManager)getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                //Recommend whitelisting if the app is not ignoring battery optimizations
                WarningDialogFragment newFragment = new WarningDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("id", 6);
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
                //Save warning to preferences so we don't show it again (unless WiFi login option is selected again)
                preferencesEditor.putBoolean("batteryOptimizationWarningShown", true).commit();
            }
        }
    }

    /**
     * Returns true without checking below API 22 when there is no usage stats service. Otherwise a
     * null last foreground package counts as failure and shows warning 4, and callers revert the
     * option on false.
     */
    private boolean checkLocationEnabled(){
        boolean locationEnabled = true;
        if(Build.VERSION.SDK_INT >= 22 || DeviceUtils.hasUsageStatsService(DisableExceptActivity.this)){
            //If location isn't enabled, we can't read the running applications
            if(DeviceUtils.getLastForegroundPackage(DisableExceptActivity.this) == null){
                locationEnabled = false;
            }
            if(!locationEnabled){ //If we couldn't read UsageStats, show warning about location
                WarningDialogFragment newFragment = new WarningDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("id", 4);
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
            }
        }

        return locationEnabled;
    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult. The rationale case only
     * logs, and the request is made anyway. Below M, or when already granted, nothing happens.
     */
    private void requestLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                DeviceUtils.logInfo(TAG, "Need explanation!!!!");
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Binds this app to the dataService
     */
    private void bindDataService(){
        DeviceUtils.logInfo(TAG, "Binding Data Service");
        Intent intent = new Intent(this, DataService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); //bind to dataService
        // serviceBound is set as soon as the bind is requested, without looking at the result of
        // bindService, so onStop unbinds even if onServiceConnected has not run yet.
        serviceBound = true;
    }

    private void unbindDataService(){
        // The guard keeps unbindService from being called for a connection that is not bound,
        // which the platform rejects with an exception.
        if(serviceBound){
            DeviceUtils.logInfo(TAG, "Unbinding Data Service");
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Checks to see if we have root privileges
     */
    private void checkRoot(){
        // hasRoot is refreshed from this call on every check, and the result decides whether the
        // running-apps option may stay on.
        hasRoot = com.b.a.b.d();
        DeviceUtils.logInfo(TAG, "hasRoot: " + hasRoot);
        // Only a checked box is reverted. On the appsRunningCheckBox click path the box is
        // unchecked first, so there this just refreshes hasRoot without a second warning or a
        // service message.
        if(!hasRoot && appsRunningCheckBox.isChecked()){
            showRootWarning();
            appsRunningCheckBox.setChecked(false);
            //Update the preference
            preferencesEditor.putBoolean("disableExceptRunningApps", false).commit();
            if(serviceEnabled){
                //update the dataService
                Bundle bundle = new Bundle();
                bundle.putString("prefKey", "disableExceptRunningApps");
                bundle.putBoolean("disableExceptRunningApps", false);
                sendToDataService(1, bundle);
            }
        }
    }

    /**
     * Id 5 is put into the arguments only when hasRoot is false.
     */
    private void showRootWarning(){
        //Show warning.
        WarningDialogFragment newFragment = new WarningDialogFragment();
        Bundle bundle = new Bundle();
        if(!hasRoot) //If we don't have root, show root warning
            bundle.putInt("id", 5);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.logInfo(TAG, "onCreate");
        setContentView(R.layout.activity_disable_exceptions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Enable back arrow in title bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // Both the support and the framework action bar are checked; either may be absent.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        //Show animation
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // new Handler() uses the looper of the current thread. onCreate runs on the main thread,
        // so resetSpannableClick runs there as well.
        final Handler handler = new Handler();
        final Runnable resetSpannableClick = new Runnable() {
            @Override
            public void run() {
                DeviceUtils.logInfo(TAG, "Resetting spannableJustClicked");
                spannableJustClicked = false;
            }
        };

        //Get the preferences
        preferencesHolder = PreferencesProvider.getPreferences(getApplicationContext());
        preferencesEditor = preferencesHolder.edit();
        // serviceEnabled gates every send in this class. When it is false, changes are only
        // committed to preferences.
        serviceEnabled = preferencesHolder.getBoolean("serviceEnabled", true);

        //Set up all the checkBoxes
        onlyIfActiveCheckBox = findViewById(R.id.checkBox_except_if_active);
        CheckBox exceptTimeCheckBox = findViewById(R.id.checkBox_disable_except_time);
        CheckBox cellularTimeCheckBox = findViewById(R.id.checkBox_disable_cellular_radio_except_time);
        wifiLoginCheckBox = findViewById(R.id.checkBox_disable_wifi_except_login);
        CheckBox exceptBluetoothCheckBox = findViewById(R.id.checkBox_disable_except_if_connected_bluetooth);
        appsRunningCheckBox = findViewById(R.id.checkBox_except_if_apps_running);
        CheckBox exceptSsidCheckBox = findViewById(R.id.checkBox_disable_wifi_except_ssid);
        CheckBox exceptBluetoothDevicesCheckBox = findViewById(R.id.checkBox_disable_bluetooth_except_device);
        gpsInUseCheckBox = findViewById(R.id.checkBox_disable_except_if_in_use_gps);
        CheckBox cellRadioHasSignalCheckBox = findViewById(R.id.checkBox_disable_except_if_has_signal);
        CheckBox networkModeGoodSignalCheckBox = findViewById(R.id.checkBox_switch_network_type_except_good_signal);
        CheckBox exceptChargingAcCheckBox = findViewById(R.id.checkBox_disable_except_charging_AC);
        CheckBox exceptChargingSlowCheckBox = findViewById(R.id.checkBox_disable_except_charging_slow);
        CheckBox exceptTetheringCheckBox = findViewById(R.id.checkBox_disable_except_tethering);

        onlyIfActiveCheckBox.setChecked(preferencesHolder.getBoolean("checkBoxOnlyIfInactive", true));
        exceptTimeCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptTime", false));
        cellularTimeCheckBox.setChecked(preferencesHolder.getBoolean("disableCellularRadioExceptTime", false));
        wifiLoginCheckBox.setChecked(preferencesHolder.getBoolean("disableWiFiExceptLogin", false));
        exceptSsidCheckBox.setChecked(preferencesHolder.getBoolean("disableWifiExceptSsid", false));
        exceptBluetoothDevicesCheckBox.setChecked(preferencesHolder.getBoolean("disableBluetoothExceptDevice", false));
        appsRunningCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptRunningApps", false));

        // The root header appears only from O, matching the asterisk label and the checkRoot call
        // in onStart.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            findViewById(R.id.textView_features_require_root).setVisibility(View.GONE); //hide root section header

        // Without a Bluetooth adapter the box is hidden and its state is not loaded from
        // preferences.
        if (BluetoothAdapter.getDefaultAdapter() != null)
            exceptBluetoothCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptBluetoothConnected", true));
        else{
            findViewById(R.id.textView_title_bluetooth).setVisibility(View.GONE);
            exceptBluetoothCheckBox.setVisibility(View.GONE);
        }

        exceptChargingAcCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptChargingAC", true));
        exceptChargingSlowCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptChargingSlow", true));
        exceptTetheringCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptTethering", true));

        if(!DeviceUtils.isMobileNetworkAvailable(this)) //hide wifi/data network type section header if no mobile network
            findViewById(R.id.textView_title_wifi_data_network_type).setVisibility(View.GONE);

        // The GPS option needs both the GPS feature and API 19. Otherwise the header and box are
        // hidden and the box keeps its unchecked state.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && android.os.Build.VERSION.SDK_INT >= 19) //GPS exception requires KitKat or higher
            gpsInUseCheckBox.setChecked(preferencesHolder.getBoolean("disableExceptGpsInUse", true));
        else{ //hide gps section header if no gps sensor available
            findViewById(R.id.textView_title_gps).setVisibility(View.GONE);
            gpsInUseCheckBox.setVisibility(View.GONE);
        }

        boolean isMobileNetworkAvailable = DeviceUtils.isMobileNetworkAvailable(getApplicationContext());
        // The cellular radio option needs a mobile network and a toggleable radio; otherwise its
        // header and box are hidden.
        if(isMobileNetworkAvailable && DeviceUtils.isCellRadioToggleable())
            cellRadioHasSignalCheckBox.setChecked(preferencesHolder.getBoolean("disableCellRadioExceptHasSignal", false));
        else{
            findViewById(R.id.textView_title_cellular_radio).setVisibility(View.GONE);
            cellRadioHasSignalCheckBox.setVisibility(View.GONE);
        }

        // When the network type can't be set, the header stays but is retitled. With no mobile
        // network at all it was already hidden above.
        if(isMobileNetworkAvailable && DeviceUtils.isPreferredNetworkTypeSettable())
            networkModeGoodSignalCheckBox.setChecked(preferencesHolder.getBoolean("switchNetworkModeExceptGoodSignal", false));
        else{
            ((TextView)findViewById(R.id.textView_title_wifi_data_network_type)).setText(getString(R.string.textView_title_wifi_data)); //change header if no way to switch network type
            networkModeGoodSignalCheckBox.setVisibility(View.GONE);
        }

        //Android 4.4.1 and 4.4.2 are always handled as if the notification is shown
        showNotification = preferencesHolder.getBoolean("showNotification", true) || Build.VERSION.RELEASE.equals("4.4.1") || Build.VERSION.RELEASE.equals("4.4.2");
        if(showNotification) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            //Initialize the BroadcastReceiver in onCreate; it is registered in onStart() and unregistered in onStop()
            serviceToggleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    serviceEnabled = preferencesHolder.getBoolean("serviceEnabled", true);
                    if (serviceEnabled)
                        bindDataService();
                    else
                        unbindDataService();
                }
            };
        }

        onlyIfActiveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 19 a click on the span also toggles the box. Setting it back to its
                // previous state undoes that toggle, and nothing is saved or sent.
                if(spannableJustClicked){ //ignore checkBox click if spannable text is also clicked
                    DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
                    onlyIfActiveCheckBox.setChecked(!onlyIfActiveCheckBox.isChecked());
                }else {
                    boolean checkedValue = onlyIfActiveCheckBox.isChecked();
                    //Update the preference
                    preferencesEditor.putBoolean("checkBoxOnlyIfInactive", checkedValue).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "checkBoxOnlyIfInactive");
                        bundle.putBoolean("checkBoxOnlyIfInactive", checkedValue);
                        sendToDataService(1, bundle);
                    }
                }
            }
        });

        transferSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span
                // cancelPendingInputEvents exists only from API 19, hence the lint suppression.
                // Older versions fall back to the spannableJustClicked flag, which
                // resetSpannableClick clears 100 ms later.
                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //onlyIfActiveCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only onlyIfActiveCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }
                // The dialog is seeded with the stored value. The default 5120 is repeated where
                // the label is first built, so both must change together.
                showTimeoutDialog(3, preferencesHolder.getInt("significantTransfer", 5120));
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                // Removes only the underline; the link colour set by the superclass is kept.
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        cellRadioHasSignalCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = cellRadioHasSignalCheckBox.isChecked();
                //Update the preference
                preferencesEditor.putBoolean("disableCellRadioExceptHasSignal", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableCellRadioExceptHasSignal");
                    bundle.putBoolean("disableCellRadioExceptHasSignal", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        exceptBluetoothCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = exceptBluetoothCheckBox.isChecked();
                //Update the preference
                preferencesEditor.putBoolean("disableExceptBluetoothConnected", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableExceptBluetoothConnected");
                    bundle.putBoolean("disableExceptBluetoothConnected", checkedValue);
                    sendToDataService(1, bundle);
                }
                // Checking either Bluetooth option unchecks the other and saves and sends both
                // changes, so clicks never leave both on.
                if(checkedValue && exceptBluetoothDevicesCheckBox.isChecked()) { //Uncheck "bluetooth device" exception since it duplicates "bluetooth connected" exception
                    exceptBluetoothDevicesCheckBox.setChecked(false);
                    //Update the preference
                    preferencesEditor.putBoolean("disableBluetoothExceptDevice", false).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "disableBluetoothExceptDevice");
                        bundle.putBoolean("disableBluetoothExceptDevice", false);
                        sendToDataService(1, bundle);
                    }
                }
            }
        });

        exceptBluetoothDevicesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverts the toggle caused by a click on the Bluetooth devices span below API 19;
                // nothing is saved.
                if(spannableJustClicked){ //ignore checkBox click if spannable text is also clicked
                    DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
                    exceptBluetoothDevicesCheckBox.setChecked(!exceptBluetoothDevicesCheckBox.isChecked());
                }else {
                    boolean checkedValue = exceptBluetoothDevicesCheckBox.isChecked();
                    //Update the preference
                    preferencesEditor.putBoolean("disableBluetoothExceptDevice", checkedValue).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "disableBluetoothExceptDevice");
                        bundle.putBoolean("disableBluetoothExceptDevice", checkedValue);
                        sendToDataService(1, bundle);
                    }
                    // Mirror of the rule in exceptBluetoothCheckBox: checking this one turns the
                    // connected option off.
                    if (checkedValue && exceptBluetoothCheckBox.isChecked()) { //Uncheck "bluetooth connected" exception since it duplicates "bluetooth device" exception
                        exceptBluetoothCheckBox.setChecked(false);
                        //Update the preference
                        preferencesEditor.putBoolean("disableExceptBluetoothConnected", false).commit();
                        if(serviceEnabled){
                            //update the dataService
                            Bundle bundle = new Bundle();
                            bundle.putString("prefKey", "disableExceptBluetoothConnected");
                            bundle.putBoolean("disableExceptBluetoothConnected", false);
                            sendToDataService(1, bundle);
                        }
                    }
                }
            }
        });

        gpsInUseCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = gpsInUseCheckBox.isChecked();
                // The preference is saved right away; a denial later reverts it in
                // onRequestPermissionsResult.
                if(checkedValue)
                    requestLocationPermission();
                //Update the preference
                preferencesEditor.putBoolean("disableExceptGpsInUse", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableExceptGpsInUse");
                    bundle.putBoolean("disableExceptGpsInUse", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        networkModeGoodSignalCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = networkModeGoodSignalCheckBox.isChecked();
                //Update the preference
                preferencesEditor.putBoolean("switchNetworkModeExceptGoodSignal", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "switchNetworkModeExceptGoodSignal");
                    bundle.putBoolean("switchNetworkModeExceptGoodSignal", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        exceptTimeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverts the toggle caused by a click on either time span below API 19; nothing
                // is saved.
                if(spannableJustClicked){ //ignore checkBox click if spannable text is also clicked
                    DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
                    exceptTimeCheckBox.setChecked(!exceptTimeCheckBox.isChecked());
                }else {
                    boolean checkedValue = exceptTimeCheckBox.isChecked();
                    //Update the preference
                    preferencesEditor.putBoolean("disableExceptTime", checkedValue).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "disableExceptTime");
                        bundle.putBoolean("disableExceptTime", checkedValue);
                        sendToDataService(1, bundle);
                    }
                }
            }
        });

        fromTimeSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span
                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //exceptTimeCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only exceptTimeCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }
                // Defaults 9:00 and 17:00 are repeated in both pickers, both onTimeSet handlers
                // and the first label. Change them together.
                TimePickerDialog picker = new TimePickerDialog(DisableExceptActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker tp, int chosenHour, int chosenMin) {
                                //Update the preferences
                                preferencesEditor.putInt("disableExceptFromHour", chosenHour);
                                preferencesEditor.putInt("disableExceptFromMin", chosenMin);
                                // One commit covers both values. The label is then rebuilt with
                                // the other end read back from preferences.
                                preferencesEditor.commit();
                                //Setup the clickable text for exceptTimeCheckBox
                                DeviceUtils.setClickableText(exceptTimeCheckBox, getString(R.string.checkBox_sync_except_time),
                                        DeviceUtils.formatTime(DisableExceptActivity.this, chosenHour, chosenMin), fromTimeSpan,
                                        DeviceUtils.formatTime(DisableExceptActivity.this,
                                                preferencesHolder.getInt("disableExceptToHour", 17),
                                                preferencesHolder.getInt("disableExceptToMin", 0)), toTimeSpan);
                                if(serviceEnabled){
                                    //update the dataService
                                    Bundle bundle = new Bundle();
                                    // prefKey names the hour key, but the minute travels in the
                                    // same bundle.
                                    bundle.putString("prefKey", "disableExceptFromHour");
                                    bundle.putInt("disableExceptFromHour", chosenHour);
                                    bundle.putInt("disableExceptFromMin", chosenMin);
                                    sendToDataService(1, bundle);
                                }
                            }
                        }, preferencesHolder.getInt("disableExceptFromHour", 9),
                        preferencesHolder.getInt("disableExceptFromMin", 0),
                        DateFormat.is24HourFormat(DisableExceptActivity.this.getApplicationContext()));
                picker.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        toTimeSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span
                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //exceptTimeCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only exceptTimeCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }
                TimePickerDialog picker = new TimePickerDialog(DisableExceptActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker tp, int chosenHour, int chosenMin) {
                                //Update the preferences
                                preferencesEditor.putInt("disableExceptToHour", chosenHour);
                                preferencesEditor.putInt("disableExceptToMin", chosenMin);
                                preferencesEditor.commit();
                                //Setup the clickable text for exceptTimeCheckBox
                                DeviceUtils.setClickableText(exceptTimeCheckBox, getString(R.string.checkBox_sync_except_time),
                                        DeviceUtils.formatTime(DisableExceptActivity.this,
                                                preferencesHolder.getInt("disableExceptFromHour", 9),
                                                preferencesHolder.getInt("disableExceptFromMin", 0)), fromTimeSpan,
                                        DeviceUtils.formatTime(DisableExceptActivity.this, chosenHour, chosenMin), toTimeSpan);
                                if(serviceEnabled){
                                    //update the dataService
                                    Bundle bundle = new Bundle();
                                    // prefKey names the hour key; the minute is in the same
                                    // bundle.
                                    bundle.putString("prefKey", "disableExceptToHour");
                                    bundle.putInt("disableExceptToHour", chosenHour);
                                    bundle.putInt("disableExceptToMin", chosenMin);
                                    sendToDataService(1, bundle);
                                }
                            }
                        }, preferencesHolder.getInt("disableExceptToHour", 17),
                        preferencesHolder.getInt("disableExceptToMin", 0),
                        DateFormat.is24HourFormat(DisableExceptActivity.this.getApplicationContext()));
                picker.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        cellularTimeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverts the toggle caused by a click on either cellular time span below API 19;
                // nothing is saved.
                if(spannableJustClicked){ //ignore checkBox click if spannable text is also clicked
                    DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
                    cellularTimeCheckBox.setChecked(!cellularTimeCheckBox.isChecked());
                }else {
                    boolean checkedValue = cellularTimeCheckBox.isChecked();
                    //Update the preference
                    preferencesEditor.putBoolean("disableCellularRadioExceptTime", checkedValue).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "disableCellularRadioExceptTime");
                        bundle.putBoolean("disableCellularRadioExceptTime", checkedValue);
                        sendToDataService(1, bundle);
                    }
                }
            }
        });

        cellularFromTimeSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span
                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //cellularTimeCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only cellularTimeCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }
                // Defaults 7:00 and 1:00 are repeated in both pickers, both onTimeSet handlers and
                // the first label. Change them together.
                TimePickerDialog picker = new TimePickerDialog(DisableExceptActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker tp, int chosenHour, int chosenMin) {
                                //Update the preferences
                                preferencesEditor.putInt("disableCellularRadioExceptFromHour", chosenHour);
                                preferencesEditor.putInt("disableCellularRadioExceptFromMin", chosenMin);
                                preferencesEditor.commit();
                                //Setup the clickable text for cellularTimeCheckBox
                                DeviceUtils.setClickableText(cellularTimeCheckBox, getString(R.string.checkBox_sync_except_time),
                                        DeviceUtils.formatTime(DisableExceptActivity.this, chosenHour, chosenMin), cellularFromTimeSpan,
                                        DeviceUtils.formatTime(DisableExceptActivity.this,
                                                preferencesHolder.getInt("disableCellularRadioExceptToHour", 1),
                                                preferencesHolder.getInt("disableCellularRadioExceptToMin", 0)), cellularToTimeSpan);
                                if(serviceEnabled){
                                    //update the dataService
                                    Bundle bundle = new Bundle();
                                    // prefKey names the hour key; the minute is in the same
                                    // bundle.
                                    bundle.putString("prefKey", "disableCellularRadioExceptFromHour");
                                    bundle.putInt("disableCellularRadioExceptFromHour", chosenHour);
                                    bundle.putInt("disableCellularRadioExceptFromMin", chosenMin);
                                    sendToDataService(1, bundle);
                                }
                            }
                        }, preferencesHolder.getInt("disableCellularRadioExceptFromHour", 7),
                        preferencesHolder.getInt("disableCellularRadioExceptFromMin", 0),
                        DateFormat.is24HourFormat(DisableExceptActivity.this.getApplicationContext()));
                picker.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        cellularToTimeSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span
                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //cellularTimeCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only cellularTimeCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }
                TimePickerDialog picker = new TimePickerDialog(DisableExceptActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker tp, int chosenHour, int chosenMin) {
                                //Update the preferences
                                preferencesEditor.putInt("disableCellularRadioExceptToHour", chosenHour);
                                preferencesEditor.putInt("disableCellularRadioExceptToMin", chosenMin);
                                preferencesEditor.commit();
                                //Setup the clickable text for cellularTimeCheckBox
                                DeviceUtils.setClickableText(cellularTimeCheckBox, getString(R.string.checkBox_sync_except_time),
                                        DeviceUtils.formatTime(DisableExceptActivity.this,
                                                preferencesHolder.getInt("disableCellularRadioExceptFromHour", 7),
                                                preferencesHolder.getInt("disableCellularRadioExceptFromMin", 0)), cellularFromTimeSpan,
                                        DeviceUtils.formatTime(DisableExceptActivity.this, chosenHour, chosenMin), cellularToTimeSpan);
                                if(serviceEnabled){
                                    //update the dataService
                                    Bundle bundle = new Bundle();
                                    // prefKey names the hour key; the minute is in the same
                                    // bundle.
                                    bundle.putString("prefKey", "disableCellularRadioExceptToHour");
                                    bundle.putInt("disableCellularRadioExceptToHour", chosenHour);
                                    bundle.putInt("disableCellularRadioExceptToMin", chosenMin);
                                    sendToDataService(1, bundle);
                                }
                            }
                        }, preferencesHolder.getInt("disableCellularRadioExceptToHour", 1),
                        preferencesHolder.getInt("disableCellularRadioExceptToMin", 0),
                        DateFormat.is24HourFormat(DisableExceptActivity.this.getApplicationContext()));
                picker.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        ClickableSpan exceptSsidSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span

                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //exceptSsidCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only exceptSsidCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }

                // An empty string is passed when no SSID list was saved yet.
                SsidExceptionsDialog newFragment = SsidExceptionsDialog.newInstance(preferencesHolder.getString("ssidExceptions", ""));
                newFragment.show(getSupportFragmentManager(), "SsidExceptionsDialog");
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        ClickableSpan exceptBluetoothSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span

                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //exceptBluetoothDevicesCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only exceptBluetoothDevicesCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }

                BluetoothDevicesDialog newFragment = BluetoothDevicesDialog.newInstance(preferencesHolder.getString("bluetoothDeviceExceptions", ""));
                newFragment.show(getSupportFragmentManager(), "BTDeviceExceptionsDialog");
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        ClickableSpan exceptRunningAppsSpan = new ClickableSpan() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) { //This handles onClick for clickable span

                if(Build.VERSION.SDK_INT >= 19)
                    view.cancelPendingInputEvents(); //Cancel the half press on checkBox, if CheckBox is included in click region
                else{
                    //appsRunningCheckBox still checks and unchecks on long click, so keep record of click and ignore click on checkBox
                    spannableJustClicked = true;
                    //Reset spannableJustClicked after a little bit since only appsRunningCheckBox will check and uncheck
                    handler.postDelayed(resetSpannableClick, 100);
                }

                RunningAppExceptionsDialog newFragment = RunningAppExceptionsDialog.newInstance(preferencesHolder.getString("runningAppExceptions", ""));
                newFragment.show(getSupportFragmentManager(), "RunningAppExceptionsDialog");
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        wifiLoginCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = wifiLoginCheckBox.isChecked();
                // Passes forceShow, so the warning can appear on every check, not just the first.
                if(checkedValue)
                    showBatteryOptimizationWarning(true);
                //Update the preference
                preferencesEditor.putBoolean("disableWiFiExceptLogin", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableWiFiExceptLogin");
                    bundle.putBoolean("disableWiFiExceptLogin", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        exceptSsidCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverts the toggle caused by a click on the SSID span below API 19; nothing is
                // saved.
                if(spannableJustClicked){ //ignore checkBox click if spannable text is also clicked
                    DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
                    exceptSsidCheckBox.setChecked(!exceptSsidCheckBox.isChecked());
                }else {
                    boolean checkedValue = exceptSsidCheckBox.isChecked();
                    //Update the preference
                    preferencesEditor.putBoolean("disableWifiExceptSsid", checkedValue).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "disableWifiExceptSsid");
                        bundle.putBoolean("disableWifiExceptSsid", checkedValue);
                        sendToDataService(1, bundle);
                    }
                }
            }
        });

        appsRunningCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverts the toggle caused by a click on the running apps span below API 19; the
                // root and location checks are skipped too.
                if(spannableJustClicked){ //ignore checkBox click if spannable text is also clicked
                    DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
                    appsRunningCheckBox.setChecked(!appsRunningCheckBox.isChecked());
                }else {
                    boolean checkedValue = appsRunningCheckBox.isChecked();
                    // Both checks apply only when turning the option on; turning it off always
                    // goes through.
                    if(checkedValue) { //if checkbox is being checked
                        // When running apps can't be read, the box is reverted and the preference
                        // and service are left as they were.
                        if (!checkLocationEnabled()) {
                            appsRunningCheckBox.setChecked(false);
                            return;
                        }
                        // From O on, turning this option on needs hasRoot. The box is unchecked
                        // before checkRoot so checkRoot only refreshes hasRoot. The preference is
                        // not written on this path.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasRoot){
                            appsRunningCheckBox.setChecked(false);
                            showRootWarning();
                            checkRoot();
                            return;
                        }
                    }
                    //Update the preference
                    preferencesEditor.putBoolean("disableExceptRunningApps", checkedValue).commit();
                    if(serviceEnabled){
                        //update the dataService
                        Bundle bundle = new Bundle();
                        bundle.putString("prefKey", "disableExceptRunningApps");
                        bundle.putBoolean("disableExceptRunningApps", checkedValue);
                        sendToDataService(1, bundle);
                    }
                }
            }
        });

        exceptChargingAcCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = exceptChargingAcCheckBox.isChecked();
                //Update the preference
                preferencesEditor.putBoolean("disableExceptChargingAC", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableExceptChargingAC");
                    bundle.putBoolean("disableExceptChargingAC", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        exceptChargingSlowCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = exceptChargingSlowCheckBox.isChecked();
                //Update the preference
                preferencesEditor.putBoolean("disableExceptChargingSlow", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableExceptChargingSlow");
                    bundle.putBoolean("disableExceptChargingSlow", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        exceptTetheringCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkedValue = exceptTetheringCheckBox.isChecked();
                //Update the preference
                preferencesEditor.putBoolean("disableExceptTethering", checkedValue).commit();
                if(serviceEnabled){
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableExceptTethering");
                    bundle.putBoolean("disableExceptTethering", checkedValue);
                    sendToDataService(1, bundle);
                }
            }
        });

        //Setup the clickable text for exceptTimeCheckBox
        DeviceUtils.setClickableText(exceptTimeCheckBox, getString(R.string.checkBox_sync_except_time),
                DeviceUtils.formatTime(this, preferencesHolder.getInt("disableExceptFromHour", 9),
                        preferencesHolder.getInt("disableExceptFromMin", 0)), fromTimeSpan,
                DeviceUtils.formatTime(this, preferencesHolder.getInt("disableExceptToHour", 17),
                        preferencesHolder.getInt("disableExceptToMin", 0)), toTimeSpan);

        //Setup the clickable text for appsRunningCheckBox
        String checkBoxText = Build.VERSION.SDK_INT >= 26 ? getString(R.string.asterisks_suffix, getString(R.string.checkBox_except_if_apps_running)) : getString(R.string.checkBox_except_if_apps_running);
        // From API 26 (O) the label carries the asterisk suffix, pointing to the root section
        // shown only from O.
        DeviceUtils.setClickableText(appsRunningCheckBox, checkBoxText, getString(R.string.text_apps), exceptRunningAppsSpan, null, null);

        //Setup the clickable text for exceptSsidCheckBox
        DeviceUtils.setClickableText(exceptSsidCheckBox, getString(R.string.checkBox_disable_except_connected_to),
                getString(R.string.text_these_networks), exceptSsidSpan, null, null);

        //Setup the clickable text for onlyIfActiveCheckBox
        DeviceUtils.setClickableText(onlyIfActiveCheckBox, getString(R.string.checkBox_except_if_active),
                String.valueOf(preferencesHolder.getInt("significantTransfer", 5120) / 1024) + " " + getString(R.string.text_kBs), transferSpan, null, null);

        //Setup the clickable text for exceptBluetoothDevicesCheckBox
        DeviceUtils.setClickableText(exceptBluetoothDevicesCheckBox, getString(R.string.checkBox_disable_except_connected_to),
                getString(R.string.text_these_devices), exceptBluetoothSpan, null, null);

        //Setup the clickable text for cellularTimeCheckBox
        DeviceUtils.setClickableText(cellularTimeCheckBox, getString(R.string.checkBox_sync_except_time),
                DeviceUtils.formatTime(this, preferencesHolder.getInt("disableCellularRadioExceptFromHour", 7),
                        preferencesHolder.getInt("disableCellularRadioExceptFromMin", 0)), cellularFromTimeSpan,
                DeviceUtils.formatTime(this, preferencesHolder.getInt("disableCellularRadioExceptToHour", 1),
                        preferencesHolder.getInt("disableCellularRadioExceptToMin", 0)), cellularToTimeSpan);

        // Asks again on every creation while the option is on, so a permission revoked since then
        // is requested again.
        if(gpsInUseCheckBox.isChecked())
            requestLocationPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the exit animation whenever the activity is finishing, not only through
        // onBackPressed.
        if(isFinishing())
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DeviceUtils.logInfo(TAG, "onRequestPermissionsResult, requestCode: " + requestCode);
        switch (requestCode) {
            case 1: {
                // An empty result, as from a cancelled request, leaves the option as it is. Only
                // an explicit denial turns it off.
                if(grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        DeviceUtils.logInfo(TAG, "Location permission granted.");
                    } else {
                        DeviceUtils.logInfo(TAG, "Location permission not granted!");
                        // A denial turns the GPS option off in the box, the preference and the
                        // service.
                        gpsInUseCheckBox.setChecked(false);
                        //Update the preference
                        preferencesEditor.putBoolean("disableExceptGpsInUse", false).commit();
                        if(serviceEnabled){
                            //update the dataService
                            Bundle bundle = new Bundle();
                            bundle.putString("prefKey", "disableExceptGpsInUse");
                            bundle.putBoolean("disableExceptGpsInUse", false);
                            sendToDataService(1, bundle);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceUtils.logInfo(TAG, "onStart");
        if(showNotification){
            // Read again because the service may have been toggled while the activity was stopped
            // and the receiver was unregistered. Without showNotification the value from onCreate
            // is used.
            serviceEnabled = preferencesHolder.getBoolean("serviceEnabled", true);
            //Register BroadcastReceiver
            localBroadcastManager.registerReceiver(serviceToggleReceiver, new IntentFilter("com.ralnora.leandata.SERVICE_TOGGLED"));
        }
        // Bound before the checks below, so any change they send is queued until the connection
        // arrives.
        if(serviceEnabled)
            bindDataService();
        //Check if location is required but disabled
        if(preferencesHolder.getBoolean("disableExceptRunningApps", false)) { //if option to disable at running apps is enabled
            // Runs on every start. If running apps can no longer be read, the option is turned off
            // in the box, the preference and the service.
            if(!checkLocationEnabled()) {
                //Update the preference
                appsRunningCheckBox.setChecked(false);
                preferencesEditor.putBoolean("disableExceptRunningApps", false).commit();
                if (serviceEnabled) {
                    //update the dataService
                    Bundle bundle = new Bundle();
                    bundle.putString("prefKey", "disableExceptRunningApps");
                    bundle.putBoolean("disableExceptRunningApps", false);
                    sendToDataService(1, bundle);
                }
            }
        }
        // forceShow is false here, so the warning shows only once, tracked by
        // "batteryOptimizationWarningShown".
        if(wifiLoginCheckBox.isChecked())
            showBatteryOptimizationWarning(false);
        // Below O the root section is hidden and hasRoot is never refreshed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            checkRoot();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceUtils.logInfo(TAG, "onStop");
        //Unbind from the service
        unbindDataService();
        // Same condition as registration in onStart; without it the receiver and manager are null.
        if(showNotification) {
            //Unregister all notification toggling BroadcastReceivers
            localBroadcastManager.unregisterReceiver(serviceToggleReceiver);
        }
    }

    //BroadcastReceivers for notification toggling
    private BroadcastReceiver serviceToggleReceiver;
    private LocalBroadcastManager localBroadcastManager;
}
