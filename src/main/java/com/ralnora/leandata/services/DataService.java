/*
 * Keeps WiFi, mobile data, Bluetooth, network and GPS location, the cellular radio and the
 * preferred network type switched off while the user is away, and brings them back when the screen
 * comes on or the device is unlocked. One BroadcastReceiver drives it, handling screen, unlock,
 * power and WiFi broadcasts plus four self-scheduled alarms: turn off, periodic sync, daily turn
 * on and cellular restore. The was...Disabled flags record what the service itself switched off
 * and are stored in preferences, so a restarted service can restore them. toggleConnections
 * updates these flags and does the switching on a worker thread, one toggle at a time. Settings
 * arrive through onPreferenceChanged, and premium status through onPurchaseStatus.
 */
package com.ralnora.leandata.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.SettingsActivity;
import com.ralnora.leandata.ui.ToggleBroadcastReceiver;
import com.ralnora.leandata.ui.WidgetProvider;
import com.ralnora.leandata.ui.models.BluetoothDeviceExceptionListItem;
import com.ralnora.leandata.ui.models.RunningAppExceptionListItem;
import com.ralnora.leandata.ui.models.SSIDExceptionListItem;
import com.ralnora.leandata.ui.models.SimNetworkType;
import com.ralnora.leandata.utils.BluetoothUtil;
import com.ralnora.leandata.utils.DeviceUtils;
import com.ralnora.leandata.utils.PreferencesProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fields are read and written on the main thread, by the receiver and the handlers, and on the
 * worker threads started by toggleConnections and checkWifiLogin. Only togglingInProgress is
 * volatile.
 */
public class DataService extends Service {
	/**
	 * This block of booleans mirrors user settings. They are loaded in onCreate and replaced one
	 * at a time by onPreferenceChanged, and they decide which connections may go off and which
	 * exceptions apply.
	 */
	private boolean disableNetworkLocation;
	private boolean disableGps;
	private boolean disableCellRadio;
	private boolean switchPreferredNetworkMode;
	private boolean wakeupEnabled;
	private boolean waitForWifi;
	private boolean syncExceptBattery;
	private boolean disableExceptChargingAc;
	private boolean disableExceptChargingSlow;
	private boolean disableWifiExceptLogin;
	private boolean disableWifiExceptSsid;
	private boolean reenableOnUnlock;
	/**
	 * True from the moment scheduleTurnOffAlarm arms the turn-off alarm until the alarm fires,
	 * cancelAllAlarms runs, or scheduleSyncAlarm drops it. The screen-off and power-disconnect
	 * handlers schedule a new alarm only while it is false.
	 */
	private boolean turnOffAlarmScheduled;
	private boolean onlyIfInactive;
	private boolean disableExceptTime;
	private boolean syncExceptTime;
	private boolean disableExceptBluetoothConnected;
	private boolean disableBluetoothExceptDevice;
	private boolean disableExceptGpsInUse;
	private boolean disableExceptTethering;
	private boolean disableExceptRunningApps;
	private boolean showNotification;
	private boolean waitForWifiOnlyLastConnected;
	/**
	 * Set by updateChargingState at creation and on power connect. Both flags are cleared together
	 * on power disconnect without querying the battery.
	 */
	private boolean chargingOnAc;
	private boolean chargingOnSlow;
	/**
	 * Whether WiFi was connected at the moment it was switched off. When data is restored, the
	 * wait for WiFi needs this to be true unless waitForWifiOnlyLastConnected is off.
	 */
	private boolean wasWifiLastConnected;
	private PowerManager powerManager;
	private int syncExceptToMin;
	private int syncDuration;
	private int syncExceptBelowBatteryLevel;
	/**
	 * Location mode captured just before location is switched off. It is the only input deciding
	 * how the providers are switched off and back on. The value -1, read when nothing was saved,
	 * leaves the providers untouched in both directions.
	 */
	private int originalLocationMode;
	private int preferredNetworkMode;
	private int waitForWifiSeconds;
	/**
	 * Last service state reported by phoneStateListener. It is consulted only when
	 * disableCellRadioExceptHasSignal is set.
	 */
	private int signalState;
	private int signalStrengthPercent;
	/**
	 * Set once in onCreate and checked again by onPurchaseStatus, so a purchase reply alone cannot
	 * switch premium on.
	 */
	private int buildCode;
	private int disableCellularRadioExceptFromHour;
	private int disableCellularRadioExceptFromMin;
	private int disableCellularRadioExceptToHour;
	private int disableCellularRadioExceptToMin;
	/**
	 * The exception lists are parsed from JSON preferences. A missing or empty value becomes an
	 * empty list rather than null, so the contains calls in onTurnOffAlarm need no null check.
	 */
	private List<RunningAppExceptionListItem> runningAppExceptions;
	private List<SSIDExceptionListItem> ssidExceptions;
	private List<BluetoothDeviceExceptionListItem> bluetoothDeviceExceptions;
	/**
	 * Per-SIM network types saved before switching to preferredNetworkMode, stored as JSON under
	 * "originalSimRadioStates". Both the restore and isNetworkTypeNotRestored compare against this
	 * list.
	 */
	private List<SimNetworkType> originalSimNetworkTypes;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private LocationManager locationManager;
	private Handler awakeHandler;
	private Handler turnOffHandler;
	private Runnable awakeLogRunnable;
	private Runnable turnOffCheckRunnable;
	/**
	 * Created on each connection to the billing service and attached to both the opening and the
	 * closing message sent to it.
	 */
	private Messenger replyMessenger;
	private boolean wifiHasLogin;
	/**
	 * Set on the main thread when a portal probe starts and cleared by the probe's worker or an
	 * early exit. While it is set, a second WiFi connect event does not start another probe.
	 */
	private boolean checkingWifiLogin;
	private boolean disableCellRadioExceptHasSignal;
	/**
	 * Updated only while switchPreferredNetworkMode and switchNetworkModeExceptGoodSignal are both
	 * on. Otherwise it keeps its last value, which starts as false.
	 */
	private boolean hasGoodSignal;
	private boolean switchNetworkModeExceptGoodSignal;
	private boolean phoneStateListenerRegistered;
	/**
	 * Set when a sync alarm has taken the place of the pending turn-off alarm, so screen-off and
	 * power-disconnect do not schedule a turn-off the sync already covers. Cleared by
	 * onTurnOffAlarm and cancelAllAlarms.
	 */
	private boolean turnOffAlarmCanceledBySync;
	private boolean disableCellularRadioExceptTime;
	private boolean turnOffCheckRunning;
	/**
	 * SSID of the network last probed for a web login. A reconnect to the same SSID reuses the
	 * stored result instead of probing again.
	 */
	private String lastWifiChecked;
	/**
	 * Milliseconds between turn-off checks. Its default of 600000 is 10 minutes, and
	 * wakeupInterval's default of 3600000 is one hour.
	 */
	private long dataCheckInterval;
	private long wakeupInterval;
	/**
	 * nextTurnOffAlarmTime and nextSyncAlarmTime are SystemClock.elapsedRealtime values kept in
	 * preferences. A value of 0 means none is set.
	 */
	private long nextTurnOffAlarmTime;
	private long nextSyncAlarmTime;
	private long togglingStartedAt;
	/**
	 * elapsedRealtime at which the current disabled period began, or 0 when no period is running.
	 * Closed periods are added to timeDisabledTotal. shownTimeDisabledTotal holds the total last
	 * put in the notification, so the notification is refreshed only when the total changed.
	 */
	private long timeDisabledAt;
	private long timeDisabledTotal;
	private long shownTimeDisabledTotal;
	/**
	 * Bytes per second at or above which onTurnOffAlarm treats the device as transferring data.
	 * The default 5120 is 5 kB/s.
	 */
	private int significantTransfer;
	private int disableExceptFromHour;
	private int disableExceptFromMin;
	private int disableExceptToHour;
	private int disableExceptToMin;
	private int syncExceptFromHour;
	private int syncExceptFromMin;
	private int syncExceptToHour;
	private KeyguardManager keyguardManager;
	/**
	 * Set as soon as binding is requested, before the connection exists. Cleared on unbind or
	 * disconnect.
	 */
	private boolean iabBound;
	private AlarmManager alarmManager;
	private WifiManager wifiManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothUtil bluetoothHelper;
	private PreferencesProvider.MultiProcessPreferences defaultPrefs;
	private PreferencesProvider.PreferencesEditor defaultPrefEditor;
	private BroadcastReceiver actionReceiver;
	private PendingIntent turnOffIntent;
	private PendingIntent syncIntent;
	private PendingIntent turnOnIntent;
	private PendingIntent restoreCellIntent;
	/**
	 * Which connections this service switched off and has not yet turned back on. Every restore
	 * path passes exactly these flags to toggleConnections, so connections the user turned off
	 * themselves stay off.
	 */
	private boolean wasWifiDisabled;
	private boolean wasDataDisabled;
	private boolean wasBluetoothDisabled;
	private boolean wasNetworkLocationDisabled;
	private boolean wasGpsDisabled;
	private boolean wasCellRadioDisabled;
	private boolean wasPreferredNetworkTypeChanged;
	/**
	 * Claimed under the service's monitor by each toggle worker and cleared outside that lock at
	 * the end. Being volatile, the clear is seen by the next worker.
	 */
	private volatile boolean togglingInProgress;
	/**
	 * Keeps timeDisabledAt at the first disable when several disables follow without an enable in
	 * between.
	 */
	private boolean disabledTimerRunning;
	private boolean premiumUnlocked;
	/**
	 * At creation, data is also gated on the device supporting the mobile data toggle, and
	 * Bluetooth on the Bluetooth feature being present.
	 */
	private boolean wifiDisableEnabled;
	private boolean dataDisableEnabled;
	private boolean bluetoothDisableEnabled;
	private Messenger iabMessenger = null;

	private ServiceConnection iabConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The billing service is sent message code 45 together with a reply Messenger whose
			// handler, IabReplyHandler, holds this service.
			iabMessenger = new Messenger(service);
			Message msg = Message.obtain(null, 45, 0, 0);
			replyMessenger = new Messenger(new IabReplyHandler(DataService.this));
			msg.replyTo = replyMessenger;
			try {
				iabMessenger.send(msg);
			} catch (Exception e) {
				e.printStackTrace();
				DeviceUtils.logError("LeanData.DataService", "Error: " + e.getMessage());
			}

			// start it in background to keep it there even if unbound
			startService(new Intent(getApplicationContext(), IabService.class));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing iabBound makes unbindIabService skip unbindService after the billing
			// service has gone away.
			iabMessenger = null;
			iabBound = false;
		}
	};

	/**
	 * Blocks the calling thread, and an interrupt just ends the sleep early. It runs on the toggle
	 * and probe workers, and also in onTurnOffAlarm, which runs on the main thread.
	 */
	private void waitMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the whole widget on every call. The app icon opens SettingsActivity, and the button
	 * sends the toggle broadcast to ToggleBroadcastReceiver. The button shows pause while the
	 * service runs and play once it has stopped. Any failure is logged and otherwise ignored.
	 */
	private void updateWidget(boolean serviceRunning) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
		Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
		Intent toggleIntent = new Intent(getApplicationContext(), ToggleBroadcastReceiver.class);
		toggleIntent.setAction("com.ralnora.leandata.INTENT_TOGGLE_SERVICE");
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
		PendingIntent togglePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, toggleIntent, 0);
		views.setOnClickPendingIntent(R.id.imageView_widget_app_icon, settingsPendingIntent);
		views.setOnClickPendingIntent(R.id.button_widget_toggle_service, togglePendingIntent);
		views.setImageViewResource(R.id.button_widget_toggle_service,
				serviceRunning ? R.drawable.ic_pause : R.drawable.ic_play);
		try {
			ComponentName widgetName = new ComponentName(this, WidgetProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			if (appWidgetManager != null) {
				appWidgetManager.updateAppWidget(widgetName, views);
			}
		} catch (Exception e) {
			DeviceUtils.logError("LeanData.DataService", "Could not update widget!");
		}
	}

	/**
	 * Arms the elapsed-realtime turn-off alarm. With afterSync it is set syncDuration from now,
	 * 60000 ms by default, so restored connections stay up for the sync. Otherwise a pending alarm
	 * is kept unless forceReschedule is set, its time has passed, or it lies more than one
	 * interval ahead, as one loaded after a reboot reset elapsedRealtime may. The
	 * disable-exception window can push the time later.
	 */
	private void scheduleTurnOffAlarm(boolean forceReschedule, boolean atLeastTenMinutes, boolean afterSync) {
		// An alarm is needed only when no charging exception applies and at least one enabled
		// connection is still on without the service having turned it off. The network type counts
		// only while the service has not switched the cellular radio off.
		if ((!disableExceptChargingAc || !chargingOnAc) && (!disableExceptChargingSlow || !chargingOnSlow)
				&& (wifiDisableEnabled && !wasWifiDisabled && isWifiOnOrEnabling()
				|| dataDisableEnabled && !wasDataDisabled && DeviceUtils.isDataEnabled(this)
				|| bluetoothDisableEnabled && !wasBluetoothDisabled && bluetoothAdapter != null && bluetoothAdapter.isEnabled()
				|| disableNetworkLocation && !wasNetworkLocationDisabled && DeviceUtils.isNetworkLocationEnabled(this)
				|| disableGps && !wasGpsDisabled && DeviceUtils.isGpsEnabled(this)
				|| disableCellRadio && !wasCellRadioDisabled && DeviceUtils.isCellRadioOn(this)
				|| switchPreferredNetworkMode && !wasPreferredNetworkTypeChanged && !wasCellRadioDisabled
				&& isNetworkTypeNotSwitched())) {
			if (afterSync) {
				nextTurnOffAlarmTime = SystemClock.elapsedRealtime() + syncDuration;
			} else if (forceReschedule || nextTurnOffAlarmTime < SystemClock.elapsedRealtime()
					|| nextTurnOffAlarmTime > SystemClock.elapsedRealtime() + dataCheckInterval) {
				// Example: with dataCheckInterval at 300000 (5 min) and atLeastTenMinutes set, the
				// alarm goes 600000 ms out. With 900000, the interval is used as it is.
				if (atLeastTenMinutes && dataCheckInterval < 600000L) {
					nextTurnOffAlarmTime = SystemClock.elapsedRealtime() + 600000L;
				} else {
					nextTurnOffAlarmTime = SystemClock.elapsedRealtime() + dataCheckInterval;
				}
			}
			// The window test is made for the projected alarm, which is now plus dataCheckInterval
			// on the wall clock, even when afterSync chose a shorter time.
			if (disableExceptTime) {
				Time alarmTime = new Time();
				Time exceptionStart = new Time();
				Time exceptionEnd = new Time();
				alarmTime.setToNow();
				alarmTime.set(alarmTime.toMillis(false) + dataCheckInterval);
				int startDay;
				int endDay;
				// A window whose end is not earlier than its start lies within one day, so both
				// bounds take the projected alarm's date. Otherwise the window crosses midnight.
				// Example: for 22:00–06:00, an alarm projected at 23:30 gives today 22:00 to
				// tomorrow 06:00, and one at 03:00 gives yesterday 22:00 to today 06:00.
				if (disableExceptToHour >= disableExceptFromHour
						&& (disableExceptToHour != disableExceptFromHour || disableExceptToMin >= disableExceptFromMin)) {
					startDay = alarmTime.monthDay;
					endDay = alarmTime.monthDay;
				} else {
					DeviceUtils.logDebug("LeanData.DataService", "Exception spans 2 days");
					if (alarmTime.hour >= disableExceptToHour
							&& (alarmTime.hour != disableExceptToHour || alarmTime.minute >= disableExceptToMin)) {
						startDay = alarmTime.monthDay;
						endDay = alarmTime.monthDay + 1;
					} else {
						startDay = alarmTime.monthDay - 1;
						endDay = alarmTime.monthDay;
					}
				}
				// Day numbers of 0 or one past the month's end are allowed here. normalize rolls
				// them into the neighbouring month or year.
				exceptionStart.set(0, disableExceptFromMin, disableExceptFromHour, startDay, alarmTime.month, alarmTime.year);
				exceptionEnd.set(0, disableExceptToMin, disableExceptToHour, endDay, alarmTime.month, alarmTime.year);
				exceptionStart.normalize(true);
				exceptionEnd.normalize(true);
				// The alarm counts as inside when it falls before the window's end and either
				// after its start or less than one interval before it, so no check lands just
				// before the window opens. Example: window 09:00–17:00, interval 10 min, projected
				// alarm 08:55. The start is 5 min away, so the alarm counts as inside.
				if ((alarmTime.after(exceptionStart)
						|| exceptionStart.toMillis(false) - alarmTime.toMillis(false) < dataCheckInterval)
						&& alarmTime.before(exceptionEnd)) {
					DeviceUtils.logDebug("LeanData.DataService", "Next turn off alarm set to after the disable exception");
					// The alarm is then moved by the time from the projected alarm to the window's
					// end. That time is added to the projected alarm when the gap is longer than one
					// interval, so the alarm lands at the window's end, and to the alarm already
					// chosen otherwise.
					long untilExceptionEnd = exceptionEnd.toMillis(false) - alarmTime.toMillis(false);
					// Continuing the example: from 08:55 the end is 8 h 5 min away, which is more
					// than the interval. The alarm becomes now plus 10 min plus 8 h 5 min, which
					// is 17:00.
					nextTurnOffAlarmTime = (untilExceptionEnd > dataCheckInterval ? SystemClock.elapsedRealtime()
							+ dataCheckInterval : nextTurnOffAlarmTime) + untilExceptionEnd;
				}
			}
			// Stored so that onCreate of a restarted service reads the same time back.
			defaultPrefEditor.putLong("nextTurnOffAlarmTime", nextTurnOffAlarmTime).apply();
			// setExactAndAllowWhileIdle lets the alarm fire during Doze from API 23. From API 19,
			// plain set may be deferred or batched, so setExact is used there.
			if (Build.VERSION.SDK_INT >= 23) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTurnOffAlarmTime, turnOffIntent);
			} else if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTurnOffAlarmTime, turnOffIntent);
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTurnOffAlarmTime, turnOffIntent);
			}
			// Rounded tenths of a minute for the log. For example, 90000 ms gives 15, printed as
			// 1.5 min.
			double tenthsOfMinutes = Math.round((nextTurnOffAlarmTime - SystemClock.elapsedRealtime()) * 10.0 / 1000.0 / 60.0);
			DeviceUtils.logDebug("LeanData.DataService",
					"Turn off alarm set for " + tenthsOfMinutes / 10.0 + "min from now, at " + nextTurnOffAlarmTime);
			turnOffAlarmScheduled = true;
			// Doze can still delay an allowed-while-idle alarm. For alarms due within 10 minutes,
			// a per-second check on turnOffHandler runs while the device is awake so the turn-off
			// still comes on time.
			if (Build.VERSION.SDK_INT >= 23 && nextTurnOffAlarmTime - SystemClock.elapsedRealtime() <= 600000L) {
				DeviceUtils.logDebug("LeanData.DataService",
						"nextTurnOffAlarmTime is soon, running handler to make sure turnOffAlarm comes on time during Doze");
				startTurnOffAlarmCheck();
			}
			return;
		}
		// Reached when charging exempts the device or nothing enabled is left on. The flag and the
		// handler check are cleared so no stale alarm is expected.
		DeviceUtils.logDebug("LeanData.DataService", "Turn off alarm not needed");
		turnOffAlarmScheduled = false;
		stopTurnOffAlarmCheck();
	}

	/**
	 * Switches the chosen connections off when disable is set, and back on otherwise. The was...
	 * flags are set at once on the calling thread, so alarms scheduled right after the call see
	 * the intended state. The worker later corrects any flag whose change has not shown up within
	 * 10 s. isSync marks a sync wake-up, after which a turn-off alarm is set for syncDuration
	 * later.
	 */
	private void toggleConnections(final boolean disable, final boolean isSync, final boolean wifi, final boolean data,
			final boolean bluetooth, final boolean networkLocation, final boolean gps, final boolean cellRadio,
			final boolean networkType) {
		// With nothing selected the call does nothing: no flags change, no wake lock is taken and
		// no thread starts.
		if (wifi || data || bluetooth || networkLocation || gps || cellRadio || networkType) {
			if (wifi) {
				wasWifiDisabled = disable;
			}
			if (data) {
				wasDataDisabled = disable;
			}
			if (bluetooth) {
				wasBluetoothDisabled = disable;
			}
			if (networkLocation) {
				wasNetworkLocationDisabled = disable;
			}
			if (gps) {
				wasGpsDisabled = disable;
			}
			if (cellRadio) {
				wasCellRadioDisabled = disable;
			}
			if (networkType) {
				wasPreferredNetworkTypeChanged = disable;
			}
			// Before anything changes, the state needed for the later restore is saved: whether
			// WiFi was connected, the location mode and the per-SIM network types. Each is saved
			// only when its connection is part of this call.
			if (disable) {
				if (!disabledTimerRunning) {
					// The timer starts only on the first of consecutive disables. The putLong is
					// applied together with the flags further down.
					timeDisabledAt = SystemClock.elapsedRealtime();
					defaultPrefEditor.putLong("timeDisabledAt", timeDisabledAt);
					disabledTimerRunning = true;
				}
				if (wifi) {
					wasWifiLastConnected = DeviceUtils.isWifiConnected(this);
					defaultPrefEditor.putBoolean("wasWifiLastConnected", wasWifiLastConnected);
				}
				if (networkLocation || gps) {
					originalLocationMode = DeviceUtils.getLocationMode(this);
					defaultPrefEditor.putInt("originalLocationMode", originalLocationMode);
				}
				if (networkType) {
					originalSimNetworkTypes = DeviceUtils.getSimNetworkTypes(this);
					defaultPrefEditor.putString("originalSimRadioStates", new Gson().toJsonTree(originalSimNetworkTypes).toString());
				}
				if (wifi) {
					defaultPrefEditor.putBoolean("wasWifiDisabled", wasWifiDisabled);
				}
				if (data) {
					defaultPrefEditor.putBoolean("wasDataDisabled", wasDataDisabled);
				}
				if (bluetooth) {
					defaultPrefEditor.putBoolean("wasBluetoothDisabled", wasBluetoothDisabled);
				}
				if (networkLocation) {
					defaultPrefEditor.putBoolean("wasNetworkLocationDisabled", wasNetworkLocationDisabled);
				}
				if (gps) {
					defaultPrefEditor.putBoolean("wasGpsDisabled", wasGpsDisabled);
				}
				if (cellRadio) {
					defaultPrefEditor.putBoolean("wasCellRadioDisabled", wasCellRadioDisabled);
				}
				if (networkType) {
					defaultPrefEditor.putBoolean("wasPreferredNetworkTypeChanged", wasPreferredNetworkTypeChanged);
				}
				defaultPrefEditor.apply();
			} else if (timeDisabledAt != 0L) {
				// Closes the disabled period. Example: disabled at elapsedRealtime 1000000 and
				// enabled at 1600000 adds 600000 ms, which is 10 minutes. Sync wake-ups pass
				// through here too, so they end the period like any other enable.
				timeDisabledTotal += SystemClock.elapsedRealtime() - timeDisabledAt;
				timeDisabledAt = 0L;
				defaultPrefEditor.putLong("timeDisabledTotal", timeDisabledTotal).putLong("timeDisabledAt", 0L).apply();
				disabledTimerRunning = false;
				// The notification is refreshed only while the screen is on and the total has
				// changed.
				if (showNotification && timeDisabledTotal != shownTimeDisabledTotal && powerManager.isScreenOn()) {
					shownTimeDisabledTotal = timeDisabledTotal;
					updateNotification();
				}
			}
			// The 22 s timeout equals the 12 s allowed for a previous toggle plus the 10 s
			// verification loop, and it releases the lock even if the worker never reaches its own
			// release.
			final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LeanData.DataService:partialWakelock");
			if (!wakeLock.isHeld()) {
				DeviceUtils.logDebug("LeanData.DataService", "Acquiring unique wakelock");
				wakeLock.acquire(22000L);
			}
			// The switching runs off the calling thread because it may wait about 10 s for changes
			// to show, plus the optional wait for WiFi.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Only one toggle runs at a time. A later call waits in one-second steps. A
					// toggle older than 12 s is assumed hung, and its flag is cleared so this one
					// can proceed. The check and the claim are made under one lock, so two workers
					// can't both pass.
					synchronized (DataService.this) {
						// The sleep happens while holding the monitor, so other workers queue at
						// the synchronized block rather than in this loop.
						while (togglingInProgress) {
							if (SystemClock.elapsedRealtime() - togglingStartedAt < 12000L) {
								DeviceUtils.logDebug("LeanData.DataService", "Waiting for previous toggling to finish");
								waitMillis(1000);
								continue;
							}
							DeviceUtils.logWarning("LeanData.DataService",
									"Previous toggling started over 12s ago, assuming hung thread and continuing");
							togglingInProgress = false;
						}
						togglingInProgress = true;
						togglingStartedAt = SystemClock.elapsedRealtime();
					}
					// Disabling goes in a fixed order: WiFi, data, Bluetooth, location, cellular
					// radio, then network type.
					if (disable) {
						if (wifi) {
							DeviceUtils.logDebug("LeanData.DataService", "Disabling wifi");
							wifiManager.setWifiEnabled(false);
						}
						if (data) {
							DeviceUtils.logDebug("LeanData.DataService", "Disabling data");
							DeviceUtils.setDataEnabled(DataService.this, false);
						}
						if (bluetooth) {
							DeviceUtils.logDebug("LeanData.DataService", "Disabling bluetooth");
							bluetoothAdapter.disable();
						}
						if (networkLocation || gps) {
							DeviceUtils.logDebug("LeanData.DataService", "Disabling location");
							// The single-provider modes are switched fully off, whichever provider
							// was requested; only high accuracy switches off just the requested
							// provider. Any other saved mode, including the default -1, leaves
							// location untouched.
							if (originalLocationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
									|| originalLocationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
								DeviceUtils.setLocationProviders(false, false);
							} else if (originalLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
								if (gps && networkLocation) {
									DeviceUtils.setLocationProviders(false, false);
								} else if (gps) {
									DeviceUtils.setLocationProviders(true, false);
								} else if (networkLocation) {
									DeviceUtils.setLocationProviders(false, true);
								}
							}
						}
						if (cellRadio) {
							DeviceUtils.logDebug("LeanData.DataService", "Disabling cellular radios");
							DeviceUtils.setCellRadioEnabled(DataService.this, false);
						}
						if (networkType) {
							DeviceUtils.logDebug("LeanData.DataService", "Switching network types to " + preferredNetworkMode);
							// Switching passes the chosen mode and no list. Restoring, below,
							// passes -1 with the saved per-SIM list.
							DeviceUtils.setPreferredNetworkTypes(DataService.this, preferredNetworkMode, null);
						}
					} else {
						// Enabling order: WiFi and Bluetooth first, then the network type before
						// the cellular radio comes back, then location. Data comes last so it can
						// wait for WiFi to connect.
						if (wifi) {
							DeviceUtils.logDebug("LeanData.DataService", "Enabling wifi");
							wifiManager.setWifiEnabled(true);
						}
						if (bluetooth) {
							DeviceUtils.logDebug("LeanData.DataService", "Enabling bluetooth");
							bluetoothAdapter.enable();
						}
						if (networkType) {
							DeviceUtils.logDebug("LeanData.DataService", "Switching network types back");
							DeviceUtils.setPreferredNetworkTypes(DataService.this, -1, originalSimNetworkTypes);
						}
						if (cellRadio) {
							DeviceUtils.logDebug("LeanData.DataService", "Enabling cellular radios");
							DeviceUtils.setCellRadioEnabled(DataService.this, true);
						}
						if (networkLocation || gps) {
							DeviceUtils.logDebug("LeanData.DataService", "Enabling location");
							// Location comes back to the saved mode: the single-provider modes each
							// restore one provider, and high accuracy restores both. A saved mode
							// of -1, or any other value, restores nothing.
							if (originalLocationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
								DeviceUtils.setLocationProviders(false, true);
							} else if (originalLocationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
								DeviceUtils.setLocationProviders(true, false);
							} else if (originalLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
								DeviceUtils.setLocationProviders(true, true);
							}
						}
						if (data) {
							// The WiFi wait applies only when WiFi is enabled in the same call,
							// waitForWifi is on, and either WiFi was connected before it went off
							// or waitForWifiOnlyLastConnected is off. It polls once a second for
							// at most waitForWifiSeconds (10 by default), then enables data either
							// way.
							if (wifi && waitForWifi && (wasWifiLastConnected || !waitForWifiOnlyLastConnected)) {
								int secondsWaited;
								for (secondsWaited = 0; secondsWaited < waitForWifiSeconds
										&& !DeviceUtils.isWifiConnected(DataService.this); secondsWaited++) {
									waitMillis(1000);
								}
								DeviceUtils.logDebug("LeanData.DataService",
										"Waited " + secondsWaited + "s for WiFi to connect before enabling data");
							}
							DeviceUtils.logDebug("LeanData.DataService", "Enabling data");
							DeviceUtils.setDataEnabled(DataService.this, true);
						}
					}
					// Wait up to 10s until every requested toggle has taken effect
					int secondsWaited;
					// When disabling, WiFi has to reach the fully disabled state. When enabling,
					// isWifiEnabled must report true. The loop ends early once every requested
					// change is seen.
					for (secondsWaited = 0; secondsWaited < 10 && (disable && (wifi && !isWifiDisabled()
							|| data && DeviceUtils.isDataEnabled(DataService.this)
							|| bluetooth && bluetoothAdapter.isEnabled()
							|| networkLocation && DeviceUtils.isNetworkLocationEnabled(DataService.this)
							|| gps && DeviceUtils.isGpsEnabled(DataService.this)
							|| cellRadio && DeviceUtils.isCellRadioOn(DataService.this)
							|| networkType && isNetworkTypeNotSwitched())
							|| !disable && (wifi && !wifiManager.isWifiEnabled()
							|| data && !DeviceUtils.isDataEnabled(DataService.this)
							|| bluetooth && !bluetoothAdapter.isEnabled()
							|| networkLocation && !DeviceUtils.isNetworkLocationEnabled(DataService.this)
							|| gps && !DeviceUtils.isGpsEnabled(DataService.this)
							|| cellRadio && !DeviceUtils.isCellRadioOn(DataService.this)
							|| networkType && isNetworkTypeNotRestored())); secondsWaited++) {
						waitMillis(1000);
					}
					// A count below 10 means every change was seen in time.
					if (secondsWaited < 10) {
						DeviceUtils.logDebug("LeanData.DataService",
								"Toggling COMPLETE. Waited " + secondsWaited + "s for toggles");
					} else {
						DeviceUtils.logWarning("LeanData.DataService", "Waited 10s for toggles to complete!");
						// A change that did not happen has its flag reverted. After a failed
						// disable the flag is cleared, so a later restore leaves that connection
						// alone. After a failed enable it is set again, so the next restore
						// retries.
						if (disable) {
							if (wifi && !isWifiDisabled()) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not disable WiFi!");
								DeviceUtils.logWarning("LeanData.DataService", "Wifi state :" + wifiManager.getWifiState());
								if (Build.VERSION.SDK_INT >= 18) {
									DeviceUtils.logWarning("LeanData.DataService",
											"Wifi scanning always enabled: " + wifiManager.isScanAlwaysAvailable());
								}
								wasWifiDisabled = false;
							}
							if (data && DeviceUtils.isDataEnabled(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not disable data!");
								wasDataDisabled = false;
							}
							if (bluetooth && bluetoothAdapter.isEnabled()) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not disable bluetooth!");
								wasBluetoothDisabled = false;
							}
							if (networkLocation && DeviceUtils.isNetworkLocationEnabled(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not disable network location!");
								wasNetworkLocationDisabled = false;
							}
							if (gps && DeviceUtils.isGpsEnabled(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not disable GPS!");
								wasGpsDisabled = false;
							}
							if (cellRadio && DeviceUtils.isCellRadioOn(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not disable cellular radio!");
								wasCellRadioDisabled = false;
							}
							if (networkType && isNetworkTypeNotSwitched()) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not switch network type!");
								wasPreferredNetworkTypeChanged = false;
							}
						} else {
							if (wifi && !wifiManager.isWifiEnabled()) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not enable WiFi!");
								wasWifiDisabled = true;
							}
							if (data && !DeviceUtils.isDataEnabled(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not enable data!");
								wasDataDisabled = true;
							}
							if (bluetooth && !bluetoothAdapter.isEnabled()) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not enable bluetooth!");
								wasBluetoothDisabled = true;
							}
							if (networkLocation && !DeviceUtils.isNetworkLocationEnabled(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not enable network location!");
								wasNetworkLocationDisabled = true;
							}
							if (gps && !DeviceUtils.isGpsEnabled(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not enable GPS!");
								wasGpsDisabled = true;
							}
							if (cellRadio && !DeviceUtils.isCellRadioOn(DataService.this)) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not enable cellular radio!");
								wasCellRadioDisabled = true;
							}
							if (networkType && isNetworkTypeNotRestored()) {
								DeviceUtils.logWarning("LeanData.DataService", "Could not switch network type back!");
								wasPreferredNetworkTypeChanged = true;
							}
						}
					}
					// Only the flags of connections named in this call are written. The others
					// keep their stored values.
					if (wifi) {
						defaultPrefEditor.putBoolean("wasWifiDisabled", wasWifiDisabled);
					}
					if (data) {
						defaultPrefEditor.putBoolean("wasDataDisabled", wasDataDisabled);
					}
					if (bluetooth) {
						defaultPrefEditor.putBoolean("wasBluetoothDisabled", wasBluetoothDisabled);
					}
					if (networkLocation) {
						defaultPrefEditor.putBoolean("wasNetworkLocationDisabled", wasNetworkLocationDisabled);
					}
					if (gps) {
						defaultPrefEditor.putBoolean("wasGpsDisabled", wasGpsDisabled);
					}
					if (cellRadio) {
						defaultPrefEditor.putBoolean("wasCellRadioDisabled", wasCellRadioDisabled);
					}
					if (networkType) {
						defaultPrefEditor.putBoolean("wasPreferredNetworkTypeChanged", wasPreferredNetworkTypeChanged);
					}
					defaultPrefEditor.apply();
					// After a sync wake-up, the turn-off alarm is set syncDuration ahead. This is
					// skipped if the user is back with the screen on and, when reenableOnUnlock is
					// set, the device unlocked.
					if (isSync && (!powerManager.isScreenOn()
							|| reenableOnUnlock && keyguardManager.inKeyguardRestrictedInputMode())) {
						scheduleTurnOffAlarm(false, false, true);
					}
					// Cleared outside the lock, and the volatile write lets the next waiting
					// worker see it.
					togglingInProgress = false;
					if (wakeLock.isHeld()) {
						DeviceUtils.logDebug("LeanData.DataService", "Releasing unique wakelock");
						wakeLock.release();
					}
				}
			}).start();
		}
	}

	/**
	 * Treats GPS as in use when the last GPS fix is less than 5 s old by the wall clock. Without
	 * fine location permission on API 23 and later, or without any fix, it reports not in use.
	 */
	private boolean isGpsInUse() {
		boolean inUse = false;
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		Location lastKnownLocation = locationManager.getLastKnownLocation("gps");
		if (lastKnownLocation == null) {
			return false;
		}
		if (System.currentTimeMillis() - lastKnownLocation.getTime() < 5000L) {
			inUse = true;
		}
		if (inUse) {
			DeviceUtils.logDebug("LeanData.DataService", "GPS likely in use!");
		}
		return inUse;
	}

	/**
	 * Cancels every alarm and turns back on exactly the connections whose flags show the service
	 * turned them off, GPS and network type included.
	 */
	private void cancelAlarmsAndRestore() {
		DeviceUtils.logDebug("LeanData.DataService", "Cancelling alarms and turning on connections if necessary");
		cancelAllAlarms();
		toggleConnections(false, false, wasWifiDisabled, wasDataDisabled, wasBluetoothDisabled,
				wasNetworkLocationDisabled, wasGpsDisabled, wasCellRadioDisabled, wasPreferredNetworkTypeChanged);
	}

	/**
	 * A sync alarm is set only while wake-ups are on and the service has switched off WiFi, data,
	 * Bluetooth, network location or the cellular radio. GPS or network type alone do not start
	 * one. A pending alarm within one interval from now is kept.
	 */
	private void scheduleSyncAlarm() {
		String message;
		if (wakeupEnabled && (wasWifiDisabled || wasDataDisabled || wasBluetoothDisabled || wasNetworkLocationDisabled
				|| wasCellRadioDisabled)) {
			if (nextSyncAlarmTime < SystemClock.elapsedRealtime()
					|| nextSyncAlarmTime > SystemClock.elapsedRealtime() + wakeupInterval) {
				nextSyncAlarmTime = SystemClock.elapsedRealtime() + wakeupInterval;
				// Same window handling as for the turn-off alarm, with two differences. Crossing
				// midnight is judged by hours alone, so equal start and end hours count as a
				// same-day window. And the alarm must lie strictly inside the window, with no
				// one-interval lead.
				if (syncExceptTime) {
					Time alarmTime = new Time();
					Time exceptionStart = new Time();
					Time exceptionEnd = new Time();
					alarmTime.setToNow();
					alarmTime.set(alarmTime.toMillis(false) + wakeupInterval);
					int startDay;
					int endDay;
					if (syncExceptToHour < syncExceptFromHour) {
						DeviceUtils.logDebug("LeanData.DataService", "Exception spans 2 days");
						if (alarmTime.hour >= syncExceptToHour
								&& (alarmTime.hour != syncExceptToHour || alarmTime.minute >= syncExceptToMin)) {
							startDay = alarmTime.monthDay;
							endDay = alarmTime.monthDay + 1;
						} else {
							startDay = alarmTime.monthDay - 1;
							endDay = alarmTime.monthDay;
						}
					} else {
						startDay = alarmTime.monthDay;
						endDay = alarmTime.monthDay;
					}
					exceptionStart.set(0, syncExceptFromMin, syncExceptFromHour, startDay, alarmTime.month, alarmTime.year);
					exceptionEnd.set(0, syncExceptToMin, syncExceptToHour, endDay, alarmTime.month, alarmTime.year);
					exceptionStart.normalize(true);
					exceptionEnd.normalize(true);
					// Example: window 01:00–06:00 with the alarm projected at 02:00. The 4 h left
					// to the end are added, so the alarm moves to 06:00.
					if (alarmTime.after(exceptionStart) && alarmTime.before(exceptionEnd)) {
						long untilExceptionEnd = exceptionEnd.toMillis(false) - alarmTime.toMillis(false);
						double tenthsOfMinutes = Math.round(untilExceptionEnd * 10.0 / 1000.0 / 60.0);
						DeviceUtils.logDebug("LeanData.DataService",
								"Next sync alarm set to after the time exception, in " + tenthsOfMinutes / 10.0 + "m");
						nextSyncAlarmTime += untilExceptionEnd;
					}
				}
				defaultPrefEditor.putLong("nextSyncAlarmTime", nextSyncAlarmTime).apply();
			}
			// A sync due before, at, or at most one interval after the turn-off alarm replaces it.
			// Example: turn-off in 10 min, sync in 15, interval 10. The 5 min gap is within the
			// interval, so the turn-off alarm is cancelled, and the sync wake-up sets the next
			// turn-off itself.
			if (turnOffAlarmScheduled && nextSyncAlarmTime - nextTurnOffAlarmTime <= dataCheckInterval) {
				DeviceUtils.logDebug("LeanData.DataService",
						"Upcoming turn off alarm canceled because sync alarm set before, at the same time, or soon after the turn off alarm");
				alarmManager.cancel(turnOffIntent);
				turnOffAlarmScheduled = false;
				stopTurnOffAlarmCheck();
				turnOffAlarmCanceledBySync = true;
			}
			// Unlike the turn-off and turn-on alarms, this one uses setExact on API 23 and later
			// too, not the allow-while-idle variant.
			if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextSyncAlarmTime, syncIntent);
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextSyncAlarmTime, syncIntent);
			}
			double tenthsOfMinutes = Math.round((nextSyncAlarmTime - SystemClock.elapsedRealtime()) * 10.0 / 1000.0 / 60.0);
			message = "Sync alarm set for " + tenthsOfMinutes / 10.0 + "min from now, at " + nextSyncAlarmTime;
		} else {
			message = "Sync alarm not needed";
		}
		DeviceUtils.logDebug("LeanData.DataService", message);
	}

	/**
	 * Sets a wall-clock alarm for the next start of the daily disable-exception window, as long as
	 * the service has anything switched off. RTC_WAKEUP is used because the target is a time of
	 * day. Example: at 10:00, with the window starting at 09:00, the alarm is set for 09:00
	 * tomorrow, 23 h away.
	 */
	private void scheduleTurnOnAlarm() {
		String message;
		if (disableExceptTime && (wasWifiDisabled || wasDataDisabled || wasBluetoothDisabled || wasNetworkLocationDisabled
				|| wasGpsDisabled || wasCellRadioDisabled || wasPreferredNetworkTypeChanged)) {
			Time now = new Time();
			now.setToNow();
			Time alarmTime = new Time();
			alarmTime.set(0, disableExceptFromMin, disableExceptFromHour, now.monthDay, now.month, now.year);
			// Once the start minute has begun, now counts as after it, so even 09:00:30 moves the
			// alarm to the next day.
			if (now.after(alarmTime)) {
				DeviceUtils.logDebug("LeanData.DataService", "Next disable exception time is tomorrow");
				alarmTime.set(0, disableExceptFromMin, disableExceptFromHour, now.monthDay + 1, now.month, now.year);
				alarmTime.normalize(false);
			}
			long alarmMillis = alarmTime.toMillis(false);
			long untilAlarm = alarmMillis - now.toMillis(false);
			if (Build.VERSION.SDK_INT >= 23) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMillis, turnOnIntent);
			} else if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMillis, turnOnIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, turnOnIntent);
			}
			double tenthsOfMinutes = Math.round(untilAlarm * 10.0 / 1000.0 / 60.0);
			message = "Turn on alarm set for " + tenthsOfMinutes / 10.0 + "min from now, at " + alarmMillis + " RTC";
		} else {
			message = "Turn on alarm not needed";
		}
		DeviceUtils.logDebug("LeanData.DataService", message);
	}

	/**
	 * Same scheme for the cellular window. At the window's start the radio comes back, provided
	 * the service has it switched off.
	 */
	private void scheduleRestoreCellularRadioAlarm() {
		String message;
		if (disableCellularRadioExceptTime && wasCellRadioDisabled) {
			Time now = new Time();
			now.setToNow();
			Time alarmTime = new Time();
			alarmTime.set(0, disableCellularRadioExceptFromMin, disableCellularRadioExceptFromHour, now.monthDay, now.month,
					now.year);
			if (now.after(alarmTime)) {
				DeviceUtils.logDebug("LeanData.DataService", "Next disable exception time is tomorrow");
				alarmTime.set(0, disableCellularRadioExceptFromMin, disableCellularRadioExceptFromHour, now.monthDay + 1,
						now.month, now.year);
				alarmTime.normalize(false);
			}
			long alarmMillis = alarmTime.toMillis(false);
			long untilAlarm = alarmMillis - now.toMillis(false);
			if (Build.VERSION.SDK_INT >= 23) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMillis, restoreCellIntent);
			} else if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMillis, restoreCellIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, restoreCellIntent);
			}
			double tenthsOfMinutes = Math.round(untilAlarm * 10.0 / 1000.0 / 60.0);
			message = "Cellular restore alarm set for " + tenthsOfMinutes / 10.0 + "min from now, at " + alarmMillis + " RTC";
		} else {
			message = "Cellular restore alarm not needed";
		}
		DeviceUtils.logDebug("LeanData.DataService", message);
	}

	/**
	 * Decides what to switch off when the turn-off alarm fires, or when the handler check fires it
	 * by hand. It samples data traffic and checks the cellular window and call state. It then
	 * decides each connection with its own exceptions, lets running-app or tethering exceptions
	 * block everything, toggles, and reschedules all four alarms.
	 */
	private void onTurnOffAlarm() {
		// Runs only while an alarm is expected and the user is away: screen off, or locked with
		// reenableOnUnlock set.
		if (turnOffAlarmScheduled && (!powerManager.isScreenOn()
				|| reenableOnUnlock && keyguardManager.inKeyguardRestrictedInputMode())) {
			// Held without a timeout across the 2 s traffic sample and the scheduling calls, and
			// released at the end of this branch.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LeanData.DataService:partialWakelock");
			if (!wakeLock.isHeld()) {
				DeviceUtils.logDebug("LeanData.DataService", "Acquiring wakelock");
				wakeLock.acquire();
			}
			// Cleared before the decisions so the rescheduling below starts from no pending alarm.
			turnOffAlarmScheduled = false;
			stopTurnOffAlarmCheck();
			turnOffAlarmCanceledBySync = false;
			boolean dataActive;
			// Traffic is sampled only when a network-related option is on. Example: 20480 bytes in
			// 2 s give 10240 B/s, which is at least the default 5120, so data counts as active,
			// and the log prints 10 kB/s.
			if (onlyIfInactive && (wifiDisableEnabled || dataDisableEnabled || disableCellRadio || switchPreferredNetworkMode)) {
				long bytesBefore = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
				waitMillis(2000);
				double bytesTransferred = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - bytesBefore;
				int bytesPerSecond = (int) (bytesTransferred / (2000 / 1000.0));
				DeviceUtils.logDebug("LeanData.DataService", "Transferred " + bytesPerSecond / 1024 + " kB/s during 2s");
				if (bytesPerSecond >= significantTransfer) {
					DeviceUtils.logDebug("LeanData.DataService", "Data active!");
					dataActive = true;
				} else {
					dataActive = false;
				}
			} else {
				dataActive = false;
			}
			boolean outsideCellException;
			// Checks whether now lies inside the cellular window, using the same day logic as the
			// turn-off window. Example with the defaults 07:00–01:00 at 00:30: the end hour is the
			// earlier one and 00:30 is before 01:00. The window is therefore yesterday 07:00 to
			// today 01:00, and now is inside.
			if (disableCellularRadioExceptTime) {
				Time now = new Time();
				Time exceptionStart = new Time();
				Time exceptionEnd = new Time();
				now.setToNow();
				int startDay;
				int endDay;
				if (disableCellularRadioExceptToHour >= disableCellularRadioExceptFromHour
						&& (disableCellularRadioExceptToHour != disableCellularRadioExceptFromHour
						|| disableCellularRadioExceptToMin >= disableCellularRadioExceptFromMin)) {
					startDay = now.monthDay;
					endDay = now.monthDay;
				} else {
					DeviceUtils.logDebug("LeanData.DataService", "Exception spans 2 days");
					if (now.hour >= disableCellularRadioExceptToHour && (now.hour != disableCellularRadioExceptToHour
							|| now.minute >= disableCellularRadioExceptToMin)) {
						startDay = now.monthDay;
						endDay = now.monthDay + 1;
					} else {
						startDay = now.monthDay - 1;
						endDay = now.monthDay;
					}
				}
				exceptionStart.set(0, disableCellularRadioExceptFromMin, disableCellularRadioExceptFromHour, startDay,
						now.month, now.year);
				exceptionEnd.set(0, disableCellularRadioExceptToMin, disableCellularRadioExceptToHour, endDay, now.month,
						now.year);
				exceptionStart.normalize(true);
				exceptionEnd.normalize(true);
				if (now.after(exceptionStart) && now.before(exceptionEnd)) {
					DeviceUtils.logDebug("LeanData.DataService", "Inside the cellular radio disable exception!");
					outsideCellException = false;
				} else {
					outsideCellException = true;
				}
			} else {
				outsideCellException = true;
			}
			// Any call state but idle blocks switching off the cell radio, changing the network type
			// and switching off Bluetooth.
			boolean inCall = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
			boolean disableCellRadioNow;
			boolean switchNetworkTypeNow;
			boolean disableDataNow;
			boolean disableWifiNow;
			// With data active, WiFi stays on. Mobile data, the cellular radio and the network
			// type change only while WiFi is connected, so traffic can carry on over it.
			if (dataActive) {
				boolean wifiConnected = DeviceUtils.isWifiConnected(this);
				// With disableCellRadioExceptHasSignal the radio is only switched off while out of
				// service. signalState stays STATE_IN_SERVICE until the listener first reports.
				disableCellRadioNow = disableCellRadio && (!disableCellularRadioExceptTime || outsideCellException) && !inCall
						&& (!disableCellRadioExceptHasSignal || signalState == ServiceState.STATE_OUT_OF_SERVICE) && wifiConnected
						&& DeviceUtils.isCellRadioOn(this);
				disableDataNow = dataDisableEnabled && (disableCellRadioNow || wifiConnected) && DeviceUtils.isDataEnabled(this);
				// The network type is not switched when the cellular radio is about to go off,
				// during a call, or, with switchNetworkModeExceptGoodSignal, while the signal is
				// good.
				switchNetworkTypeNow = switchPreferredNetworkMode && !disableCellRadioNow && !inCall && wifiConnected
						&& (!switchNetworkModeExceptGoodSignal || !hasGoodSignal) && isNetworkTypeNotSwitched();
				disableWifiNow = false;
			} else {
				// No significant traffic. An SSID exception keeps WiFi on. List membership uses
				// the item type's equality against a new item built from the current SSID.
				boolean ssidException = false;
				if (disableWifiExceptSsid) {
					WifiInfo connectionInfo = wifiManager.getConnectionInfo();
					if (connectionInfo != null) {
						String ssid = connectionInfo.getSSID();
						if (ssidExceptions.contains(new SSIDExceptionListItem(true, ssid))) {
							DeviceUtils.logDebug("LeanData.DataService", "SSID exception found, not disabling WiFi!");
							ssidException = true;
						}
					}
				}
				// With disableWifiExceptLogin, WiFi stays on only when the last probe found a web
				// login and WiFi is connected now.
				disableWifiNow = wifiDisableEnabled && !ssidException && isWifiOnOrEnabling()
						&& (!disableWifiExceptLogin || !wifiHasLogin || !DeviceUtils.isWifiConnected(this));
				disableCellRadioNow = disableCellRadio && (!disableCellularRadioExceptTime || outsideCellException) && !inCall
						&& (!disableCellRadioExceptHasSignal || signalState == ServiceState.STATE_OUT_OF_SERVICE) && DeviceUtils.isCellRadioOn(this);
				disableDataNow = dataDisableEnabled && DeviceUtils.isDataEnabled(this);
				switchNetworkTypeNow = switchPreferredNetworkMode && !disableCellRadioNow && !inCall
						&& (!switchNetworkModeExceptGoodSignal || !hasGoodSignal) && isNetworkTypeNotSwitched();
			}
			// Bluetooth stays on during a call, when disableExceptBluetoothConnected is set and
			// some connection exists, or when a listed device is connected, matched by name.
			boolean bluetoothOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
			boolean bluetoothConnected = bluetoothAdapter != null && bluetoothHelper.hasActiveConnection();
			boolean whitelistedDeviceConnected = false;
			if (disableBluetoothExceptDevice && bluetoothOn && bluetoothConnected) {
				for (BluetoothDevice device : bluetoothHelper.getConnectedDevices()) {
					if (bluetoothDeviceExceptions.contains(new BluetoothDeviceExceptionListItem(true, device.getName(), true))) {
						DeviceUtils.logDebug("LeanData.DataService",
								"Whitelisted Bluetooth device connection found, not disabling Bluetooth!");
						whitelistedDeviceConnected = true;
					}
				}
			}
			boolean disableBluetoothNow = bluetoothDisableEnabled && bluetoothOn
					&& (!disableExceptBluetoothConnected || !bluetoothConnected) && !whitelistedDeviceConnected && !inCall;
			// With disableExceptGpsInUse, a recent GPS fix keeps both location providers on.
			boolean gpsInUse = isGpsInUse();
			boolean disableNetworkLocationNow = disableNetworkLocation && (!gpsInUse || !disableExceptGpsInUse)
					&& DeviceUtils.isNetworkLocationEnabled(this);
			boolean disableGpsNow = disableGps && (!gpsInUse || !disableExceptGpsInUse) && DeviceUtils.isGpsEnabled(this);
			boolean runningAppException = false;
			if (disableExceptRunningApps) {
				for (RunningAppExceptionListItem item : DeviceUtils.getRunningExceptionApps(this, runningAppExceptions)) {
					// An app counts when it runs in the foreground, or in the background if
					// background-service detection is enabled for it. The first match ends the
					// search.
					if (!item.isRunningForeground() && !item.getDetectBackgroundServices()) {
						continue;
					}
					DeviceUtils.logDebug("LeanData.DataService",
							"Running app exception found! Package: " + item.getPackageName() + ", foreground: "
							+ item.isRunningForeground());
					runningAppException = true;
					break;
				}
			}
			// With disableExceptTethering on, WiFi hotspot or Bluetooth tethering blocks all
			// toggling.
			boolean tetheringException = disableExceptTethering
					&& (DeviceUtils.isWifiTetheringActive(this) || bluetoothHelper.isTetheringOn());
			// Either exception blocks every toggle, but the alarms below are still rescheduled so
			// the check repeats.
			if (!runningAppException && !tetheringException) {
				toggleConnections(true, false, disableWifiNow, disableDataNow, disableBluetoothNow, disableNetworkLocationNow,
						disableGpsNow, disableCellRadioNow, switchNetworkTypeNow);
			} else {
				DeviceUtils.logDebug("LeanData.DataService", "Running app or tethering exception, not toggling connections!");
			}
			// The ten-minute floor applies only when nothing held the connections back: no
			// traffic, no call, no GPS use and no tethering. Example: with a 5 min interval, a
			// check that found traffic retries in 5 min, and an idle one in 10.
			scheduleTurnOffAlarm(true, !dataActive && !inCall && !gpsInUse && !tetheringException, false);
			scheduleSyncAlarm();
			scheduleTurnOnAlarm();
			scheduleRestoreCellularRadioAlarm();
			if (wakeLock.isHeld()) {
				DeviceUtils.logDebug("LeanData.DataService", "Releasing wakelock");
				wakeLock.release();
			}
			return;
		}
		// The alarm fired while the user is present or after it was marked as cancelled, so
		// nothing changes.
		DeviceUtils.logWarning("LeanData.DataService", "Turn off alarm should have been canceled, this shouldn't happen!");
	}

	/**
	 * Cancels all four PendingIntents and the handler check, and resets both stored times to 0.
	 * The was... flags are untouched, so cancelling alone restores nothing.
	 */
	private void cancelAllAlarms() {
		alarmManager.cancel(turnOffIntent);
		alarmManager.cancel(syncIntent);
		alarmManager.cancel(turnOnIntent);
		alarmManager.cancel(restoreCellIntent);
		stopTurnOffAlarmCheck();
		turnOffAlarmScheduled = false;
		turnOffAlarmCanceledBySync = false;
		nextTurnOffAlarmTime = 0L;
		nextSyncAlarmTime = 0L;
		defaultPrefEditor.putLong("nextTurnOffAlarmTime", nextTurnOffAlarmTime);
		defaultPrefEditor.putLong("nextSyncAlarmTime", nextSyncAlarmTime);
		defaultPrefEditor.apply();
	}

	/**
	 * Listens for service state and signal strength. It is registered only while a
	 * signal-dependent option needs it.
	 */
	private void registerPhoneStateListener() {
		DeviceUtils.logDebug("LeanData.DataService", "Registering phone state listener");
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		phoneStateListenerRegistered = true;
	}

	private void unregisterPhoneStateListener() {
		DeviceUtils.logDebug("LeanData.DataService", "Un-registering phone state listener");
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListenerRegistered = false;
	}

	private boolean isWifiOnOrEnabling() {
		int wifiState = wifiManager.getWifiState();
		return wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING;
	}

	/**
	 * The disabling state still counts as not disabled.
	 */
	private boolean isWifiDisabled() {
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
	}

	/**
	 * True when any SIM differs from the chosen mode. With no SIM reported it is false, so the
	 * switch counts as done.
	 */
	private boolean isNetworkTypeNotSwitched() {
		for (SimNetworkType type : DeviceUtils.getSimNetworkTypes(this)) {
			if (type.getPreferredNetworkType() != preferredNetworkMode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any SIM's current type differs from its saved entry. The saved entry is found
	 * through indexOf, which relies on the type's own equality.
	 */
	private boolean isNetworkTypeNotRestored() {
		for (SimNetworkType type : DeviceUtils.getSimNetworkTypes(this)) {
			int preferredNetworkType = type.getPreferredNetworkType();
			if (preferredNetworkType != originalSimNetworkTypes.get(originalSimNetworkTypes.indexOf(type))
					.getPreferredNetworkType()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * USB counts as slow charging, and wireless as well from API 17 on.
	 */
	@SuppressLint("InlinedApi")
	private void updateChargingState() {
		// Any charge code other than the listed plug constants leaves both flags false.
		int chargeCode = DeviceUtils.getChargeCode(this);
		DeviceUtils.logDebug("LeanData.DataService", "chargeCode: " + chargeCode);
		chargingOnAc = chargeCode == BatteryManager.BATTERY_PLUGGED_AC;
		chargingOnSlow = Build.VERSION.SDK_INT >= 17
				? chargeCode == BatteryManager.BATTERY_PLUGGED_USB || chargeCode == BatteryManager.BATTERY_PLUGGED_WIRELESS
				: chargeCode == BatteryManager.BATTERY_PLUGGED_USB;
	}

	/**
	 * Posts the per-second check unless one is already pending. The flag keeps the same runnable
	 * from running in two chains.
	 */
	private void startTurnOffAlarmCheck() {
		if (turnOffCheckRunning) {
			DeviceUtils.logWarning("LeanData.DataService", "handlerTurnOffAlarmCheck already running");
		} else {
			turnOffCheckRunning = true;
			turnOffHandler.postDelayed(turnOffCheckRunnable, 1000L);
		}
	}

	/**
	 * Stopping when nothing is running is only logged.
	 */
	private void stopTurnOffAlarmCheck() {
		if (turnOffCheckRunning) {
			turnOffHandler.removeCallbacks(turnOffCheckRunnable);
			turnOffCheckRunning = false;
		} else {
			DeviceUtils.logWarning("LeanData.DataService", "handlerTurnOffAlarmCheck not running");
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the billing service if needed. Its onServiceConnected then sends
	 * the first request.
	 */
	private void bindIabService() {
		DeviceUtils.logDebug("LeanData.DataService", "Binding IAB Service");
		bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);
		iabBound = true;
	}

	private void registerAlarmReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// The RECEIVER_NOT_EXPORTED flag exists from API 33. Older releases register without any
		// export flag.
		if (Build.VERSION.SDK_INT >= 33) {
			// only this app's own alarms are delivered
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter);
		}
	}

	/**
	 * Free users get fixed 10 min and 1 h intervals. Premium users get the stored intervals, with
	 * the same values as defaults.
	 */
	private void loadAlarmIntervals() {
		if (premiumUnlocked) {
			dataCheckInterval = defaultPrefs.getLong("dataCheckAlarmInterval", 600000L);
			wakeupInterval = defaultPrefs.getLong("wakeupAlarmInterval", 3600000L);
		} else {
			dataCheckInterval = 600000L;
			wakeupInterval = 3600000L;
		}
	}

	/**
	 * Probes for a captive portal by requesting a generate_204 URL without following redirects.
	 * Only a 204 answer marks the WiFi as free of a web login. The host comes from the global
	 * captive_portal_server setting on API 17 and later, falling back to a fixed default. The
	 * request runs on its own thread under a partial wake lock, after a 1 s delay.
	 */
	private void checkWifiLogin() {
		String server;
		if (Build.VERSION.SDK_INT >= 17) {
			server = Settings.Global.getString(getContentResolver(), "captive_portal_server");
		} else {
			server = null;
		}
		if (server == null) {
			server = "clients3.google.com";
		}
		DeviceUtils.logDebug("LeanData.DataService", "Captive portal server: " + server);
		final URL url;
		try {
			url = new URL("http://" + server + "/generate_204");
		} catch (MalformedURLException e) {
			return;
		}
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LeanData.DataService:partialWakelock");
		if (!wakeLock.isHeld()) {
			DeviceUtils.logDebug("LeanData.DataService", "acquiring partial wakelock");
			wakeLock.acquire();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitMillis(1000);
				int responseCode = 500;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) url.openConnection();
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setUseCaches(false);
					// getInputStream sends the request. A 3xx answer is not followed, so its own
					// code is read. An error status makes getInputStream throw, which leaves 500.
					connection.getInputStream();
					responseCode = connection.getResponseCode();
					DeviceUtils.logDebug("LeanData.DataService", "Response code: " + responseCode);
				} catch (IOException e) {
					// a failed request keeps the default response code
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Example: a timeout leaves 500, so the network is marked as needing a login,
				// while an open network answering 204 is marked as free.
				wifiHasLogin = responseCode != 204;
				defaultPrefEditor.putBoolean("wifiHasLogin", wifiHasLogin).apply();
				DeviceUtils.logDebug("LeanData.DataService", "WiFi requires web login: " + wifiHasLogin);
				// Undoes the process binding to WiFi set by the receiver, so later traffic uses
				// the default network again.
				if (Build.VERSION.SDK_INT >= 21) {
					ConnectivityManager.setProcessDefaultNetwork(null);
				}
				checkingWifiLogin = false;
				if (wakeLock.isHeld()) {
					DeviceUtils.logDebug("LeanData.DataService", "releasing partial wakelock");
					wakeLock.release();
				}
			}
		}).start();
	}

	public void updateNotification() {
		DeviceUtils.showNotification(this, true, timeDisabledTotal);
	}

	/**
	 * Applies a single changed setting. The key comes under "prefKey" and the value under that
	 * same key. The exceptions are the time windows, which carry hour and minute keys together,
	 * and the wake-up interval, which brings syncDuration along. Unknown keys change nothing. New
	 * values take effect the next time an alarm or check is computed.
	 */
	public void onPreferenceChanged(Bundle bundle) {
		String key = bundle.getString("prefKey", "");
		switch (key) {
			case "checkBoxWifi":
				wifiDisableEnabled = bundle.getBoolean(key, true);
				break;
			case "checkBoxDisableData":
				dataDisableEnabled = bundle.getBoolean(key, true);
				break;
			case "checkBoxBluetooth":
				bluetoothDisableEnabled = bundle.getBoolean(key, true);
				break;
			case "checkBoxReenableOnUnlock":
				reenableOnUnlock = bundle.getBoolean(key, true);
				break;
			case "dataCheckAlarmInterval":
				// Bundle.getLong without a default yields 0 when the value is missing.
				dataCheckInterval = bundle.getLong(key);
				break;
			case "wakeup":
				wakeupEnabled = bundle.getBoolean(key, false);
				break;
			case "wakeupAlarmInterval":
				wakeupInterval = bundle.getLong("wakeupAlarmInterval");
				// If the bundle lacks syncDuration, the current value stays.
				syncDuration = bundle.getInt("syncDuration", syncDuration);
				break;
			case "checkBoxOnlyIfInactive":
				onlyIfInactive = bundle.getBoolean(key, true);
				break;
			case "significantTransfer":
				significantTransfer = bundle.getInt(key);
				break;
			case "disableExceptBluetoothConnected":
				disableExceptBluetoothConnected = bundle.getBoolean(key, true);
				break;
			case "disableBluetoothExceptDevice":
				disableBluetoothExceptDevice = bundle.getBoolean(key, false);
				break;
			// A null string becomes "", for which Gson returns null, so the list falls back to
			// empty.
			case "bluetoothDeviceExceptions": {
				String json = bundle.getString(key);
				String value = json == null ? "" : json;
				bluetoothDeviceExceptions = new Gson().fromJson(value,
						new TypeToken<List<BluetoothDeviceExceptionListItem>>() {}.getType());
				if (bluetoothDeviceExceptions == null) {
					bluetoothDeviceExceptions = new ArrayList<>();
				}
				break;
			}
			case "disableExceptGpsInUse":
				disableExceptGpsInUse = bundle.getBoolean(key, true);
				break;
			case "disableExceptTime":
				disableExceptTime = bundle.getBoolean(key, false);
				break;
			case "disableExceptFromHour":
				disableExceptFromHour = bundle.getInt("disableExceptFromHour");
				disableExceptFromMin = bundle.getInt("disableExceptFromMin");
				break;
			case "disableExceptToHour":
				disableExceptToHour = bundle.getInt("disableExceptToHour");
				disableExceptToMin = bundle.getInt("disableExceptToMin");
				break;
			case "disableCellularRadioExceptTime":
				disableCellularRadioExceptTime = bundle.getBoolean(key, false);
				break;
			case "disableCellularRadioExceptFromHour":
				disableCellularRadioExceptFromHour = bundle.getInt("disableCellularRadioExceptFromHour");
				disableCellularRadioExceptFromMin = bundle.getInt("disableCellularRadioExceptFromMin");
				break;
			case "disableCellularRadioExceptToHour":
				disableCellularRadioExceptToHour = bundle.getInt("disableCellularRadioExceptToHour");
				disableCellularRadioExceptToMin = bundle.getInt("disableCellularRadioExceptToMin");
				break;
			case "syncExceptTime":
				syncExceptTime = bundle.getBoolean(key, false);
				break;
			case "syncExceptFromHour":
				syncExceptFromHour = bundle.getInt("syncExceptFromHour");
				syncExceptFromMin = bundle.getInt("syncExceptFromMin");
				break;
			case "syncExceptToHour":
				syncExceptToHour = bundle.getInt("syncExceptToHour");
				syncExceptToMin = bundle.getInt("syncExceptToMin");
				break;
			case "waitForWifi":
				waitForWifi = bundle.getBoolean(key, false);
				break;
			case "waitForWifiSeconds":
				waitForWifiSeconds = bundle.getInt(key, 10);
				break;
			case "waitForWifiOnlyLastConnected":
				waitForWifiOnlyLastConnected = bundle.getBoolean(key, true);
				break;
			case "syncExceptBattery":
				syncExceptBattery = bundle.getBoolean(key, false);
				break;
			case "syncExceptBelowBatteryLevel":
				syncExceptBelowBatteryLevel = bundle.getInt(key, 15);
				break;
			case "showNotification":
				showNotification = bundle.getBoolean(key, true);
				// Turning the notification off also removes the foreground notification.
				if (showNotification) {
					updateNotification();
					break;
				}
				stopForeground(true);
				break;
			case "disableExceptChargingAC":
				disableExceptChargingAc = bundle.getBoolean(key, true);
				break;
			case "disableExceptChargingSlow":
				disableExceptChargingSlow = bundle.getBoolean(key, true);
				break;
			case "disableWiFiExceptLogin":
				disableWifiExceptLogin = bundle.getBoolean(key, false);
				// Forgetting the last SSID forces a fresh probe on the next WiFi connection.
				lastWifiChecked = "";
				defaultPrefEditor.putString("lastWifiChecked", lastWifiChecked).apply();
				break;
			case "disableWifiExceptSsid":
				disableWifiExceptSsid = bundle.getBoolean(key, false);
				break;
			case "ssidExceptions": {
				String json = bundle.getString(key);
				String value = json == null ? "" : json;
				ssidExceptions = new Gson().fromJson(value, new TypeToken<List<SSIDExceptionListItem>>() {}.getType());
				if (ssidExceptions == null) {
					ssidExceptions = new ArrayList<>();
				}
				break;
			}
			case "disableNetworkLocation":
				disableNetworkLocation = bundle.getBoolean(key, false);
				break;
			case "disableGps":
				disableGps = bundle.getBoolean(key, false);
				break;
			case "disableCellRadio":
				disableCellRadio = bundle.getBoolean(key, false);
				// The four signal-related settings share this logic. The listener is registered
				// when either signal-dependent pair is fully on, and unregistered when neither is.
				// Example: enabling disableCellRadio with disableCellRadioExceptHasSignal already
				// on registers it. Turning disableCellRadio off later, with the network option
				// off, unregisters it.
				if (!phoneStateListenerRegistered && (disableCellRadio && disableCellRadioExceptHasSignal
						|| switchPreferredNetworkMode && switchNetworkModeExceptGoodSignal)) {
					registerPhoneStateListener();
					break;
				}
				if (phoneStateListenerRegistered && (!switchPreferredNetworkMode || !switchNetworkModeExceptGoodSignal)
						&& (!disableCellRadio || !disableCellRadioExceptHasSignal)) {
					unregisterPhoneStateListener();
				}
				break;
			case "switchPreferredNetworkMode":
				switchPreferredNetworkMode = bundle.getBoolean(key, false);
				if (!phoneStateListenerRegistered && (disableCellRadio && disableCellRadioExceptHasSignal
						|| switchPreferredNetworkMode && switchNetworkModeExceptGoodSignal)) {
					registerPhoneStateListener();
					break;
				}
				if (phoneStateListenerRegistered && (!switchPreferredNetworkMode || !switchNetworkModeExceptGoodSignal)
						&& (!disableCellRadio || !disableCellRadioExceptHasSignal)) {
					unregisterPhoneStateListener();
				}
				break;
			case "preferredNetworkMode":
				// Without a value, the device's default preferred type is used, as in onCreate.
				preferredNetworkMode = bundle.getInt(key, DeviceUtils.getDefaultPreferredNetworkType(this));
				break;
			case "disableCellRadioExceptHasSignal":
				disableCellRadioExceptHasSignal = bundle.getBoolean(key, false);
				if (!phoneStateListenerRegistered && (disableCellRadio && disableCellRadioExceptHasSignal
						|| switchPreferredNetworkMode && switchNetworkModeExceptGoodSignal)) {
					registerPhoneStateListener();
					break;
				}
				if (phoneStateListenerRegistered && (!switchPreferredNetworkMode || !switchNetworkModeExceptGoodSignal)
						&& (!disableCellRadio || !disableCellRadioExceptHasSignal)) {
					unregisterPhoneStateListener();
				}
				break;
			case "switchNetworkModeExceptGoodSignal":
				switchNetworkModeExceptGoodSignal = bundle.getBoolean(key, false);
				if (!phoneStateListenerRegistered && (disableCellRadio && disableCellRadioExceptHasSignal
						|| switchPreferredNetworkMode && switchNetworkModeExceptGoodSignal)) {
					registerPhoneStateListener();
					break;
				}
				if (phoneStateListenerRegistered && (!switchPreferredNetworkMode || !switchNetworkModeExceptGoodSignal)
						&& (!disableCellRadio || !disableCellRadioExceptHasSignal)) {
					unregisterPhoneStateListener();
				}
				break;
			case "disableExceptTethering":
				disableExceptTethering = bundle.getBoolean(key, false);
				break;
			case "disableExceptRunningApps":
				disableExceptRunningApps = bundle.getBoolean(key, false);
				break;
			case "runningAppExceptions": {
				String json = bundle.getString(key);
				String value = json == null ? "" : json;
				runningAppExceptions = new Gson().fromJson(value,
						new TypeToken<List<RunningAppExceptionListItem>>() {}.getType());
				if (runningAppExceptions == null) {
					runningAppExceptions = new ArrayList<>();
				}
				break;
			}
			default:
				break;
		}
		DeviceUtils.logDebug("LeanData.DataService", "Preference prefKey " + key + " changed");
	}

	/**
	 * Applies the billing service's answer. Premium needs the bundle's flag and the buildCode sum
	 * of 24. When save is set and premium is on, the current time goes under "l" and the user id
	 * under "u". The billing service is unbound at the end.
	 */
	public void onPurchaseStatus(Bundle bundle, boolean save) {
		premiumUnlocked = bundle.getBoolean("a_des_cuiat") && buildCode == 24;
		DeviceUtils.logDebug("LeanData.DataService", "oPR: " + premiumUnlocked);
		if (save) {
			if (premiumUnlocked) {
				defaultPrefEditor.putLong("l", System.currentTimeMillis());
				defaultPrefEditor.putString("u", IabService.getUserId(this));
			}
			defaultPrefEditor.apply();
		}
		loadAlarmIntervals();
		// A stored user id falls back to free intervals, and both keys are removed, when premium
		// is off or IabService reports the stored time as expired. This happens even right after a
		// positive reply.
		if (defaultPrefs.contains("u")
				&& (!premiumUnlocked || IabService.isValidationExpired(defaultPrefs.getLong("l", 0L)))) {
			premiumUnlocked = false;
			loadAlarmIntervals();
			defaultPrefEditor.remove("l");
			defaultPrefEditor.remove("u");
			defaultPrefEditor.apply();
		}
		unbindIabService();
	}

	public void unbindIabService() {
		if (iabBound) {
			DeviceUtils.logDebug("LeanData.DataService", "Unbinding IAB Service");
			// Message code 46 goes out only while connected, while unbindService runs whenever a
			// bind was requested.
			if (iabMessenger != null) {
				Message msg = Message.obtain(null, 46, 0, 0);
				msg.replyTo = replyMessenger;
				try {
					iabMessenger.send(msg);
				} catch (Exception e) {
					e.printStackTrace();
					DeviceUtils.logError("LeanData.DataService", "Error: " + e.getMessage());
				}
			}
			unbindService(iabConnection);
			iabBound = false;
		}
	}

	/**
	 * Each bind gets a new Messenger whose handler, IncomingMessageHandler, holds this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		DeviceUtils.logDebug("LeanData.DataService", "Binding activity");
		return new Messenger(new IncomingMessageHandler(this)).getBinder();
	}

	/**
	 * Loads premium status, system services, the four alarm PendingIntents and all settings and
	 * stored state into fields, then builds the receiver and the phone listener. Next it restores
	 * or schedules according to the current screen, charge and tethering state. The receiver is
	 * registered last, after every field it reads is set.
	 */
	@Override
	public void onCreate() {
		// premium features additionally require this sum to be 24
		buildCode = DeviceUtils.checkAppSignature(this) + 16 + DeviceUtils.getConstantStatus(this)
				+ DeviceUtils.checkPatcherApps(this) + DeviceUtils.checkLeanDataInstalled(this);
		defaultPrefs = PreferencesProvider.getPreferences(getApplicationContext());
		defaultPrefEditor = defaultPrefs.edit();
		// At creation, premium also needs a stored user id that IabService.isUserIdValid accepts.
		premiumUnlocked = defaultPrefs.contains("u") && IabService.isUserIdValid(this, defaultPrefs.getString("u", ""))
				&& buildCode == 24;
		loadAlarmIntervals();

		// Bind In App Billing service
		bindIabService();

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Distinct request codes 0–3 and distinct actions keep the four PendingIntents apart, so
		// cancelling one leaves the others.
		turnOffIntent = PendingIntent.getBroadcast(this, 0, new Intent("LeanData.DataService.TurnOffAlarm"), 0);
		turnOnIntent = PendingIntent.getBroadcast(this, 1, new Intent("LeanData.DataService.TurnOnAlarm"), 0);
		syncIntent = PendingIntent.getBroadcast(this, 2, new Intent("LeanData.DataService.SyncAlarm"), 0);
		restoreCellIntent = PendingIntent.getBroadcast(this, 3, new Intent("LeanData.DataService.RestoreCellRadiosAlarm"), 0);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		bluetoothHelper = new BluetoothUtil(getApplicationContext());
		bluetoothAdapter = bluetoothHelper.getAdapter();
		// Both handlers are created in onCreate, so their runnables run on the main thread, the
		// same thread the receiver uses.
		turnOffHandler = new Handler();
		turnOffCheckRunnable = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.logDebug("LeanData.DataService",
						"Phone awake, checking if turn off alarm should have come by now.");
				// Once the alarm's time has passed, this fires the turn-off logic by hand. Before
				// then it re-posts itself every second while the alarm is pending, and it stops
				// once the flag is cleared.
				if (turnOffAlarmScheduled && SystemClock.elapsedRealtime() >= nextTurnOffAlarmTime) {
					DeviceUtils.logDebug("LeanData.DataService",
							"Alarm should have come by now, executing turn-off alarm manually!");
					// Cancelling the system alarm first keeps it from running onTurnOffAlarm a
					// second time when it arrives late.
					alarmManager.cancel(turnOffIntent);
					onTurnOffAlarm();
				} else if (turnOffAlarmScheduled) {
					turnOffHandler.postDelayed(turnOffCheckRunnable, 1000L);
				} else {
					DeviceUtils.logDebug("LeanData.DataService", "It appears the alarm came on its own or was canceled");
				}
			}
		};
		awakeHandler = new Handler();
		// When posted, it logs every second until the screen comes on.
		awakeLogRunnable = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.logDebug("LeanData.DataService",
						"DEVICE IS AWAKE with screen off: "
						+ new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
				if (!powerManager.isScreenOn()) {
					awakeHandler.postDelayed(this, 1000L);
				}
			}
		};
		// The charging state is needed by the restore decision and by the scheduling further down.
		updateChargingState();
		// Times from before a reboot use a different elapsedRealtime base. The scheduling methods
		// replace any that lie more than one interval ahead.
		nextTurnOffAlarmTime = defaultPrefs.getLong("nextTurnOffAlarmTime", 0L);
		nextSyncAlarmTime = defaultPrefs.getLong("nextSyncAlarmTime", 0L);
		timeDisabledAt = defaultPrefs.getLong("timeDisabledAt", 0L);
		timeDisabledTotal = defaultPrefs.getLong("timeDisabledTotal", 0L);
		wifiDisableEnabled = defaultPrefs.getBoolean("checkBoxWifi", true);
		dataDisableEnabled = defaultPrefs.getBoolean("checkBoxDisableData", true)
				&& DeviceUtils.isMobileDataToggleSupported(getApplicationContext());
		bluetoothDisableEnabled = getPackageManager().hasSystemFeature("android.hardware.bluetooth")
				&& defaultPrefs.getBoolean("checkBoxBluetooth", true);
		reenableOnUnlock = defaultPrefs.getBoolean("checkBoxReenableOnUnlock", true);
		wakeupEnabled = defaultPrefs.getBoolean("wakeup", true);
		syncDuration = defaultPrefs.getInt("syncDuration", 60000);
		significantTransfer = defaultPrefs.getInt("significantTransfer", 5120);
		waitForWifi = defaultPrefs.getBoolean("waitForWifi", false);
		waitForWifiOnlyLastConnected = defaultPrefs.getBoolean("waitForWifiOnlyLastConnected", true);
		syncExceptBattery = defaultPrefs.getBoolean("syncExceptBattery", false);
		syncExceptBelowBatteryLevel = defaultPrefs.getInt("syncExceptBelowBatteryLevel", 15);
		disableExceptChargingAc = defaultPrefs.getBoolean("disableExceptChargingAC", true);
		disableExceptChargingSlow = defaultPrefs.getBoolean("disableExceptChargingSlow", true);
		disableExceptTethering = defaultPrefs.getBoolean("disableExceptTethering", true);
		// The notification is forced on for API 26 and later and for releases 4.4.1 and 4.4.2,
		// whatever the stored setting.
		showNotification = Build.VERSION.SDK_INT >= 26 || Build.VERSION.RELEASE.equals("4.4.1")
				|| Build.VERSION.RELEASE.equals("4.4.2") || defaultPrefs.getBoolean("showNotification", true);
		waitForWifiSeconds = defaultPrefs.getInt("waitForWifiSeconds", 10);
		disableExceptGpsInUse = defaultPrefs.getBoolean("disableExceptGpsInUse", true);
		disableCellRadioExceptHasSignal = defaultPrefs.getBoolean("disableCellRadioExceptHasSignal", false);
		preferredNetworkMode = defaultPrefs.getInt("preferredNetworkMode", DeviceUtils.getDefaultPreferredNetworkType(this));
		switchNetworkModeExceptGoodSignal = defaultPrefs.getBoolean("switchNetworkModeExceptGoodSignal", false);
		onlyIfInactive = defaultPrefs.getBoolean("checkBoxOnlyIfInactive", true);
		disableExceptBluetoothConnected = defaultPrefs.getBoolean("disableExceptBluetoothConnected", true);
		disableBluetoothExceptDevice = defaultPrefs.getBoolean("disableBluetoothExceptDevice", false);
		disableExceptTime = defaultPrefs.getBoolean("disableExceptTime", false);
		disableExceptFromHour = defaultPrefs.getInt("disableExceptFromHour", 9);
		disableExceptFromMin = defaultPrefs.getInt("disableExceptFromMin", 0);
		disableExceptToHour = defaultPrefs.getInt("disableExceptToHour", 17);
		disableExceptToMin = defaultPrefs.getInt("disableExceptToMin", 0);
		disableCellularRadioExceptTime = defaultPrefs.getBoolean("disableCellularRadioExceptTime", false);
		disableCellularRadioExceptFromHour = defaultPrefs.getInt("disableCellularRadioExceptFromHour", 7);
		disableCellularRadioExceptFromMin = defaultPrefs.getInt("disableCellularRadioExceptFromMin", 0);
		disableCellularRadioExceptToHour = defaultPrefs.getInt("disableCellularRadioExceptToHour", 1);
		disableCellularRadioExceptToMin = defaultPrefs.getInt("disableCellularRadioExceptToMin", 0);
		syncExceptTime = defaultPrefs.getBoolean("syncExceptTime", false);
		syncExceptFromHour = defaultPrefs.getInt("syncExceptFromHour", 1);
		syncExceptFromMin = defaultPrefs.getInt("syncExceptFromMin", 0);
		syncExceptToHour = defaultPrefs.getInt("syncExceptToHour", 6);
		syncExceptToMin = defaultPrefs.getInt("syncExceptToMin", 0);
		disableWifiExceptLogin = defaultPrefs.getBoolean("disableWiFiExceptLogin", false);
		disableWifiExceptSsid = defaultPrefs.getBoolean("disableWifiExceptSsid", false);
		disableExceptRunningApps = defaultPrefs.getBoolean("disableExceptRunningApps", false);
		disableNetworkLocation = defaultPrefs.getBoolean("disableNetworkLocation", false);
		disableGps = defaultPrefs.getBoolean("disableGps", false);
		disableCellRadio = defaultPrefs.getBoolean("disableCellRadio", false);
		switchPreferredNetworkMode = defaultPrefs.getBoolean("switchPreferredNetworkMode", false);
		// Empty or missing JSON makes Gson return null, which is replaced by an empty list.
		runningAppExceptions = new Gson().fromJson(defaultPrefs.getString("runningAppExceptions", ""),
				new TypeToken<List<RunningAppExceptionListItem>>() {}.getType());
		if (runningAppExceptions == null) {
			runningAppExceptions = new ArrayList<>();
		}
		ssidExceptions = new Gson().fromJson(defaultPrefs.getString("ssidExceptions", ""),
				new TypeToken<List<SSIDExceptionListItem>>() {}.getType());
		if (ssidExceptions == null) {
			ssidExceptions = new ArrayList<>();
		}
		bluetoothDeviceExceptions = new Gson().fromJson(defaultPrefs.getString("bluetoothDeviceExceptions", ""),
				new TypeToken<List<BluetoothDeviceExceptionListItem>>() {}.getType());
		if (bluetoothDeviceExceptions == null) {
			bluetoothDeviceExceptions = new ArrayList<>();
		}
		// The saved per-SIM types and the flags below are read back so a restarted service can
		// restore what it switched off before.
		originalSimNetworkTypes = new Gson().fromJson(defaultPrefs.getString("originalSimRadioStates", ""),
				new TypeToken<List<SimNetworkType>>() {}.getType());
		if (originalSimNetworkTypes == null) {
			originalSimNetworkTypes = new ArrayList<>();
		}
		wasWifiDisabled = defaultPrefs.getBoolean("wasWifiDisabled", false);
		wasDataDisabled = defaultPrefs.getBoolean("wasDataDisabled", false);
		wasBluetoothDisabled = defaultPrefs.getBoolean("wasBluetoothDisabled", false);
		wasNetworkLocationDisabled = defaultPrefs.getBoolean("wasNetworkLocationDisabled", false);
		wasGpsDisabled = defaultPrefs.getBoolean("wasGpsDisabled", false);
		wasCellRadioDisabled = defaultPrefs.getBoolean("wasCellRadioDisabled", false);
		wasPreferredNetworkTypeChanged = defaultPrefs.getBoolean("wasPreferredNetworkTypeChanged", false);
		wasWifiLastConnected = defaultPrefs.getBoolean("wasWifiLastConnected", false);
		lastWifiChecked = defaultPrefs.getString("lastWifiChecked", "");
		// -1 when no location mode was saved.
		originalLocationMode = defaultPrefs.getInt("originalLocationMode", -1);

		// One receiver handles the system broadcasts and the service's own alarms. All its cases
		// run on the main thread.
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					DeviceUtils.logError("LeanData.DataService", "onReceive: intent null!");
					return;
				}
				String action = intent.getAction();
				if (action == null) {
					DeviceUtils.logError("LeanData.DataService", "onReceive: intent action null!");
					return;
				}
				switch (action) {
					case "android.intent.action.SCREEN_ON":
						DeviceUtils.logDebug("LeanData.DataService", "Screen on");
						// Screen-on restores at once, unless reenableOnUnlock is set and the
						// keyguard is up. In that case USER_PRESENT restores after unlock.
						if (!reenableOnUnlock || !keyguardManager.inKeyguardRestrictedInputMode()) {
							cancelAlarmsAndRestore();
						}
						if (showNotification && timeDisabledTotal != shownTimeDisabledTotal) {
							shownTimeDisabledTotal = timeDisabledTotal;
							updateNotification();
						}
						break;
					case "android.intent.action.USER_PRESENT":
						DeviceUtils.logDebug("LeanData.DataService", "Screen is unlocked");
						// Unlock restores only while the screen is on and reenableOnUnlock is set.
						if (reenableOnUnlock && powerManager.isScreenOn()) {
							cancelAlarmsAndRestore();
						}
						break;
					case "android.intent.action.SCREEN_OFF":
						DeviceUtils.logDebug("LeanData.DataService", "Screen off");
						// No new alarm is set when one is pending or a sync alarm has taken its
						// place.
						if (!turnOffAlarmScheduled && !turnOffAlarmCanceledBySync) {
							scheduleTurnOffAlarm(true, false, false);
						}
						break;
					case "LeanData.DataService.TurnOffAlarm":
						DeviceUtils.logDebug("LeanData.DataService", "Turn off alarm!");
						onTurnOffAlarm();
						break;
					case "LeanData.DataService.SyncAlarm":
						DeviceUtils.logDebug("LeanData.DataService", "Sync enable alarm!");
						// The user is present, so the alarm is ignored.
						if (powerManager.isScreenOn()
								&& (!reenableOnUnlock || !keyguardManager.inKeyguardRestrictedInputMode())) {
							DeviceUtils.logWarning("LeanData.DataService",
									"Sync enable alarm should have been canceled, this shouldn't happen!");
							break;
						}
						// Example: with the default threshold of 15 and the battery at 12 %, the
						// sync is skipped.
						if (syncExceptBattery && DeviceUtils.getBatteryLevel(DataService.this) < syncExceptBelowBatteryLevel) {
							DeviceUtils.logDebug("LeanData.DataService",
									"Battery level is below " + syncExceptBelowBatteryLevel + "%! Not re-enabling for sync");
							break;
						}
						// A sync wake-up brings back every connection the service switched off
						// except GPS, which stays off.
						toggleConnections(false, true, wasWifiDisabled, wasDataDisabled, wasBluetoothDisabled,
								wasNetworkLocationDisabled, false, wasCellRadioDisabled, wasPreferredNetworkTypeChanged);
						break;
					case "LeanData.DataService.TurnOnAlarm":
						DeviceUtils.logDebug("LeanData.DataService", "Turn on alarm!");
						// At the start of the disable-exception window everything comes back. The
						// next turn-off alarm is then pushed past the window by
						// scheduleTurnOffAlarm.
						cancelAlarmsAndRestore();
						scheduleTurnOffAlarm(true, false, false);
						break;
					case "LeanData.DataService.RestoreCellRadiosAlarm":
						DeviceUtils.logDebug("LeanData.DataService", "Restore cellular radio alarm!");
						// Only the cellular radio comes back, and a turn-off alarm is scheduled if
						// none is pending.
						toggleConnections(false, false, false, false, false, false, false, true, false);
						if (!turnOffAlarmScheduled) {
							scheduleTurnOffAlarm(true, false, false);
						}
						break;
					case "android.intent.action.ACTION_POWER_CONNECTED":
						DeviceUtils.logDebug("LeanData.DataService", "Power connected");
						updateChargingState();
						// Charging on an exempt source cancels the alarms and restores everything.
						if (disableExceptChargingAc && chargingOnAc || disableExceptChargingSlow && chargingOnSlow) {
							cancelAlarmsAndRestore();
						}
						break;
					case "android.intent.action.ACTION_POWER_DISCONNECTED":
						DeviceUtils.logDebug("LeanData.DataService", "Power disconnected");
						// Unplugging clears both charging flags without asking the battery. At 100
						// % the disabled-time total resets to 0.
						chargingOnAc = false;
						chargingOnSlow = false;
						if (DeviceUtils.getBatteryLevel(DataService.this) == 100) {
							timeDisabledTotal = 0L;
							defaultPrefEditor.putLong("timeDisabledTotal", timeDisabledTotal).apply();
							if (showNotification && powerManager.isScreenOn()) {
								updateNotification();
							}
						}
						if (!turnOffAlarmScheduled && !turnOffAlarmCanceledBySync && (!powerManager.isScreenOn()
								|| reenableOnUnlock && keyguardManager.inKeyguardRestrictedInputMode())) {
							scheduleTurnOffAlarm(true, false, false);
						}
						break;
					// On each WiFi connection the network is probed for a web login, unless a
					// probe is already running or this SSID was the last one probed.
					case "android.net.wifi.STATE_CHANGE": {
						NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
						if (networkInfo == null) {
							DeviceUtils.logError("LeanData.DataService", "networkInfo null!");
							break;
						}
						DeviceUtils.logDebug("LeanData.DataService",
								"WiFi network state changed. Connected: " + networkInfo.isConnected());
						boolean connected = networkInfo.isConnected();
						if (wifiManager == null) {
							DeviceUtils.logError("LeanData.DataService", "wifiManager null!");
							break;
						}
						WifiInfo connectionInfo = wifiManager.getConnectionInfo();
						if (connected && connectionInfo != null) {
							String ssid = connectionInfo.getSSID();
							// Empty or placeholder SSIDs are skipped without a probe.
							if (!ssid.isEmpty() && !ssid.equals("<unknown ssid>")) {
								if (!checkingWifiLogin) {
									checkingWifiLogin = true;
									// The cached answer is read from preferences, not from the
									// field.
									if (lastWifiChecked.equals(ssid)) {
										wifiHasLogin = defaultPrefs.getBoolean("wifiHasLogin", false);
										DeviceUtils.logDebug("LeanData.DataService",
												"WiFi " + ssid + " recognized as last WiFi checked, hasLogin: " + wifiHasLogin);
										checkingWifiLogin = false;
										break;
									}
									// The SSID is recorded before the probe starts. A failed probe
									// is therefore not repeated for it until another SSID connects
									// or the login option is toggled.
									lastWifiChecked = ssid;
									defaultPrefEditor.putString("lastWifiChecked", lastWifiChecked).apply();
									DeviceUtils.logDebug("LeanData.DataService", "Checking if WiFi " + ssid + " has web login");
									if (Build.VERSION.SDK_INT >= 21) {
										ConnectivityManager connectivityManager = (ConnectivityManager) DataService.this
												.getSystemService(Context.CONNECTIVITY_SERVICE);
										if (connectivityManager == null) {
											DeviceUtils.logError("LeanData.DataService", "Connectivity manager null!");
											checkingWifiLogin = false;
											break;
										}
										for (Network network : connectivityManager.getAllNetworks()) {
											NetworkInfo info = connectivityManager.getNetworkInfo(network);
											// Binding the process to WiFi makes the probe go over
											// it rather than mobile data.
											if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
												DeviceUtils.logDebug("LeanData.DataService", "Setting process network to " + network);
												ConnectivityManager.setProcessDefaultNetwork(network);
											}
										}
									}
									// checkWifiLogin resets the process network and
									// checkingWifiLogin when its worker ends.
									checkWifiLogin();
								}
							} else {
								DeviceUtils.logDebug("LeanData.DataService", "Empty SSID!");
							}
						}
						break;
					}
					default:
						break;
				}
			}
		};

		// Tracks the service state for the cellular signal option and derives hasGoodSignal from
		// signal strength.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				// Any state other than STATE_OUT_OF_SERVICE keeps the radio from being switched
				// off under the signal option.
				signalState = serviceState.getState();
				DeviceUtils.logDebug("LeanData.DataService", "onServiceStateChanged() signalState: " + signalState);
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// Example for GSM: ASU 8 gives round(8 / 31 × 100) = 26 %, which is below 29, so
				// the signal is not good. ASU 9 gives 29 % and counts as good.
				if (switchPreferredNetworkMode && switchNetworkModeExceptGoodSignal) {
					boolean goodSignal = true;
					if (signalStrength.isGsm()) {
						int gsmSignalStrength = signalStrength.getGsmSignalStrength();
						boolean fromDbm;
						// 99 is the platform's unknown ASU value. In that case a value is parsed
						// from the tenth space-separated token of SignalStrength's string form,
						// offset, and scaled against 95 instead of 31.
						if (gsmSignalStrength != 99) {
							fromDbm = false;
						} else {
							String[] parts = signalStrength.toString().split(" ");
							try {
								gsmSignalStrength = Byte.parseByte(parts[9]) + 140;
								fromDbm = true;
							} catch (Exception e) {
								DeviceUtils.logDebug("LeanData.DataService",
										"No value for GSM signal strength, probably no signal!");
								fromDbm = false;
							}
						}
						// If parsing failed, the value is still 99 and the method returns without
						// changing hasGoodSignal.
						if (gsmSignalStrength == 99) {
							return;
						}
						float value;
						float maximum;
						if (fromDbm) {
							value = gsmSignalStrength;
							maximum = 95.0F;
						} else {
							value = gsmSignalStrength;
							maximum = 31.0F;
						}
						int percent = Math.round(value / maximum * 100.0F);
						if (signalStrengthPercent != percent) {
							signalStrengthPercent = percent;
						}
						if (percent < 29) {
							goodSignal = false;
						}
					} else {
						// For non-GSM the signal gets a 0–4 level and counts as good at level 2 or
						// more. An EVDO SNR of -1 selects the CDMA readings, where the dBm level
						// is capped by the Ec/Io level. SNR values 1–8 map in pairs to levels 1–4,
						// and anything else to 0.
						int evdoSnr = signalStrength.getEvdoSnr();
						int cdmaDbm = signalStrength.getCdmaDbm();
						int cdmaEcio = signalStrength.getCdmaEcio();
						int ecioLevel = 3;
						int level;
						if (evdoSnr == -1) {
							if (cdmaDbm >= -75) {
								level = 4;
							} else if (cdmaDbm >= -85) {
								level = 3;
							} else if (cdmaDbm >= -95) {
								level = 2;
							} else if (cdmaDbm >= -100) {
								level = 1;
							} else {
								level = 0;
							}
							// An Ec/Io reading from -110 up to but not including -90 keeps the
							// initial level 3. Example: dBm -80 gives 3 and Ec/Io -120 gives 2, so
							// the level is 2 and the signal counts as good.
							if (cdmaEcio >= -90) {
								ecioLevel = 4;
							} else if (cdmaEcio < -110) {
								if (cdmaEcio >= -130) {
									ecioLevel = 2;
								} else if (cdmaEcio >= -150) {
									ecioLevel = 1;
								} else {
									ecioLevel = 0;
								}
							}
							if (level >= ecioLevel) {
								level = ecioLevel;
							}
						} else if (evdoSnr == 7 || evdoSnr == 8) {
							level = 4;
						} else if (evdoSnr == 5 || evdoSnr == 6) {
							level = 3;
						} else if (evdoSnr == 3 || evdoSnr == 4) {
							level = 2;
						} else if (evdoSnr == 1 || evdoSnr == 2) {
							level = 1;
						} else {
							level = 0;
						}
						if (level < 2) {
							goodSignal = false;
						}
					}
					hasGoodSignal = goodSignal;
				}
			}
		};
		// Same registration rule as in onPreferenceChanged, applied at start.
		if (disableCellRadio && disableCellRadioExceptHasSignal || switchPreferredNetworkMode && switchNetworkModeExceptGoodSignal) {
			registerPhoneStateListener();
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Restores at creation when a charging exception applies, the user is present, or a
		// tethering exception applies.
		if (disableExceptChargingAc && chargingOnAc || disableExceptChargingSlow && chargingOnSlow
				|| powerManager.isScreenOn() && (!reenableOnUnlock || !keyguardManager.inKeyguardRestrictedInputMode())
				|| disableExceptTethering && (DeviceUtils.isWifiTetheringActive(this) || bluetoothHelper.isTetheringOn())) {
			cancelAlarmsAndRestore();
		}
		// Alarms are set at creation when the user is away. If charging also triggered the restore
		// above, scheduleTurnOffAlarm then finds no alarm needed.
		if (!powerManager.isScreenOn() || reenableOnUnlock && keyguardManager.inKeyguardRestrictedInputMode()) {
			scheduleTurnOffAlarm(false, false, false);
			scheduleSyncAlarm();
			scheduleTurnOnAlarm();
			scheduleRestoreCellularRadioAlarm();
		}
		if (showNotification) {
			updateNotification();
		}
		updateWidget(true);
		// System broadcasts are registered without export flags. The alarm actions go through
		// registerAlarmReceiver.
		registerReceiver(actionReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
		registerReceiver(actionReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		registerReceiver(actionReceiver, new IntentFilter("android.intent.action.USER_PRESENT"));
		registerReceiver(actionReceiver, new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED"));
		registerReceiver(actionReceiver, new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
		registerReceiver(actionReceiver, new IntentFilter("android.location.GPS_ENABLED_CHANGE"));
		registerReceiver(actionReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
		registerAlarmReceiver("LeanData.DataService.TurnOffAlarm");
		registerAlarmReceiver("LeanData.DataService.TurnOnAlarm");
		registerAlarmReceiver("LeanData.DataService.SyncAlarm");
		registerAlarmReceiver("LeanData.DataService.RestoreCellRadiosAlarm");
		DeviceUtils.logDebug("LeanData.DataService", "DataService created");
	}

	/**
	 * Shows the stopped-state notification, unless the service was turned off from the activity,
	 * in which case the foreground notification is removed. It then unregisters everything and
	 * cancels the alarms. Connections stay as they are, and their flags stay in preferences for
	 * the next start.
	 */
	@Override
	public void onDestroy() {
		if (showNotification && !defaultPrefs.getBoolean("serviceDisabledFromActivity", false)) {
			DeviceUtils.showNotification(getApplicationContext(), false, timeDisabledTotal);
		} else {
			stopForeground(true);
		}
		updateWidget(false);
		unregisterReceiver(actionReceiver);
		unregisterPhoneStateListener();
		cancelAllAlarms();
		unbindIabService();
		DeviceUtils.logDebug("LeanData.DataService", "DataService destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DeviceUtils.logDebug("LeanData.DataService", "DataService started");
		// START_STICKY asks the system to recreate the service after it is killed. All setup
		// happens in onCreate, so the intent is not needed here.
		return START_STICKY;
	}
}
