/*
 * Settings screen that loads each option from multi-process preferences into checkboxes, radio
 * buttons and clickable text spans, commits every user change at once, and, while the service is
 * enabled, forwards the change to the bound DataService as a Messenger message. Sends made before
 * the binding completes are queued as Runnables and replayed when the connection arrives. Options
 * that need root are checked again on every onStart by disableRootFeatures, which clears them in
 * the UI, in preferences and in the service when root is absent. A BillingManager reports
 * purchases, and the unlock state derived from them gates the interval dialogs, menu items and
 * summary texts, and is cached in preferences between runs.
 */
package com.ralnora.leandata.ui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.transition.TransitionManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralnora.leandata.R;
import com.ralnora.leandata.billing.BillingManager;
import com.ralnora.leandata.billing.SkuCatalog;
import com.ralnora.leandata.services.DataService;
import com.ralnora.leandata.services.IabService;
import com.ralnora.leandata.ui.dialogs.AboutDialogFragment;
import com.ralnora.leandata.ui.dialogs.DonateDialog;
import com.ralnora.leandata.ui.dialogs.NetworkTypeDialog;
import com.ralnora.leandata.ui.dialogs.NumericalValueDialog;
import com.ralnora.leandata.ui.dialogs.RateAppDialog;
import com.ralnora.leandata.ui.dialogs.UpgradeDialog;
import com.ralnora.leandata.ui.dialogs.WarningDialogFragment;
import com.ralnora.leandata.utils.DeviceUtils;
import com.ralnora.leandata.utils.PreferencesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements NumericalValueDialog.OnValuesSetListener so the interval dialogs opened by
 * showTimeoutDialog report back through onValuesSet. setPreferredNetworkMode, sendSupportEmail,
 * showUpgradeDialog, showDonateDialog and purchaseSku are public, unlike the other helpers, so
 * code outside this class can reach them through the activity.
 */
public class SettingsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, NumericalValueDialog.OnValuesSetListener {

	private final static String TAG = "LeanData.SettingsActivity";

	//Service
	private Messenger dataServiceMessenger = null;
	/**
	 * On connection the binder is wrapped in a Messenger first, so that each queued Runnable,
	 * whose own null check now passes, sends its message at once. The Runnables run in the order
	 * they were queued, and the list is then set to null so nothing is sent twice.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			dataServiceMessenger = new Messenger(binder);
			if (pendingServiceMessages != null) {
				for (Runnable msg : pendingServiceMessages)
					msg.run();
				pendingServiceMessages = null;
			}
		}

		// Clearing serviceBound here means a later unbindDataService skips unbindService for a
		// connection the system has already dropped.
		public void onServiceDisconnected(ComponentName className) {
			dataServiceMessenger = null;
			serviceBound = false;
		}
	};

	/**
	 * serviceBound is set as soon as the bind request is made, not when onServiceConnected fires,
	 * so unbindDataService also releases a binding that is still pending. It is called from
	 * onStart, from the toolbar switch and from the service-toggle receiver.
	 */
	private void bindDataService() {
		DeviceUtils.logInfo(TAG, "Binding Data Service");
		bindService(new Intent(this, DataService.class), serviceConnection, BIND_AUTO_CREATE);
		serviceBound = true;
	}

	private void unbindDataService() {
		// The guard keeps unbindService from being called on a connection that is not bound, which
		// the platform rejects with an IllegalArgumentException.
		if (serviceBound) {
			DeviceUtils.logInfo(TAG, "Unbinding Data Service");
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Null whenever nothing is waiting; sendServiceMessage creates it on the first send made
	 * before the service connects, and onServiceConnected empties it by setting it back to null.
	 */
	private List<Runnable> pendingServiceMessages;

	// what: 1 updates a single preference, 3 updates the unlock state
	private void sendServiceMessage(final int what, final Bundle data) {
		// With a live Messenger the message is sent at once with arg1 and arg2 at zero. A failed
		// send, such as a RemoteException after the service process has gone, is only logged; the
		// message is dropped and not queued again.
		if (dataServiceMessenger != null) {
			Message msg = Message.obtain(null, what, 0, 0);
			if (data != null) msg.setData(data);
			try {
				dataServiceMessenger.send(msg);
			} catch (Exception e) {
				e.printStackTrace();
				DeviceUtils.logError(TAG, "Error: " + e.getMessage());
			}
		} else {
			// Without a Messenger the call is captured with the same what and bundle and replayed
			// from onServiceConnected. Each caller has already checked serviceEnabled, so nothing
			// is queued while the service is switched off.
			DeviceUtils.logWarning(TAG, "dataServiceMessenger still null! Adding message to list");
			if (pendingServiceMessages == null)
				pendingServiceMessages = new ArrayList<>();
			pendingServiceMessages.add(new Runnable() {
				public void run() {
					if (dataServiceMessenger != null)
						sendServiceMessage(what, data);
				}
			});
		}
	}


	//Preferences
	private PreferencesProvider.MultiProcessPreferences prefs;
	/**
	 * A single editor serves the whole activity. Each change is followed by commit(), so the value
	 * is written synchronously before the matching message goes to the service.
	 */
	private PreferencesProvider.PreferencesEditor prefsEditor;
	/**
	 * serviceEnabled mirrors the "serviceEnabled" preference and decides whether changes are
	 * forwarded to the service; notificationShown decides whether the service-toggle receiver is
	 * registered; isSavingState is true from onSaveInstanceState until the next onStart; hasRoot
	 * starts false and is refreshed by disableRootFeatures on each onStart.
	 */
	private boolean serviceEnabled, notificationShown, serviceBound, isSavingState, hasRoot;

	private NavigationView navigationView;

	//CheckBoxes
	private CheckBox wifiCheckBox, dataCheckBox, batteryCheckBox, locationNetworksCheckBox, locationGpsCheckBox,
			cellularRadioCheckBox, networkTypeCheckBox,
			syncExceptTimeCheckBox, syncCheckBox, waitForWifiCheckBox,
			bluetoothCheckBox;

	/**
	 * Plain TextView whose text carries two spans, the disable interval and the link to
	 * DisableExceptActivity; updateSummaries and onValuesSet both rebuild it.
	 */
	private TextView disableAfterTimeText;

	/**
	 * Used for the SERVICE_TOGGLED broadcast; registration follows notificationShown in onStart,
	 * onStop and the navigation menu toggle.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver serviceToggleReceiver;

	/**
	 * Spans embedded in the option labels through DeviceUtils.setClickableText. Each opens a
	 * dialog or activity, and every updateDrawState override removes the underline while keeping
	 * the rest of the link styling.
	 */
	private ClickableSpan exceptFromTimeSpan, exceptToTimeSpan, syncSpan, batterySpan, waitWifiSpan, networkTypeSpan,
			disableAfterTimeSpan, disableExceptSpan;

	/**
	 * Created in onCreate and disconnected in onDestroy; onStart and purchaseSku act on it only
	 * when getConnectionState() returns 0.
	 */
	private BillingManager billingManager;
	private boolean isUnlocked;
	/**
	 * skuPrices maps SKU id to its formatted price and stays null until the first SKU details
	 * response; a null map stops the upgrade dialog from being shown automatically. skuTrialDays
	 * only holds SKUs with a non-zero trial and stays null when none has one.
	 */
	private HashMap<String, String> skuPrices;
	private HashMap<String, Integer> skuTrialDays;

	/**
	 * Sum computed once in onCreate; only its exact total matters, because unlock is granted only
	 * when it equals 24.
	 */
	private int appSignatureCode;

	/**
	 * Set by a span click on devices below KitKat and cleared 100 ms later, so the checkbox
	 * listener that fires for the same tap undoes its own toggle instead of saving it.
	 */
	private boolean spannableJustClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceUtils.logInfo(TAG, "onCreate");

		setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		final CoordinatorLayout coordinatorLayout = findViewById(R.id.layout_root);

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Preferences are taken from the application context, and the editor obtained here is kept
		// for every later write in this activity.
		prefs = PreferencesProvider.getPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		// Writes the marker key once when it is absent; this screen reads only its presence, never
		// its value.
		if (!prefs.contains("updatedTo4.0.0"))
			prefsEditor.putBoolean("updatedTo4.0.0", true).commit();

		//Initialize UI elements non-hard-coded values
		disableAfterTimeText = findViewById(R.id.textView_disable_after_time);
		syncExceptTimeCheckBox = findViewById(R.id.checkBox_sync_except_time);
		locationNetworksCheckBox = findViewById(R.id.checkBox_location_networks);
		locationGpsCheckBox = findViewById(R.id.checkBox_location_gps);
		cellularRadioCheckBox = findViewById(R.id.checkBox_cellular_radio);
		networkTypeCheckBox = findViewById(R.id.checkBox_switch_preferred_network_type);
		wifiCheckBox = findViewById(R.id.checkBox_wifi);
		dataCheckBox = findViewById(R.id.checkBox_data);
		bluetoothCheckBox = findViewById(R.id.checkBox_bluetooth);
		RadioButton afterScreenOnButton = findViewById(R.id.radio_after_screen_on);
		RadioButton afterUnlockButton = findViewById(R.id.radio_after_unlock);
		syncCheckBox = findViewById(R.id.checkBox_sync);
		waitForWifiCheckBox = findViewById(R.id.checkBox_wait_for_wifi);
		final CheckBox waitForWifiOnlyLastConnectedCheckBox = findViewById(R.id.checkBox_wait_for_wifi_only_last_connected);
		batteryCheckBox = findViewById(R.id.checkBox_sync_except_battery);

		// The Handler is created on the main thread in onCreate, so the reset Runnable runs on the
		// same thread that reads the flag in the click listeners.
		final Handler handler = new Handler();
		final Runnable clearSpannableJustClicked = new Runnable() {
			public void run() {
				DeviceUtils.logInfo(TAG, "Resetting spannableJustClicked");
				spannableJustClicked = false;
			}
		};

		boolean checkBoxWifi = prefs.getBoolean("checkBoxWifi", true);
		wifiCheckBox.setChecked(checkBoxWifi);
		boolean checkBoxDisableData = prefs.getBoolean("checkBoxDisableData", true);
		// Without a mobile network the data option and both wait-for-WiFi options are hidden, and
		// a stored true is forced to false so the service never acts on an option the user cannot
		// see.
		if (!DeviceUtils.isMobileNetworkAvailable(getApplicationContext())) {
			dataCheckBox.setVisibility(View.GONE);
			waitForWifiCheckBox.setVisibility(View.GONE);
			waitForWifiOnlyLastConnectedCheckBox.setVisibility(View.GONE);
			if (checkBoxDisableData) prefsEditor.putBoolean("checkBoxDisableData", false).commit();
		} else {
			dataCheckBox.setChecked(checkBoxDisableData);
			// On Lollipop and later the data label gets an asterisk suffix; this is the same API
			// level from which the data toggle asks for root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				dataCheckBox.setText(getString(R.string.asterisks_suffix, getString(R.string.checkBox_data)));

			waitForWifiCheckBox.setChecked(prefs.getBoolean("waitForWifi", false));
			waitForWifiOnlyLastConnectedCheckBox.setChecked(prefs.getBoolean("waitForWifiOnlyLastConnected", true));
			// The only-last-connected sub-option is visible only while its parent wait-for-WiFi
			// box is checked; the parent's listener keeps this in step later.
			waitForWifiOnlyLastConnectedCheckBox.setVisibility(waitForWifiCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		}

		boolean checkBoxBluetooth = prefs.getBoolean("checkBoxBluetooth", true);
		//If bluetooth feature is supported, set checked accordingly, otherwise hide it
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
			bluetoothCheckBox.setChecked(checkBoxBluetooth);
		else {
			bluetoothCheckBox.setVisibility(View.GONE);
			if (checkBoxBluetooth) prefsEditor.putBoolean("checkBoxBluetooth", false).commit();
		}

		// The radio pair stores one boolean: true selects re-enable after unlock, false selects
		// after screen on. Both buttons are set before the group listener is attached further
		// down, so loading does not write the preference back.
		boolean checkBoxReenableOnUnlock = prefs.getBoolean("checkBoxReenableOnUnlock", true);
		if (checkBoxReenableOnUnlock) afterUnlockButton.setChecked(true);
		else afterScreenOnButton.setChecked(true);

		boolean wakeup = prefs.getBoolean("wakeup", true);
		syncCheckBox.setChecked(wakeup);

		boolean syncExceptBattery = prefs.getBoolean("syncExceptBattery", false);
		batteryCheckBox.setChecked(syncExceptBattery);
		// The battery and time exceptions qualify the sync option, so they are shown only while
		// sync is checked; the sync listener updates both visibilities later.
		batteryCheckBox.setVisibility(syncCheckBox.isChecked() ? View.VISIBLE : View.GONE);

		syncExceptTimeCheckBox.setText(getString(R.string.checkBox_sync_except_time));
		locationNetworksCheckBox.setText(getString(R.string.checkBox_location_networks));
		locationGpsCheckBox.setText(getString(R.string.checkBox_location_gps));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			cellularRadioCheckBox.setText(getString(R.string.asterisks_suffix, getString(R.string.checkBox_cellular_radio)));
		networkTypeCheckBox.setText(getString(R.string.checkBox_switch_to_network_type));
		syncExceptTimeCheckBox.setVisibility(syncCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		boolean syncExceptTime = prefs.getBoolean("syncExceptTime", false);
		syncExceptTimeCheckBox.setChecked(syncExceptTime);

		// Every boolean listener follows this pattern: read the new state, commit it, and if the
		// service is enabled send message 1 whose bundle names the key under "prefKey" and holds
		// the value under that same key.
		wifiCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = wifiCheckBox.isChecked();
				if (checked) showWifiScanWarning();
				prefsEditor.putBoolean("checkBoxWifi", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "checkBoxWifi");
					messageData.putBoolean("checkBoxWifi", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		// On API 21 and above, checking data without root shows the warning, reverts the box and
		// reruns disableRootFeatures; below that, or with root, the phone-state permission is
		// requested before the value is saved.
		dataCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = dataCheckBox.isChecked();
				if (checked) {
					if (Build.VERSION.SDK_INT >= 21 && !hasRoot) {
						showRootWarningDialog();
						dataCheckBox.setChecked(false);
						disableRootFeatures();
						return;
					} else {
						requestPhoneStatePermission();
					}
				}
				prefsEditor.putBoolean("checkBoxDisableData", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "checkBoxDisableData");
					messageData.putBoolean("checkBoxDisableData", checked);
					sendServiceMessage(1, messageData);
				}
				// Cellular radio may only stay on together with data: unchecking data also
				// unchecks the radio, stores false and tells the service. The radio listener keeps
				// the reverse direction.
				if (!dataCheckBox.isChecked() && cellularRadioCheckBox.isChecked()) {
					cellularRadioCheckBox.setChecked(false);
					prefsEditor.putBoolean("disableCellRadio", false).commit();
					if (serviceEnabled) {
						Bundle messageData = new Bundle();
						messageData.putString("prefKey", "disableCellRadio");
						messageData.putBoolean("disableCellRadio", false);
						sendServiceMessage(1, messageData);
					}
				}
			}
		});

		bluetoothCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = bluetoothCheckBox.isChecked();
				prefsEditor.putBoolean("checkBoxBluetooth", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "checkBoxBluetooth");
					messageData.putBoolean("checkBoxBluetooth", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		// Attached to a plain TextView, so unlike the checkbox spans it needs no guard against a
		// checkbox toggle firing for the same tap.
		disableExceptSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				startActivity(new Intent(SettingsActivity.this, DisableExceptActivity.class));
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		syncExceptTimeCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When the tap landed on an embedded span on an older device, the box has already
				// toggled; flipping it back and returning leaves the stored value untouched.
				if (spannableJustClicked) {
					DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
					syncExceptTimeCheckBox.setChecked(!syncExceptTimeCheckBox.isChecked());
					return;
				}
				boolean checked = syncExceptTimeCheckBox.isChecked();
				prefsEditor.putBoolean("syncExceptTime", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "syncExceptTime");
					messageData.putBoolean("syncExceptTime", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		// On KitKat and later, cancelPendingInputEvents drops the pending click on the host
		// checkbox; older versions have no such call, so the flag plus a 100 ms reset is used
		// there instead. The picker opens on the stored start time (default 1:00) in the device's
		// 12 or 24 hour format.
		exceptFromTimeSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					widget.cancelPendingInputEvents();
				else {
					spannableJustClicked = true;
					handler.postDelayed(clearSpannableJustClicked, 100);
				}
				new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
					// Picking 23:30 stores 23 and 30, rebuilds the label from the new start and
					// the stored end (default 6:00), and sends one message whose prefKey is the
					// hour key but which carries the minute as well.
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						prefsEditor.putInt("syncExceptFromHour", hourOfDay);
						prefsEditor.putInt("syncExceptFromMin", minute);
						prefsEditor.commit();
						DeviceUtils.setClickableText(syncExceptTimeCheckBox,
								getString(R.string.checkBox_sync_except_time),
								DeviceUtils.formatTime(SettingsActivity.this, hourOfDay, minute),
								exceptFromTimeSpan,
								DeviceUtils.formatTime(SettingsActivity.this, prefs.getInt("syncExceptToHour", 6), prefs.getInt("syncExceptToMin", 0)),
								exceptToTimeSpan);
						if (serviceEnabled) {
							Bundle messageData = new Bundle();
							messageData.putString("prefKey", "syncExceptFromHour");
							messageData.putInt("syncExceptFromHour", hourOfDay);
							messageData.putInt("syncExceptFromMin", minute);
							sendServiceMessage(1, messageData);
						}
					}
				}, prefs.getInt("syncExceptFromHour", 1), prefs.getInt("syncExceptFromMin", 0),
						android.text.format.DateFormat.is24HourFormat(getApplicationContext())).show();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// Mirror of the start-time span for the end of the window: the picker opens on the stored
		// end (default 6:00) and the label is rebuilt with the stored start.
		exceptToTimeSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					widget.cancelPendingInputEvents();
				else {
					spannableJustClicked = true;
					handler.postDelayed(clearSpannableJustClicked, 100);
				}
				new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
					// The message names "syncExceptToHour" as its prefKey and carries both the
					// hour and the minute, exactly as the start-time message does.
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						prefsEditor.putInt("syncExceptToHour", hourOfDay);
						prefsEditor.putInt("syncExceptToMin", minute);
						prefsEditor.commit();
						DeviceUtils.setClickableText(syncExceptTimeCheckBox,
								getString(R.string.checkBox_sync_except_time),
								DeviceUtils.formatTime(SettingsActivity.this, prefs.getInt("syncExceptFromHour", 1), prefs.getInt("syncExceptFromMin", 0)),
								exceptFromTimeSpan,
								DeviceUtils.formatTime(SettingsActivity.this, hourOfDay, minute),
								exceptToTimeSpan);
						if (serviceEnabled) {
							Bundle messageData = new Bundle();
							messageData.putString("prefKey", "syncExceptToHour");
							messageData.putInt("syncExceptToHour", hourOfDay);
							messageData.putInt("syncExceptToMin", minute);
							sendServiceMessage(1, messageData);
						}
					}
				}, prefs.getInt("syncExceptToHour", 6), prefs.getInt("syncExceptToMin", 0),
						android.text.format.DateFormat.is24HourFormat(getApplicationContext())).show();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// Unlike data and cellular radio, the location options require root on every API level, so
		// no SDK check comes before the root test.
		locationNetworksCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = locationNetworksCheckBox.isChecked();
				if (checked && !hasRoot) {
					showRootWarningDialog();
					locationNetworksCheckBox.setChecked(false);
					disableRootFeatures();
					return;
				}
				prefsEditor.putBoolean("disableNetworkLocation", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "disableNetworkLocation");
					messageData.putBoolean("disableNetworkLocation", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		locationGpsCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = locationGpsCheckBox.isChecked();
				if (checked && !hasRoot) {
					showRootWarningDialog();
					locationGpsCheckBox.setChecked(false);
					disableRootFeatures();
					return;
				}
				prefsEditor.putBoolean("disableGps", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "disableGps");
					messageData.putBoolean("disableGps", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		cellularRadioCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = cellularRadioCheckBox.isChecked();
				if (checked) {
					if (Build.VERSION.SDK_INT >= 21 && !hasRoot) {
						showRootWarningDialog();
						cellularRadioCheckBox.setChecked(false);
						disableRootFeatures();
						return;
					} else {
						requestPhoneStatePermission();
					}
				}
				// The cellular radio warning, dialog id 1, is shown every time the box is checked
				// while "warnCellularRadio" is true, its default.
				if (checked && prefs.getBoolean("warnCellularRadio", true)) {
					WarningDialogFragment warningFragment = new WarningDialogFragment();
					Bundle args = new Bundle();
					args.putInt("id", 1);
					warningFragment.setArguments(args);
					warningFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
				}
				prefsEditor.putBoolean("disableCellRadio", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "disableCellRadio");
					messageData.putBoolean("disableCellRadio", checked);
					sendServiceMessage(1, messageData);
				}
				// Checking cellular radio forces data on as well, stored and sent like a manual
				// change. The wait-for-WiFi box is then enabled only while the WiFi box is
				// checked, and its sub-option follows it.
				if (checked && !dataCheckBox.isChecked()) {
					dataCheckBox.setChecked(true);
					prefsEditor.putBoolean("checkBoxDisableData", true).commit();
					if (serviceEnabled) {
						Bundle messageData = new Bundle();
						messageData.putString("prefKey", "checkBoxDisableData");
						messageData.putBoolean("checkBoxDisableData", true);
						sendServiceMessage(1, messageData);
					}
					waitForWifiCheckBox.setEnabled(wifiCheckBox.isChecked());
					if (waitForWifiCheckBox.isChecked())
						waitForWifiOnlyLastConnectedCheckBox.setEnabled(waitForWifiCheckBox.isEnabled() && wifiCheckBox.isChecked());
				}
			}
		});

		// Switching the preferred network type requires root on every API level, and on success
		// also requests the phone-state permission.
		networkTypeCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (spannableJustClicked) {
					DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
					networkTypeCheckBox.setChecked(!networkTypeCheckBox.isChecked());
					return;
				}
				boolean checked = networkTypeCheckBox.isChecked();
				if (checked) {
					if (!hasRoot) {
						showRootWarningDialog();
						networkTypeCheckBox.setChecked(false);
						disableRootFeatures();
						return;
					} else {
						requestPhoneStatePermission();
					}
				}
				// Warning id 3 is shown on each check while "warnNetworkMode" is true, its
				// default.
				if (checked && prefs.getBoolean("warnNetworkMode", true)) {
					WarningDialogFragment warningFragment = new WarningDialogFragment();
					Bundle args = new Bundle();
					args.putInt("id", 3);
					warningFragment.setArguments(args);
					warningFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
				}
				prefsEditor.putBoolean("switchPreferredNetworkMode", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "switchPreferredNetworkMode");
					messageData.putBoolean("switchPreferredNetworkMode", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		// Opens NetworkTypeDialog to choose the target type; the label shows the stored type
		// through updateNetworkTypeText, which setPreferredNetworkMode calls again after a change.
		networkTypeSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					widget.cancelPendingInputEvents();
				else {
					spannableJustClicked = true;
					handler.postDelayed(clearSpannableJustClicked, 100);
				}
				NetworkTypeDialog networkTypeDialog = new NetworkTypeDialog();
				networkTypeDialog.show(getSupportFragmentManager(), "dialogSetNetworkType");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		batteryCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (spannableJustClicked) {
					DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
					batteryCheckBox.setChecked(!batteryCheckBox.isChecked());
					return;
				}
				boolean checked = batteryCheckBox.isChecked();
				prefsEditor.putBoolean("syncExceptBattery", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "syncExceptBattery");
					messageData.putBoolean("syncExceptBattery", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		//Add listeners that don't need root
		RadioGroup reenableRadioGroup = findViewById(R.id.radioGroup_reenable);
		// Fires with the id of the newly checked button; only the after-unlock button maps to
		// true, so any other id stores false.
		reenableRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean checked = checkedId == R.id.radio_after_unlock;
				prefsEditor.putBoolean("checkBoxReenableOnUnlock", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "checkBoxReenableOnUnlock");
					messageData.putBoolean("checkBoxReenableOnUnlock", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		syncCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (spannableJustClicked) {
					DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
					syncCheckBox.setChecked(!syncCheckBox.isChecked());
					return;
				}

				boolean checked = syncCheckBox.isChecked();
				// beginDelayedTransition must come before the visibility changes so the layout
				// animates showing or hiding the two sub-options.
				TransitionManager.beginDelayedTransition(coordinatorLayout);
				syncExceptTimeCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				batteryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				prefsEditor.putBoolean("wakeup", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "wakeup");
					messageData.putBoolean("wakeup", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		waitForWifiCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (spannableJustClicked) {
					DeviceUtils.logInfo(TAG, "Ignoring checkBox click because spannable text just clicked");
					waitForWifiCheckBox.setChecked(!waitForWifiCheckBox.isChecked());
					return;
				}

				boolean checked = waitForWifiCheckBox.isChecked();
				prefsEditor.putBoolean("waitForWifi", checked).commit();
				TransitionManager.beginDelayedTransition(coordinatorLayout);
				waitForWifiOnlyLastConnectedCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "waitForWifi");
					messageData.putBoolean("waitForWifi", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		waitForWifiOnlyLastConnectedCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = waitForWifiOnlyLastConnectedCheckBox.isChecked();
				prefsEditor.putBoolean("waitForWifiOnlyLastConnected", checked).commit();
				if (serviceEnabled) {
					Bundle messageData = new Bundle();
					messageData.putString("prefKey", "waitForWifiOnlyLastConnected");
					messageData.putBoolean("waitForWifiOnlyLastConnected", checked);
					sendServiceMessage(1, messageData);
				}
			}
		});

		// Only an unlocked user may change the disable interval; dialog id 1 opens on the stored
		// value in milliseconds, default 600000 (10 minutes), otherwise the upgrade dialog opens.
		disableAfterTimeSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// This span lives in a TextView, so it skips the click-cancelling step the
				// checkbox spans perform.
				if (isUnlocked)
					showTimeoutDialog(1, prefs.getLong("dataCheckAlarmInterval", 600000L), 0);
				else
					showUpgradeDialog();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// Dialog id 2 gets two values: the wake interval, default 3600000 ms (60 minutes), and
		// "syncDuration", default 60000. Locked users get the upgrade dialog instead.
		syncSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					widget.cancelPendingInputEvents();
				else {
					spannableJustClicked = true;
					handler.postDelayed(clearSpannableJustClicked, 100);
				}
				if (isUnlocked)
					showTimeoutDialog(2, prefs.getLong("wakeupAlarmInterval", 3600000L), prefs.getInt("syncDuration", 60000));
				else
					showUpgradeDialog();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// The battery threshold, id 4, in percent with default 15, can be changed without
		// unlocking.
		batterySpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					widget.cancelPendingInputEvents();
				else {
					spannableJustClicked = true;
					handler.postDelayed(clearSpannableJustClicked, 100);
				}
				showTimeoutDialog(4, prefs.getInt("syncExceptBelowBatteryLevel", 15), 0);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// The wait-for-WiFi delay, id 5, in seconds with default 10, can also be changed without
		// unlocking.
		waitWifiSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					widget.cancelPendingInputEvents();
				else {
					spannableJustClicked = true;
					handler.postDelayed(clearSpannableJustClicked, 100);
				}
				showTimeoutDialog(5, prefs.getInt("waitForWifiSeconds", 10), 0);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		//Get state values
		serviceEnabled = prefs.getBoolean("serviceEnabled", true);
		// notificationShown is forced true on 4.4.1, 4.4.2 and API 26 and above whatever the
		// preference says; on those versions the menu entry opens system settings instead of
		// toggling, so the toggle title is only set below API 26.
		notificationShown = prefs.getBoolean("showNotification", true) || (Build.VERSION.RELEASE.equals("4.4.1") || Build.VERSION.RELEASE.equals("4.4.2")) || Build.VERSION.SDK_INT >= 26;
		if (Build.VERSION.SDK_INT < 26 )
			navigationView.getMenu().findItem(R.id.nav_notification_settings).setTitle(notificationShown ? R.string.menu_hide_notification : R.string.menu_show_notification);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// When the SERVICE_TOGGLED broadcast arrives the enabled state is read again from
		// preferences, the toolbar switch is redrawn through invalidateOptionsMenu, and the
		// binding follows the new state.
		serviceToggleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				serviceEnabled = prefs.getBoolean("serviceEnabled", true);
				invalidateOptionsMenu();
				if (serviceEnabled) bindDataService();
				else unbindDataService();
			}
		};

		boolean isMobileNetworkAvailable = DeviceUtils.isMobileNetworkAvailable(this);
		// The cellular radio box is shown only when a mobile network exists and DeviceUtils
		// reports the radio as toggleable; otherwise it stays hidden and unchecked.
		if (isMobileNetworkAvailable && DeviceUtils.isCellRadioToggleable())
			cellularRadioCheckBox.setChecked(prefs.getBoolean("disableCellRadio", false));
		else
			cellularRadioCheckBox.setVisibility(View.GONE);

		if (isMobileNetworkAvailable && DeviceUtils.isPreferredNetworkTypeSettable()) {
			// The stored network mode falls back to the device default from DeviceUtils when no
			// mode has been saved yet.
			updateNetworkTypeText(prefs.getInt("preferredNetworkMode", DeviceUtils.getDefaultPreferredNetworkType(this)));
			networkTypeCheckBox.setChecked(prefs.getBoolean("switchPreferredNetworkMode", false));
		} else
			networkTypeCheckBox.setVisibility(View.GONE);

		// Below KitKat both location options are hidden and stay unchecked; with KitKat the GPS
		// box also needs the GPS system feature.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			locationNetworksCheckBox.setChecked(prefs.getBoolean("disableNetworkLocation", false));
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
				locationGpsCheckBox.setChecked(prefs.getBoolean("disableGps", false));
			else
				locationGpsCheckBox.setVisibility(View.GONE);
		} else {
			locationNetworksCheckBox.setVisibility(View.GONE);
			locationGpsCheckBox.setVisibility(View.GONE);
		}

		//Initial WiFi warning if enabled
		if (wifiCheckBox.isChecked())
			showWifiScanWarning();

		//Request needed permissions
		if (dataCheckBox.isChecked() || cellularRadioCheckBox.isChecked() || networkTypeCheckBox.isChecked())
			requestPhoneStatePermission();

		//Set clickable texts
		DeviceUtils.setClickableText(syncExceptTimeCheckBox,
				getString(R.string.checkBox_sync_except_time),
				DeviceUtils.formatTime(this, prefs.getInt("syncExceptFromHour", 1), prefs.getInt("syncExceptFromMin", 0)),
				exceptFromTimeSpan,
				DeviceUtils.formatTime(this, prefs.getInt("syncExceptToHour", 6), prefs.getInt("syncExceptToMin", 0)),
				exceptToTimeSpan);

		// A stored level of 15 is shown as "15%", and the waiting time as the number of seconds
		// plus the localised seconds unit.
		DeviceUtils.setClickableText(batteryCheckBox, getString(R.string.checkBox_sync_except_battery), prefs.getInt("syncExceptBelowBatteryLevel", 15) + "%", batterySpan, null, null);

		DeviceUtils.setClickableText(waitForWifiCheckBox, getString(R.string.checkBox_wait_for_wifi), prefs.getInt("waitForWifiSeconds", 10) + " " + getString(R.string.text_sec), waitWifiSpan, null, null);

		//Init billing
		billingManager = new BillingManager(SettingsActivity.this, new BillingManager.BillingListener() {
			@Override
			public void onSetupFinished() {
				// After setup the connection is started and details are requested for both SKU
				// types; the answers arrive in separate onSkuDetailsResponse calls.
				DeviceUtils.logInfo(TAG, "onBillingClientSetupFinished()");
				billingManager.startConnection();
				billingManager.querySkuDetails("inapp", SkuCatalog.getSkuIds("inapp"));
				billingManager.querySkuDetails("subs", SkuCatalog.getSkuIds("subs"));
			}

			@Override
			public void onSetupError() {
				DeviceUtils.logError(TAG, "onBillingClientSetupError()");
			}

			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				DeviceUtils.logInfo(TAG, "onSkuDetailsResponse()");
				// The price map is created once and then merged across the in-app and subscription
				// responses, so a second response adds to it rather than replacing it.
				if (skuPrices == null)
					skuPrices = new HashMap<>();
				for (SkuDetails skuDetails : skuDetailsList) {
					String productId = skuDetails.getSku(), freeTrialPeriod = skuDetails.getFreeTrialPeriod();
					// An empty trial period gives 0; otherwise only the character at index 1 is
					// read, so a period such as "P7D" yields 7. SKUs with 0 are left out of
					// skuTrialDays.
					int numFreeTrialDays = freeTrialPeriod.isEmpty() ? 0 : Character.getNumericValue(freeTrialPeriod.charAt(1));
					skuPrices.put(productId, skuDetails.getPrice());
					if (numFreeTrialDays != 0) {
						if (skuTrialDays == null)
							skuTrialDays = new HashMap<>();
						skuTrialDays.put(productId, numFreeTrialDays);
					}
					DeviceUtils.logInfo(TAG, "SKU: " + productId + ", price: " + skuDetails.getPrice() + ", free trial period: " + numFreeTrialDays);
				}
			}

			@Override
			public void onConsumeFinished(String purchaseToken, int responseCode) {
				DeviceUtils.logInfo(TAG, "onConsumeFinished()");
			}

			@Override
			public void onPurchasesUpdated(List<Purchase> list) {
				DeviceUtils.logInfo(TAG, "onPurchasesUpdated()");
				Purchase purchase = null;
				// Only the first SKU of each purchase is checked. The last unlock purchase in the
				// list is the one kept, and every donation purchase is consumed so it can be
				// bought again.
				for (Purchase p : list) {
					String sku = p.getSkus().get(0);
					if (sku.equals("buy_unlock") ||
							sku.equals("subscription_1_month_09062018") ||
							sku.equals("subscription_6_months_09062018") ||
							sku.equals("subscription_1_year_20190205")) {
						purchase = p;
						DeviceUtils.logInfo(TAG, "Found p: " + p.getSkus().get(0) + ", oid: " + p.getOrderId());
					} else if (sku.equals("donate_one_dollar") ||
							sku.equals("donate_two_dollars") ||
							sku.equals("donate_five_dollars") ||
							sku.equals("donate_ten_dollars")) {
						DeviceUtils.logInfo(TAG, "Found consumable: " + p.getSkus().get(0) + ", oid: " + p.getOrderId() + ", consuming");
						billingManager.consumePurchase(p.getPurchaseToken());
					}
				}
				// Unlock needs both a matching unlock purchase and a signature sum of exactly 24;
				// either one alone leaves it locked.
				isUnlocked = purchase != null && appSignatureCode == 24;

				Bundle messageData = new Bundle();
				messageData.putBoolean("a_des_cuiat", isUnlocked);

				// When unlocked, the user id is cached under "u" and the current time under "l",
				// and message 3 carries the flag to the service.
				if (isUnlocked) {
					//Purchase found, save state and send to service to open up settings
					prefsEditor.putString("u", IabService.getUserId(SettingsActivity.this))
							.putLong("l", System.currentTimeMillis()).commit();
					if (serviceEnabled) sendServiceMessage(3, messageData);
				} else if (!isSavingState && skuPrices != null && System.currentTimeMillis() - prefs.getLong("timeUnlockDialogAutoShown", prefs.getLong("timeFirstOpen", 0)) > AlarmManager.INTERVAL_DAY * 3) {
					showUpgradeDialog();
					prefsEditor.putLong("timeUnlockDialogAutoShown", System.currentTimeMillis());
					prefsEditor.commit();
				}

				//No purchase, check for refund / delay and disable if necessary
				if (prefs.contains("u") && (!isUnlocked || IabService.isValidationExpired(prefs.getLong("l", 0)))) {
					isUnlocked = false;
					prefsEditor.remove("l").remove("u").commit();
					if (serviceEnabled) {
						messageData = new Bundle();
						messageData.putBoolean("a_des_cuiat", isUnlocked);
						sendServiceMessage(3, messageData);
					}
				}

				// Summaries and the toolbar menu both depend on isUnlocked, so they are refreshed
				// after every purchase update.
				updateSummaries();
				invalidateOptionsMenu();
			}
		});

		// Four DeviceUtils check results plus 16; only the total is used, compared against 24 here
		// and in onPurchasesUpdated.
		appSignatureCode = DeviceUtils.checkAppSignature(this) + 16 + DeviceUtils.getConstantStatus(this) + DeviceUtils.checkPatcherApps(this) + DeviceUtils.checkLeanDataInstalled(this);

		// By De Morgan's rule this is true only when "u" exists, IabService accepts the stored id
		// and the sum equals 24; any single failure leaves the screen locked until billing
		// answers.
		isUnlocked = !(!prefs.contains("u") || !IabService.isUserIdValid(this, prefs.getString("u", "")) || appSignatureCode != 24);

		//Initial summaries
		updateSummaries();

		//Save first open time
		if (!prefs.contains("timeFirstOpen"))
			prefsEditor.putLong("timeFirstOpen", System.currentTimeMillis()).commit();

		//Show rate app dialog two days after the unlock dialog, or two days after first open if unlocked
		if (!prefs.contains("timeRateDialogShown")) {
			// Since && binds tighter than ||, the rate dialog appears when the automatic upgrade
			// dialog was shown more than two days ago, or when the user is unlocked and first
			// opened the app more than two days ago. Storing "timeRateDialogShown" keeps it from
			// appearing again.
			if (prefs.contains("timeUnlockDialogAutoShown") && System.currentTimeMillis() - prefs.getLong("timeUnlockDialogAutoShown", 0) > AlarmManager.INTERVAL_DAY * 2 ||
					isUnlocked && System.currentTimeMillis() - prefs.getLong("timeFirstOpen", 0) > AlarmManager.INTERVAL_DAY * 2) {
				RateAppDialog dialog = new RateAppDialog();

				dialog.show(getSupportFragmentManager(), "RateDialogFragment");
				prefsEditor.putLong("timeRateDialogShown", System.currentTimeMillis());
				prefsEditor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DeviceUtils.logInfo(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.settings_activity, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		DeviceUtils.logInfo(TAG, "onDestroy");

		// The billing connection is only closed here, so it lives for the whole activity and not
		// just while the activity is visible.
		if (billingManager != null)
			billingManager.disconnect();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_unlock) {
			showUpgradeDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		DeviceUtils.logInfo(TAG, "onPrepareOptionsMenu");
		// Hide unlock menu item if already unlocked
		menu.findItem(R.id.action_unlock).setVisible(!isUnlocked);
		final Switch toggleService = (Switch) menu.findItem(R.id.action_toggle).getActionView();
		toggleService.setChecked(serviceEnabled);
		toggleService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				// Records that the user turned the service off from this screen. Starting goes
				// through startService before binding, so the service keeps running after onStop
				// unbinds; stopping unbinds first, because a service bound with BIND_AUTO_CREATE
				// is not destroyed while it stays bound.
				prefsEditor.putBoolean("serviceDisabledFromActivity", !checked).commit();
				if (checked) {
					serviceEnabled = true;
					startService(new Intent(SettingsActivity.this, DataService.class));
					bindDataService();
				} else {
					serviceEnabled = false;
					unbindDataService();
					stopService(new Intent(SettingsActivity.this, DataService.class));
				}
				prefsEditor.putBoolean("serviceEnabled", serviceEnabled).commit();
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

	//Only called on Android API 23+
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		DeviceUtils.logInfo(TAG, "onRequestPermissionsResult, requestCode: " + requestCode);
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults != null && grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						DeviceUtils.logInfo(TAG, "Read phone state permission granted.");
					} else {
						DeviceUtils.logInfo(TAG, "Read phone state permission not granted!");
						dataCheckBox.setChecked(false);
						cellularRadioCheckBox.setChecked(false);
						networkTypeCheckBox.setChecked(false);
						prefsEditor.putBoolean("checkBoxDisableData", false);
						prefsEditor.putBoolean("disableCellRadio", false);
						prefsEditor.putBoolean("switchPreferredNetworkMode", false);
						prefsEditor.commit();
						if (serviceEnabled) {
							Bundle messageData = new Bundle();
							messageData.putString("prefKey", "checkBoxDisableData");
							messageData.putBoolean("checkBoxDisableData", false);
							sendServiceMessage(1, messageData);

							messageData = new Bundle();
							messageData.putString("prefKey", "disableCellRadio");
							messageData.putBoolean("disableCellRadio", false);
							sendServiceMessage(1, messageData);

							messageData = new Bundle();
							messageData.putString("prefKey", "switchPreferredNetworkMode");
							messageData.putBoolean("switchPreferredNetworkMode", false);
							sendServiceMessage(1, messageData);
						}
					}
				}
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		isSavingState = true;
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DeviceUtils.logInfo(TAG, "onStart");

		// The activity is visible again, so dialogs may be shown once more.
		isSavingState = false;

		// The stored enabled state may have changed while the activity was stopped, when the
		// toggle receiver is not registered, so it is re-read and the switch redrawn if it
		// differs.
		boolean serviceShouldBeEnabled = prefs.getBoolean("serviceEnabled", true);
		if (serviceEnabled != serviceShouldBeEnabled) {
			serviceEnabled = serviceShouldBeEnabled;
			invalidateOptionsMenu();
		}

		if (billingManager != null && billingManager.getConnectionState() == 0) {
			billingManager.startConnection();
		}

		// The service is started before binding when it is not running, so that it is a started
		// service and outlives the unbind in onStop.
		if (serviceEnabled) {
			if (!DeviceUtils.isServiceRunning(SettingsActivity.this, DataService.class))
				startService(new Intent(SettingsActivity.this, DataService.class));
			bindDataService();
		}

		if (notificationShown) {
			IntentFilter serviceToggleFilter = new IntentFilter("com.ralnora.leandata.SERVICE_TOGGLED");
			localBroadcastManager.registerReceiver(serviceToggleReceiver, serviceToggleFilter);
		}

		// Root can be lost while the app is in the background, so it is checked again on every
		// start, clearing root-only options when it is gone.
		disableRootFeatures();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DeviceUtils.logInfo(TAG, "onStop");

		// The binding only lasts while the activity is visible; sends made after this point are
		// queued until the next onStart binds again.
		unbindDataService();

		if (notificationShown) {
			localBroadcastManager.unregisterReceiver(serviceToggleReceiver);
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START))
			drawer.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}

	/**
	 * Unlocked users see the stored intervals converted from milliseconds with integer division,
	 * so 900000 shows as 15 and 90000 as 1. Locked users see a fixed escaped prefix with 10 and
	 * 60, the defaults. The donate and unlock drawer items swap visibility with the unlock state.
	 */
	private void updateSummaries() {
		//Update summaries with unlock status in mins
		String disableSummary = (isUnlocked ? prefs.getLong("dataCheckAlarmInterval", 600000L) / 60 / 1000 + " " : "\uD83D\uDD1210 ") + getString(R.string.text_min);
		String checkBoxReenableSummary = (isUnlocked ? prefs.getLong("wakeupAlarmInterval", 3600000L) / 60 / 1000 + " " : "\uD83D\uDD1260 ") + getString(R.string.text_min);

		DeviceUtils.setClickableText(disableAfterTimeText, getString(R.string.text_disable_after_time), disableSummary, disableAfterTimeSpan, getString(R.string.button_disable_except), disableExceptSpan);

		DeviceUtils.setClickableText(syncCheckBox, getString(R.string.checkBox_sync_after_screen_off), checkBoxReenableSummary, syncSpan, null, null);

		navigationView.getMenu().findItem(R.id.nav_donate).setVisible(isUnlocked);
		navigationView.getMenu().findItem(R.id.nav_unlock).setVisible(!isUnlocked);
	}

	/**
	 * Both values travel as longs, so int preferences such as the battery level are widened here
	 * and cast back to int in onValuesSet.
	 */
	private void showTimeoutDialog(int id, long originalValue, long originalValue2) {
		NumericalValueDialog numericalValueDialog;
		numericalValueDialog = new NumericalValueDialog();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putLong("originalValue", originalValue);
		args.putLong("originalValue2", originalValue2);
		numericalValueDialog.setArguments(args);
		numericalValueDialog.show(getSupportFragmentManager(), "dialogTimeout");
	}

	@Override
	public void onValuesSet(int id, long value, long value2) {
		Bundle messageData;
		// Each case commits first and refreshes its label, then returns early if the service is
		// disabled; otherwise it builds a bundle and falls through to the single send at the end.
		// Unknown ids, including 3, are ignored.
		switch (id) {
			case 1:
				prefsEditor.putLong("dataCheckAlarmInterval", value).commit();
				// The label is rebuilt from the new value, so 1800000 ms becomes "30" followed by
				// the minutes unit.
				DeviceUtils.setClickableText(disableAfterTimeText, getString(R.string.text_disable_after_time), value / 60 / 1000 + " " + getString(R.string.text_min), disableAfterTimeSpan, getString(R.string.button_disable_except), disableExceptSpan);
				if (!serviceEnabled) return;
				messageData = new Bundle();
				messageData.putString("prefKey", "dataCheckAlarmInterval");
				messageData.putLong("dataCheckAlarmInterval", value);
				break;
			case 2:
				prefsEditor.putLong("wakeupAlarmInterval", value);
				// The second dialog value is the sync duration, narrowed to int for both the
				// preference and the message.
				prefsEditor.putInt("syncDuration", (int) value2);
				prefsEditor.commit();
				DeviceUtils.setClickableText(syncCheckBox, getString(R.string.checkBox_sync_after_screen_off), value / 60 / 1000 + " " + getString(R.string.text_min), syncSpan, null, null);
				if (!serviceEnabled) return;
				messageData = new Bundle();
				messageData.putString("prefKey", "wakeupAlarmInterval");
				messageData.putLong("wakeupAlarmInterval", value);
				messageData.putInt("syncDuration", (int) value2);
				break;
			case 4:
				prefsEditor.putInt("syncExceptBelowBatteryLevel", (int) value).commit();
				DeviceUtils.setClickableText(batteryCheckBox, getString(R.string.checkBox_sync_except_battery), (int) value + "%", batterySpan, null, null);
				if (!serviceEnabled) return;
				messageData = new Bundle();
				messageData.putString("prefKey", "syncExceptBelowBatteryLevel");
				messageData.putInt("syncExceptBelowBatteryLevel", (int) value);
				break;
			case 5:
				prefsEditor.putInt("waitForWifiSeconds", (int) value).commit();
				DeviceUtils.setClickableText(waitForWifiCheckBox, getString(R.string.checkBox_wait_for_wifi), value + " " + getString(R.string.text_sec), waitWifiSpan, null, null);
				if (!serviceEnabled) return;
				messageData = new Bundle();
				messageData.putString("prefKey", "waitForWifiSeconds");
				messageData.putInt("waitForWifiSeconds", (int) value);
				break;
			default:
				return;
		}
		sendServiceMessage(1, messageData);
	}

	private void showWifiScanWarning() {
		// Background wifi scanning exists since 4.3, warn if it is always available
		if (Build.VERSION.SDK_INT >= 18) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (prefs.getBoolean("warnWifiScanning", true) && wifiManager.isScanAlwaysAvailable()) {
				WarningDialogFragment warningFragment = new WarningDialogFragment();
				Bundle args = new Bundle();
				args.putInt("id", 2);
				warningFragment.setArguments(args);
				warningFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
			}
		}
	}

	/**
	 * The request code is matched in onRequestPermissionsResult to tell this request apart.
	 */
	final static int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1001;
	private void requestPhoneStatePermission() {
		// Below API 23 the permission is granted at install time, so nothing is requested. When a
		// rationale should be shown it is only logged, and the request goes ahead anyway.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
				DeviceUtils.logInfo(TAG, "Need explanation!!!!");
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
		}
	}

	private void disableRootFeatures() {
		// hasRoot is refreshed on each call, and every listener that gates an option on root reads
		// this field.
		hasRoot = com.b.a.b.d();
		DeviceUtils.logInfo(TAG, "hasRoot: " + hasRoot);
		if (!hasRoot) {
			// The warning is shown only if a root-only option is currently checked; the options
			// are then cleared in every case so the stored values match the unchecked boxes.
			if (locationNetworksCheckBox.isChecked() || locationGpsCheckBox.isChecked() ||
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (dataCheckBox.isChecked() || cellularRadioCheckBox.isChecked())) ||
					networkTypeCheckBox.isChecked())
				showRootWarningDialog();
			// Data and cellular radio are cleared only on Lollipop and later, matching the click
			// handlers, which require root for them only from API 21; location and network type
			// are cleared on every version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				dataCheckBox.setChecked(false);
				cellularRadioCheckBox.setChecked(false);
			}
			locationNetworksCheckBox.setChecked(false);
			locationGpsCheckBox.setChecked(false);
			networkTypeCheckBox.setChecked(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				prefsEditor.putBoolean("checkBoxDisableData", false);
				prefsEditor.putBoolean("disableCellRadio", false);
			}
			prefsEditor.putBoolean("disableNetworkLocation", false);
			prefsEditor.putBoolean("disableGps", false);
			prefsEditor.putBoolean("switchPreferredNetworkMode", false);
			prefsEditor.commit();

			// Each cleared option is sent as its own message 1, so the service sees the same
			// format as a single manual change.
			if (serviceEnabled) {
				Bundle messageData;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					messageData = new Bundle();
					messageData.putString("prefKey", "checkBoxDisableData");
					messageData.putBoolean("checkBoxDisableData", false);
					sendServiceMessage(1, messageData);

					messageData = new Bundle();
					messageData.putString("prefKey", "disableCellRadio");
					messageData.putBoolean("disableCellRadio", false);
					sendServiceMessage(1, messageData);
				}

				messageData = new Bundle();
				messageData.putString("prefKey", "disableNetworkLocation");
				messageData.putBoolean("disableNetworkLocation", false);
				sendServiceMessage(1, messageData);

				messageData = new Bundle();
				messageData.putString("prefKey", "disableGps");
				messageData.putBoolean("disableGps", false);
				sendServiceMessage(1, messageData);

				messageData = new Bundle();
				messageData.putString("prefKey", "switchPreferredNetworkMode");
				messageData.putBoolean("switchPreferredNetworkMode", false);
				sendServiceMessage(1, messageData);
			}
		}
	}

	private void showRootWarningDialog() {
		WarningDialogFragment warningFragment = new WarningDialogFragment();
		Bundle args = new Bundle();
		// The id 5 argument is set only without root; with root the dialog gets an empty bundle.
		if (!hasRoot) {
			args.putInt("id", 5);
		}
		warningFragment.setArguments(args);
		warningFragment.show(getSupportFragmentManager(), "WarningDialogFragment");
	}

	private void updateNetworkTypeText(int networkType) {
		// A stored type of -1 is shown as "?"; any other value is named by DeviceUtils.
		String networkTypeName = networkType == -1 ? "?" : DeviceUtils.getNetworkTypeName(networkType, true);
		DeviceUtils.setClickableText(networkTypeCheckBox, getString(R.string.checkBox_switch_to_network_type), networkTypeName, networkTypeSpan, null, null);
	}

	/**
	 * Stores the new type, forwards it when the service is enabled, then rebuilds the checkbox
	 * label to show the new type.
	 */
	public void setPreferredNetworkMode(int type) {
		prefsEditor.putInt("preferredNetworkMode", type).commit();
		if (serviceEnabled) {
			Bundle messageData = new Bundle();
			messageData.putString("prefKey", "preferredNetworkMode");
			messageData.putInt("preferredNetworkMode", type);
			sendServiceMessage(1, messageData);
		}
		updateNetworkTypeText(type);
	}

	public void sendSupportEmail() {
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject and the
		// body, which holds brand, model, release and the app version string, are each URI-encoded
		// to survive spaces and line breaks.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		String emailTo = "support@company.example";
		String subject = "LeanDroid Support Request";
		String body =
				"Hi,\n\n" +
						"I am having the following issue:\n\n\n\n" +
						"Device: " + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\n" +
						"Android version: " + android.os.Build.VERSION.RELEASE + "\n" +
						"App version: " + getString(R.string.dialog_about_version_number) + "\n\n";
		emailIntent.setData(Uri.parse("mailto:" + Uri.encode(emailTo) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_title_contact)));
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Intent intent;
		// The drawer is closed after every item, handled or not, and the selection is always
		// reported as consumed.
		switch (item.getItemId()) {
			case R.id.nav_about:
				AboutDialogFragment aboutFragment = new AboutDialogFragment();
				aboutFragment.show(getSupportFragmentManager(), "AboutDialog");
				break;
			case R.id.nav_ralnora_apps:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example"));
				startActivity(intent);
				break;
			case R.id.nav_contact:
				sendSupportEmail();
				break;
			case R.id.nav_rate:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnora.leandata"));
				// Without an app that handles market URIs, startActivity throws
				// ActivityNotFoundException, which is logged instead of crashing.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					DeviceUtils.logError(TAG, "No app store to open");
				}
				break;
			case R.id.nav_notification_settings:
				// API 26 and above opens the per-app notification settings and 4.4.1 and 4.4.2
				// open the app details screen; only other versions toggle the notification
				// preference here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				} else if (Build.VERSION.RELEASE.equals("4.4.1") || Build.VERSION.RELEASE.equals("4.4.2")) {
					intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				} else {
					// The toggle flips the flag, stores it and updates the title, then registers
					// or unregisters the toggle receiver to match, since onStart and onStop only
					// act on it while notificationShown is true.
					notificationShown = !notificationShown;
					prefsEditor.putBoolean("showNotification", notificationShown).commit();
					item.setTitle(notificationShown ? R.string.menu_hide_notification : R.string.menu_show_notification);
					if (notificationShown) {
						IntentFilter serviceToggleFilter = new IntentFilter("com.ralnora.leandata.SERVICE_TOGGLED");
						localBroadcastManager.registerReceiver(serviceToggleReceiver, serviceToggleFilter);
						item.setTitle(R.string.menu_hide_notification);
					} else {
						// onStop unregisters only while the notification is shown, so it is done here.
						localBroadcastManager.unregisterReceiver(serviceToggleReceiver);
						// With the service disabled, the notification with id 7330 below API 19
						// and 7331 from then on is cancelled directly.
						if (!serviceEnabled)
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Build.VERSION.SDK_INT < 19 ? 7330 : 7331);
					}

					if (serviceEnabled) {
						//Start up service with new notification pref.
						Bundle messageData = new Bundle();
						messageData.putString("prefKey", "showNotification");
						messageData.putBoolean("showNotification", notificationShown);
						sendServiceMessage(1, messageData);
					}
				}
				break;
			case R.id.nav_unlock:
				showUpgradeDialog();
				break;
			case R.id.nav_donate:
				showDonateDialog();
				break;
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	public void showUpgradeDialog() {
		// Either map may still be null if SKU details have not arrived yet; the dialog receives
		// them as they are.
		UpgradeDialog upgradeDialog = UpgradeDialog.newInstance(skuPrices, skuTrialDays);
		upgradeDialog.show(getSupportFragmentManager(), "UpgradeDialog");
	}

	public void showDonateDialog() {
		DonateDialog donateDialog = DonateDialog.newInstance(skuPrices);
		donateDialog.show(getSupportFragmentManager(), "DonateDialog");
	}

	public void purchaseSku(String sku) {
		// A purchase starts only when getConnectionState() returns 0; otherwise the request is
		// dropped without feedback. The type is "inapp" when the SKU is in the in-app catalogue
		// and "subs" otherwise.
		if (billingManager != null && billingManager.getConnectionState() == 0) {
			String skuType = SkuCatalog.getSkuIds("inapp").contains(sku) ? "inapp" : "subs";
			billingManager.launchPurchase(sku, skuType);
		}
	}

}
