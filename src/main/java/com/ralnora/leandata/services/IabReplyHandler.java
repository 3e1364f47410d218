/*
 * Forwards every message it receives, whatever its what code, to DataService.onPurchaseStatus with
 * true. IncomingMessageHandler passes false for the same call when the state comes from a screen.
 */
package com.ralnora.leandata.services;

import android.os.Handler;
import android.os.Message;

/**
 * Receives IabService's answer to message 45 and hands the purchase state to DataService, which
 * saves it.
 */
public class IabReplyHandler extends Handler {
    private final DataService dataService;

    public IabReplyHandler(DataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public void handleMessage(Message msg) {
        dataService.onPurchaseStatus(msg.getData(), true);
    }
}
