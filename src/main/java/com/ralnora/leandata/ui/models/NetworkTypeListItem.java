/*
 * Wraps one network type label for a list. Equality and hash use the label's own equals and
 * hashCode, and a null label is treated as empty text.
 */
package com.ralnora.leandata.ui.models;

public class NetworkTypeListItem {

    private CharSequence type;

    public NetworkTypeListItem(CharSequence type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o)
    {
        return o == this || (o instanceof NetworkTypeListItem && this.getType().equals(((NetworkTypeListItem)o).getType()));
    }

    public CharSequence getType() {
        return type == null ? "" : type;
    }

    @Override
    public int hashCode()
    {
        return getType().hashCode();
    }
}
