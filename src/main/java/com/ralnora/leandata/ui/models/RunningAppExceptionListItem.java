/*
 * Holds one app row for the running-app exception list: the package and display name, whether the
 * exception is enabled, whether background services are detected, and whether the app is running
 * in the foreground or background. Its identity rests on the package name alone.
 */
package com.ralnora.leandata.ui.models;

public class RunningAppExceptionListItem {
    private boolean enabled;
    private String packageName;
    private String appName;
    private boolean detectBackgroundServices;
    private boolean runningForeground;
    private boolean runningBackground;

    public RunningAppExceptionListItem(String packageName, String appName, boolean enabled, boolean detectBackgroundServices, boolean runningForeground, boolean runningBackground) {
        this.packageName = packageName;
        this.appName = appName;
        this.enabled = enabled;
        this.detectBackgroundServices = detectBackgroundServices;
        this.runningForeground = runningForeground;
        this.runningBackground = runningBackground;
    }

    @Override
    public boolean equals(Object o)
    {
        // The app name and every flag are left out. Two entries for one package therefore match
        // even if their labels differ, and through getPackageName a null package matches an empty
        // one.
        return o == this || (o instanceof RunningAppExceptionListItem && this.getPackageName().equals(((RunningAppExceptionListItem)o).getPackageName()));
    }

    public String getAppName() {
        return appName == null ? "" : appName;
    }

    public boolean getDetectBackgroundServices() {
        return detectBackgroundServices;
    }

    public String getPackageName() {
        return packageName == null ? "" : packageName;
    }

    @Override
    public int hashCode()
    {
        return getPackageName().hashCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunningBackground() {
        return runningBackground;
    }

    public boolean isRunningForeground() {
        return runningForeground;
    }

    /**
     * Running state is set to a given value, while enabled and detect-background change only by
     * flipping through the toggles below.
     */
    public void setRunningBackground(boolean runningBackground) {
        this.runningBackground = runningBackground;
    }

    public void setRunningForeground(boolean runningForeground) {
        this.runningForeground = runningForeground;
    }

    public void toggleDetectBackgroundServices() {
        detectBackgroundServices = !detectBackgroundServices;
    }

    public void toggleEnabled() {
        enabled = !enabled;
    }
}
