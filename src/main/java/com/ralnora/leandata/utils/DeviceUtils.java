/*
 * Static helpers the app calls for device state: Wi-Fi and tethering, mobile data, the cell radio,
 * the preferred network type of each SIM, location providers, battery, running apps, the app's
 * notification and four integrity checks. Reads go through system services, using reflection on
 * hidden framework members where no public call exists, and return a fixed fallback value when
 * that fails. Writes that need privileges are built as shell command strings and passed to
 * runAsRoot, which runs them all in one su process. The class keeps no state beyond its constant
 * tables.
 */
package com.ralnora.leandata.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.SettingsActivity;
import com.ralnora.leandata.ui.ToggleBroadcastReceiver;
import com.ralnora.leandata.ui.models.RunningAppExceptionListItem;
import com.ralnora.leandata.ui.models.SimNetworkType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Device state reads and switches used by the screens and by DataService. Switches that Android
 * keeps from apps (mobile data from API 21, the cell radio, location providers, the preferred
 * network type) run as shell commands through su and do nothing without root access.
 */
public class DeviceUtils {
    private static final String TAG = "LeanData.DeviceUtils";

    /**
     * Network modes as the radio layer numbers them (0 to 12), each with a short and a long name.
     */
    private static final String[][] NETWORK_TYPE_NAMES = {
            {"3G", "3G preferred (WCDMA/GSM)"}, {"2G", "2G only (GSM)"}, {"3G", "3G only (WCDMA)"},
            {"3G", "2G/3G auto (GSM/WCDMA)"}, {"3G", "3G (CDMA/EvDo auto)"}, {"2G", "2G only (CDMA)"},
            {"3G", "3G only (EvDo)"}, {"3G", "Global (GSM/WCDMA/CDMA/EvDo)"}, {"4G", "4G (LTE/CDMA/EvDo)"},
            {"4G", "4G (LTE/GSM/WCDMA)"}, {"4G", "4G global (LTE/CDMA/EvDo/GSM/WCDMA)"}, {"4G", "4G only (LTE)"},
            {"4G", "4G (LTE/WCDMA)"}};
    /**
     * The modes offered to a GSM phone, as indices into NETWORK_TYPE_NAMES. For example, 1 is "2G
     * only (GSM)" and 9 is "4G (LTE/GSM/WCDMA)".
     */
    private static final int[] GSM_NETWORK_TYPES = {1, 2, 3, 0, 9, 12, 11};
    /**
     * The same for CDMA phones. The list starts with 5, "2G only (CDMA)", which is also what
     * getDefaultPreferredNetworkType returns for them.
     */
    private static final int[] CDMA_NETWORK_TYPES = {5, 6, 4, 8, 7, 10};

    /**
     * The release signing certificate's SHA-256 digest, hex. It is not part of this source tree,
     * so builds from it never match.
     */
    private static final String RELEASE_SIGNATURE_SHA256 = "";
    /**
     * The package names checkPatcherApps looks for; finding any one of them fails that check.
     */
    private static final String[] PATCHER_PACKAGES = {"com.chelpus.lackypatch", "com.dimonvideo.luckypatcher",
            "com.android.vending.billing.InAppBillingService.LOCK", "com.forpda.lp"};

    /**
     * The four log helpers pass straight to android.util.Log at debug, info, warning and error
     * level.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Shows text with %1$s replaced by firstPart and %2$s by secondPart, each part clickable
     * through its span. A null secondPart leaves the text with one clickable part.
     */
    public static void setClickableText(TextView view, String text, String firstPart, ClickableSpan firstSpan,
                                        String secondPart, ClickableSpan secondSpan) {
        // Both placeholders are replaced in the same builder, so the second search runs on text
        // that the first replacement has already made longer or shorter.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        insertClickablePart(builder, "%1$s", firstPart, firstSpan);
        // secondSpan is ignored when secondPart is null.
        if (secondPart != null)
            insertClickablePart(builder, "%2$s", secondPart, secondSpan);
        view.setText(builder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void insertClickablePart(SpannableStringBuilder builder, String placeholder, String part, ClickableSpan span) {
        // Only the first occurrence is replaced. A missing placeholder leaves the text unchanged
        // and sets no span.
        int start = builder.toString().indexOf(placeholder);
        if (start < 0)
            return;
        builder.replace(start, start + placeholder.length(), part);
        // The span covers exactly the inserted part. With "Read %1$s" and the part "terms", start
        // is 5 and the span runs from 5 to 10.
        builder.setSpan(span, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The time of day in the device's 12 or 24 hour format.
     */
    public static String formatTime(Context context, int hour, int minute) {
        // The calendar starts at the current date and time and only the hour and minute are
        // replaced. The date and seconds stay as they are, and the short time format does not show
        // them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /**
     * Runs the commands in one root shell and returns what they printed, or null when root access
     * is missing or a command failed.
     */
    private static String runAsRoot(String... commands) {
        // When com.b.a.b.d() returns false, no shell is started and null is returned. commands[0]
        // is read for the log, so at least one command must be passed.
        if (!com.b.a.b.d()) {
            logWarning(TAG, "No root access for: " + commands[0]);
            return null;
        }
        try {
            // All commands go to the same su process and run in order in one shell.
            Process shell = Runtime.getRuntime().exec("su");
            DataOutputStream input = new DataOutputStream(shell.getOutputStream());
            for (String command : commands)
                input.writeBytes(command + "\n");
            // Writing exit and closing stdin let the shell end, so the reading below reaches the
            // end of the stream and waitFor returns.
            input.writeBytes("exit\n");
            input.close();
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                output.append(line).append('\n');
            // Output is returned only for exit status 0. Because exit is written without a code,
            // the status is that of the last command.
            return shell.waitFor() == 0 ? output.toString() : null;
        } catch (Exception e) {
            logError(TAG, "Root command failed: " + e.getMessage());
            return null;
        }
    }

    // Wi-Fi

    public static boolean isWifiConnected(Context context) {
        // A device without Wi-Fi gives a null NetworkInfo, which reads as not connected.
        NetworkInfo info = connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static List<WifiConfiguration> getConfiguredWifiNetworks(Context context) {
        return wifi(context).getConfiguredNetworks();
    }

    /**
     * Reads the hidden isWifiApEnabled; false where it can't be read.
     */
    public static boolean isWifiTetheringActive(Context context) {
        try {
            // The method is looked up by name on every call. Any reflection failure, such as the
            // method being absent, is logged and read as not tethering.
            Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifi(context));
        } catch (Exception e) {
            logError(TAG, "isWifiApEnabled: " + e.getMessage());
            return false;
        }
    }

    // Mobile data

    public static boolean isMobileNetworkAvailable(Context context) {
        // Only checks that the device has a mobile network type, not that it is connected or
        // enabled.
        return connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
    }

    /**
     * Below API 21 data is switched through ConnectivityManager's hidden setter; from 21 it needs
     * root.
     */
    public static boolean isMobileDataToggleSupported(Context context) {
        // From API 21 support depends only on com.b.a.b.d(), the same test runAsRoot makes before
        // it runs svc data.
        if (Build.VERSION.SDK_INT >= 21)
            return com.b.a.b.d();
        try {
            // The lookup alone decides support; the method is not called here.
            ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public static boolean isDataEnabled(Context context) {
        try {
            // API 26 has a public reader. Older versions call the hidden getter, and any failure
            // counts as disabled.
            if (Build.VERSION.SDK_INT >= 26)
                return telephony(context).isDataEnabled();
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(connectivity(context));
        } catch (Exception e) {
            logError(TAG, "isDataEnabled: " + e.getMessage());
            return false;
        }
    }

    public static void setDataEnabled(Context context, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 21) {
            // The result of the root command is ignored, so without root this call has no effect
            // and reports nothing.
            runAsRoot("svc data " + (enabled ? "enable" : "disable"));
            return;
        }
        try {
            Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(connectivity(context), enabled);
        } catch (Exception e) {
            logError(TAG, "setMobileDataEnabled: " + e.getMessage());
        }
    }

    // Cellular radio

    /**
     * The transaction code of a method of the phone service, or -1 where this Android lacks it.
     */
    private static int getPhoneTransactionCode(String method) {
        try {
            // The stub class holds each phone-service method's binder transaction number in a
            // static int named TRANSACTION_ followed by the method name, such as
            // TRANSACTION_setRadio. service call phone takes that number, so it is looked up here
            // by name.
            Field field = Class.forName("com.android.internal.telephony.ITelephony$Stub")
                    .getDeclaredField("TRANSACTION_" + method);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception e) {
            // Any failure, whether the class, the field or access is missing, gives -1.
            // isCellRadioToggleable and isPreferredNetworkTypeSettable read -1 as unsupported.
            return -1;
        }
    }

    public static boolean isCellRadioToggleable() {
        return getPhoneTransactionCode("setRadio") != -1;
    }

    @SuppressLint("MissingPermission")
    public static boolean isCellRadioOn(Context context) {
        TelephonyManager telephonyManager = telephony(context);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceState serviceState = telephonyManager.getServiceState();
                // A null service state counts as on, and every failure below also returns true, so
                // a radio whose state can't be read is never reported as off.
                return serviceState == null || serviceState.getState() != ServiceState.STATE_POWER_OFF;
            }
            return (Boolean) TelephonyManager.class.getMethod("isRadioOn").invoke(telephonyManager);
        } catch (Exception e) {
            logError(TAG, "isCellRadioOn: " + e.getMessage());
            return true;
        }
    }

    public static void setCellRadioEnabled(Context context, boolean enabled) {
        // With transaction code c this builds "service call phone c i32 0" to turn the radio off.
        // The code is looked up again on every call.
        runAsRoot("service call phone " + getPhoneTransactionCode("setRadio") + " i32 " + (enabled ? 1 : 0));
    }

    // Preferred network type

    public static boolean isPreferredNetworkTypeSettable() {
        return getPhoneTransactionCode("setPreferredNetworkType") != -1;
    }

    /**
     * The 2G mode of the phone's kind, the type switched to while the screen is off; -1 without a
     * phone.
     */
    public static int getDefaultPreferredNetworkType(Context context) {
        // Returns index 1 (2G only GSM) or 5 (2G only CDMA) in NETWORK_TYPE_NAMES. SIP phones and
        // devices without a phone get -1.
        switch (telephony(context).getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return 1;
            case TelephonyManager.PHONE_TYPE_CDMA:
                return 5;
            default:
                return -1;
        }
    }

    public static int[] getSupportedNetworkTypes(Context context) {
        switch (telephony(context).getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return GSM_NETWORK_TYPES;
            case TelephonyManager.PHONE_TYPE_CDMA:
                return CDMA_NETWORK_TYPES;
            default:
                // A new empty array, so callers can loop over the result without a null check.
                return new int[0];
        }
    }

    public static String getNetworkTypeName(int networkType, boolean shortName) {
        // Out-of-range values, such as the -1 from a missing setting, are shown as the number
        // itself. getNetworkTypeName(9, true) gives "4G", and getNetworkTypeName(-1, false) gives
        // "-1".
        if (networkType < 0 || networkType >= NETWORK_TYPE_NAMES.length)
            return String.valueOf(networkType);
        return NETWORK_TYPE_NAMES[networkType][shortName ? 0 : 1];
    }

    /**
     * The preferred network type of each active SIM, as the phone keeps it in the global settings.
     */
    @SuppressLint("MissingPermission")
    public static List<SimNetworkType> getSimNetworkTypes(Context context) {
        List<SimNetworkType> types = new ArrayList<>();
        // Before API 22 there is one setting for the whole phone, reported under subscription id
        // 0. A missing setting reads as -1.
        if (Build.VERSION.SDK_INT < 22) {
            types.add(new SimNetworkType(0, Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode", -1)));
            return types;
        }
        List<SubscriptionInfo> subscriptions = null;
        try {
            // Without permission to read the phone state this throws SecurityException, and the
            // list comes back empty.
            subscriptions = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            logError(TAG, "getSimNetworkTypes: " + e.getMessage());
        }
        if (subscriptions != null) {
            for (SubscriptionInfo subscription : subscriptions) {
                int subId = subscription.getSubscriptionId();
                // Each SIM has its own setting, named by appending the subscription id; for
                // example, id 1 reads preferred_network_mode1.
                types.add(new SimNetworkType(subId,
                        Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode" + subId, -1)));
            }
        }
        return types;
    }

    /**
     * Sets every SIM to networkType, or with -1 back to its type in originalTypes.
     */
    public static void setPreferredNetworkTypes(Context context, int networkType, List<SimNetworkType> originalTypes) {
        // The code is looked up once for all SIMs. Each SIM then gets a settings write paired with
        // a phone service call.
        int code = getPhoneTransactionCode("setPreferredNetworkType");
        List<String> commands = new ArrayList<>();
        for (SimNetworkType sim : getSimNetworkTypes(context)) {
            int type = networkType;
            if (type == -1) {
                // indexOf matches through SimNetworkType's equals. When restoring, a SIM with no
                // saved entry is left unchanged, and so is every SIM when the list itself is null.
                int index = originalTypes == null ? -1 : originalTypes.indexOf(sim);
                if (index == -1)
                    continue;
                // For example, restoring with originalTypes holding SIM 1 at type 9 writes 9 back
                // for SIM 1 only.
                type = originalTypes.get(index).getPreferredNetworkType();
            }
            String setting = Build.VERSION.SDK_INT < 22 ? "preferred_network_mode" : "preferred_network_mode" + sim.getSubId();
            commands.add("settings put global " + setting + " " + type);
            // Before API 22 the call takes only the type. From API 22 the subscription id comes
            // first, as in "i32 1 i32 9" for SIM 1 and type 9.
            commands.add("service call phone " + code + (Build.VERSION.SDK_INT < 22 ? "" : " i32 " + sim.getSubId()) + " i32 " + type);
        }
        // All commands go to one runAsRoot call, so every SIM is changed in the same shell. With
        // no SIMs nothing runs.
        if (!commands.isEmpty())
            runAsRoot(commands.toArray(new String[0]));
    }

    // Location

    /**
     * Settings.Secure.LOCATION_MODE: 0 off, 1 GPS only, 2 network only, 3 both. From API 28 the
     * setting only tells off or on, so the mode is read from the providers as before API 19.
     */
    @SuppressWarnings("deprecation")
    public static int getLocationMode(Context context) {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 28)
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        // The provider flags add up to the same codes: GPS on and network off gives 1 + 0 = 1, and
        // both on gives 1 + 2 = 3.
        return (isGpsEnabled(context) ? 1 : 0) + (isNetworkLocationEnabled(context) ? 2 : 0);
    }

    public static boolean isNetworkLocationEnabled(Context context) {
        return location(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGpsEnabled(Context context) {
        return location(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void setLocationProviders(boolean network, boolean gps) {
        // A plus sign adds the provider to the allowed list and a minus sign removes it, so each
        // provider is set independently. Both commands run in one shell.
        runAsRoot("settings put secure location_providers_allowed " + (network ? "+" : "-") + LocationManager.NETWORK_PROVIDER,
                "settings put secure location_providers_allowed " + (gps ? "+" : "-") + LocationManager.GPS_PROVIDER);
    }

    // Battery

    private static Intent getBatteryStatus(Context context) {
        // Registering a null receiver for the sticky battery broadcast only returns its last
        // value; nothing stays subscribed.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The charge in percent, or -1 when the battery can't be read.
     */
    public static int getBatteryLevel(Context context) {
        Intent status = getBatteryStatus(context);
        if (status == null)
            return -1;
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts the reading to percent: level 150 with scale 200 gives 150 * 100 / 200 = 75. A
        // missing level or a scale of zero or below gives -1 instead of a division by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * What powers the device: 1 AC, 2 USB, 4 wireless, 0 the battery.
     */
    public static int getChargeCode(Context context) {
        Intent status = getBatteryStatus(context);
        // The value is one of BatteryManager's plug flags. A missing battery status reads as 0,
        // the same as running on battery.
        return status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    // Apps

    public static boolean hasUsageStatsService(Context context) {
        // Only checks that the system returns the service, not that usage access has been granted.
        return context.getSystemService("usagestats") != null;
    }

    /**
     * The app last moved to the foreground within the past hour, read from usage stats (which
     * needs usage access) from API 21 and from the running tasks before; null when none is seen.
     */
    @SuppressLint("WrongConstant")
    @SuppressWarnings("deprecation")
    public static String getLastForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            List<ActivityManager.RunningTaskInfo> tasks = activity(context).getRunningTasks(1);
            // Below API 21 the top activity of the newest task is taken as the foreground app.
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
        }
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService("usagestats");
        if (usageStats == null)
            return null;
        long now = System.currentTimeMillis();
        // Looks back one hour (3600000 ms). An app that came to the foreground before that and
        // stayed there is missed.
        UsageEvents events = usageStats.queryEvents(now - 3600000L, now);
        String packageName = null;
        UsageEvents.Event event = new UsageEvents.Event();
        // Events arrive in time order, so the last MOVE_TO_FOREGROUND event wins. The same Event
        // object is refilled at each step.
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                packageName = event.getPackageName();
        }
        return packageName;
    }

    public static List<ApplicationInfo> getLaunchableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        // Keeps only apps that have a launcher activity; packages without one are dropped.
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            if (packageManager.getLaunchIntentForPackage(app.packageName) != null)
                apps.add(app);
        }
        return apps;
    }

    /**
     * Marks each listed app as running in the foreground and/or background and returns those that
     * run. From API 26 the other apps' processes can only be listed with root.
     */
    @SuppressWarnings("deprecation")
    public static List<RunningAppExceptionListItem> getRunningExceptionApps(Context context, List<RunningAppExceptionListItem> apps) {
        String foregroundPackage = getLastForegroundPackage(context);
        Set<String> runningPackages = new HashSet<>();
        if (Build.VERSION.SDK_INT >= 26) {
            // Each line of ps output is a process name. Only the part before ':' is kept, so extra
            // processes named package:suffix count as that package. The header line is added too
            // but matches no package.
            String processes = runAsRoot("ps -A -o NAME");
            // Without root this is null, and no app is found running in the background.
            if (processes != null) {
                for (String process : processes.split("\n"))
                    runningPackages.add(process.trim().split(":")[0]);
            }
        } else {
            ActivityManager activityManager = activity(context);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    for (String packageName : process.pkgList)
                        runningPackages.add(packageName);
                }
            }
            // A package with a running service counts as running even when its process was not
            // listed.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
                runningPackages.add(service.service.getPackageName());
        }
        List<RunningAppExceptionListItem> running = new ArrayList<>();
        for (RunningAppExceptionListItem app : apps) {
            // Both flags are set on the caller's items, so every item in the passed list is
            // updated, including apps that are not returned.
            app.setRunningForeground(app.getPackageName().equals(foregroundPackage));
            app.setRunningBackground(runningPackages.contains(app.getPackageName()));
            if (app.isRunningForeground() || app.isRunningBackground())
                running.add(app);
        }
        return running;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo service : activity(context).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    // Notification

    /**
     * Shows the app's notification with the total time connections were off and an action that
     * toggles the service. From DataService while enabled it makes the service a foreground one.
     */
    public static void showNotification(Context context, boolean serviceEnabled, long timeDisabledTotal) {
        // The id depends only on the API level, so notify and startForeground use the same id on
        // any one device.
        int id = Build.VERSION.SDK_INT < 19 ? 7330 : 7331;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "LeanData";
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an id that already exists does not add a second channel, so
            // this can run on every update.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent toggleIntent = new Intent(context, ToggleBroadcastReceiver.class);
        toggleIntent.setAction("com.ralnora.leandata.INTENT_TOGGLE_SERVICE");
        // Request code 0 and flags 0 make each call get back the same matching pending intents
        // instead of adding new ones.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, 0);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, SettingsActivity.class), 0);
        // timeDisabledTotal is in milliseconds and is divided down to seconds, so 3723000 ms is
        // shown as 1:02:03.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_time_disabled_total,
                        DateUtils.formatElapsedTime(timeDisabledTotal / 1000)))
                .setContentIntent(settingsPendingIntent)
                .addAction(serviceEnabled ? R.drawable.ic_pause : R.drawable.ic_play,
                        context.getString(serviceEnabled ? R.string.notification_action_pause : R.string.notification_action_resume),
                        togglePendingIntent)
                .setOngoing(serviceEnabled)
                .build();
        // startForeground is used only when a Service calls with serviceEnabled true. A paused
        // service or any other context just posts the notification, which is then not ongoing and
        // can be swiped away.
        if (serviceEnabled && context instanceof Service)
            ((Service) context).startForeground(id, notification);
        else
            notificationManager.notify(id, notification);
    }

    // Integrity: the four values add up to 8 only for the released app.

    /**
     * 2 when the app is signed with the release certificate.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @SuppressWarnings("deprecation")
    public static int checkAppSignature(Context context) {
        try {
            // Every signer certificate is hashed and compared as lowercase hex; one match is
            // enough.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                // %02x gives two lowercase hex digits per byte and keeps leading zeros: byte 0x0a
                // gives "0a" and byte -1 gives "ff".
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
                    hex.append(String.format("%02x", b));
                if (RELEASE_SIGNATURE_SHA256.equals(hex.toString()))
                    return 2;
            }
        } catch (Exception e) {
            logError(TAG, "checkAppSignature: " + e.getMessage());
        }
        // A failure and a missing match both give 0.
        return 0;
    }

    /**
     * 2 when the app is not built debuggable.
     */
    public static int getConstantStatus(Context context) {
        // FLAG_DEBUGGABLE is set in debuggable builds, so those score 0 here.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? 2 : 0;
    }

    /**
     * 2 when no app that patches purchase checks is installed.
     */
    public static int checkPatcherApps(Context context) {
        for (String packageName : PATCHER_PACKAGES) {
            try {
                // A found package throws nothing, so the first installed patcher ends the loop
                // with 0.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return 0;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // Reached only when every lookup threw NameNotFoundException.
        return 2;
    }

    /**
     * 2 when this is the app installed under its own package name.
     */
    public static int checkLeanDataInstalled(Context context) {
        try {
            // The package must exist on the device and also be the running app's own name, so a
            // copy under another package name gets 0.
            context.getPackageManager().getPackageInfo("com.ralnora.leandata", 0);
            return "com.ralnora.leandata".equals(context.getPackageName()) ? 2 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * These service lookups ask the context again on every call; nothing is cached.
     */
    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static LocationManager location(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static ActivityManager activity(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
