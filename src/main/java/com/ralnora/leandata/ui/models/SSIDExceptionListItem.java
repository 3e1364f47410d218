/*
 * Holds one Wi-Fi SSID exception and whether it is enabled. Equality and hash use only the SSID,
 * with null treated as empty, so toggling enabled leaves set membership unchanged.
 */
package com.ralnora.leandata.ui.models;

public class SSIDExceptionListItem {
    private boolean enabled;
    private String SSID;

    public SSIDExceptionListItem(boolean enabled, String SSID) {
        this.enabled = enabled;
        this.SSID = SSID;
    }

    @Override
    public boolean equals(Object o)
    {
        return o == this || (o instanceof SSIDExceptionListItem && this.getSSID().equals(((SSIDExceptionListItem)o).getSSID()));
    }

    public String getSSID() {
        return SSID == null ? "" : SSID;
    }

    @Override
    public int hashCode()
    {
        return getSSID().hashCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void toggleEnabled() {
        enabled = !enabled;
    }
}
