/*
 * Holds one entry of a list of running-service exceptions: a package name, a class name and an
 * enabled flag that can be switched.
 */
package com.ralnora.leandata.ui.models;

public class RunningServiceExceptionListItem {

    private String packageName;
    private String className;

    private boolean enabled;

    public RunningServiceExceptionListItem(boolean enabled, String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the class name counts, so items from different packages or with different flags but
        // the same class name are equal.
        return (obj == this) || (obj instanceof RunningServiceExceptionListItem) && getClassName().equals((
                (RunningServiceExceptionListItem) obj).getClassName());
    }

    public String getClassName() {
        // A null class name reads as "", so equals and hashCode never throw on it.
        return className == null ? "" : className;
    }

    public String getPackageName() {
        return packageName == null ? "" : packageName;
    }

    @Override
    public int hashCode() {
        return getClassName().hashCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Equality and hash ignore this flag, so a toggled item stays findable in hashed collections.
     */
    public void toggleEnabled() {
        enabled = !enabled;
    }

}
