/*
 * Sends messages from the app's screens to DataService according to their what code. Unknown codes
 * go to Handler's default handling, which ignores them. The false passed with code 3 tells
 * onPurchaseStatus that the state came from a screen, where IabReplyHandler passes true.
 */
package com.ralnora.leandata.services;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the screens' messages to DataService: what 1 carries one changed preference, what 3 the
 * unlock state.
 */
public class IncomingMessageHandler extends Handler {
    private final DataService dataService;

    public IncomingMessageHandler(DataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                dataService.onPreferenceChanged(msg.getData());
                break;
            case 3:
                dataService.onPurchaseStatus(msg.getData(), false);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
