package com.ralnora.leandata.ui.models;

/**
 * Holds the preferred network type for one subscription. Equality and the hash use only subId,
 * so the stored type can change without affecting matches.
 */
public class SimNetworkType {
    private int subId;
    private int preferredNetworkType;
    public SimNetworkType(int subId, int preferredNetworkType) {
        this.subId = subId;
        this.preferredNetworkType = preferredNetworkType;
    }

    @Override
    public boolean equals(Object o)
    {
        return o == this || (o instanceof SimNetworkType && this.getSubId() == ((SimNetworkType)o).getSubId());
    }

    @Override
    public int hashCode()
    {
        return subId;
    }

    public int getPreferredNetworkType() {
        return preferredNetworkType;
    }

    public int getSubId() {
        return subId;
    }

    public void setPreferredNetworkType(int preferredNetworkType) {
        this.preferredNetworkType = preferredNetworkType;
    }

}
