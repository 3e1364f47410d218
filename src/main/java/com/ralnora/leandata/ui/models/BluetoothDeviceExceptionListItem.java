/*
 * Holds one Bluetooth device row for the exception list: whether the exception is enabled, the
 * device name, and whether the device is currently connected. Its identity is the name alone.
 */
package com.ralnora.leandata.ui.models;

public class BluetoothDeviceExceptionListItem {
    private boolean enabled;
    private String deviceName;
    private boolean connected;

    public BluetoothDeviceExceptionListItem(boolean enabled, String deviceName, boolean connected) {
        this.enabled = enabled;
        this.deviceName = deviceName;
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o)
    {
        // Enabled and connected state are ignored and a null name counts as empty. A set therefore
        // keeps one item per name, even as those flags change.
        return o == this || (o instanceof BluetoothDeviceExceptionListItem && this.getDeviceName().equals(((BluetoothDeviceExceptionListItem)o).getDeviceName()));
    }

    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }

    @Override
    public int hashCode()
    {
        return getDeviceName().hashCode();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void toggleEnabled() {
        enabled = !enabled;
    }

}
