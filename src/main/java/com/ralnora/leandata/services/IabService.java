/*
 * Bound service that answers purchase-state requests over a Messenger. A request registers the
 * sender's replyTo and starts checkPurchases. checkPurchases builds the BillingClient once,
 * connects when needed, and then reads one-time purchases and subscriptions one after the other.
 * reply then sends the same boolean to every registered client. Clients stay registered until
 * message 46 or a failed send, so a client also receives the replies caused by other clients'
 * requests. The static helpers never touch the billing client and work without binding.
 */
package com.ralnora.leandata.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ralnora.leandata.billing.SkuCatalog;
import com.ralnora.leandata.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Checks the Play purchases for DataService. A client sends message 45 with its reply messenger and
 * gets one message whose data holds "a_des_cuiat": whether an unlock or a subscription is owned.
 * Message 46 unregisters the client. The statics tie a stored unlock ("u") to this device and let
 * it expire when it has not been validated for a while.
 */
public class IabService extends Service {
    private static final String TAG = "LeanData.IabService";
    /**
     * Seven days in milliseconds: 7 * 24 * 3600000 = 604,800,000.
     */
    private static final long VALIDATION_PERIOD = 7 * 24 * 3600000L;

    /**
     * The registered reply messengers. If one client sends message 45 twice, it is listed twice
     * and gets every reply twice; message 46 removes only one entry.
     */
    private final List<Messenger> clients = new ArrayList<>();
    /**
     * Built on the first request and kept until onDestroy, so later requests reuse the same
     * client.
     */
    private BillingClient billingClient;

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 45) {
                // The client is registered before the check starts, so it is in the list when the
                // asynchronous reply goes out.
                clients.add(msg.replyTo);
                checkPurchases();
            } else if (msg.what == 46) {
                clients.remove(msg.replyTo);
            } else {
                super.handleMessage(msg);
            }
        }
    });

    /**
     * The id a stored unlock is bound to, derived from the device's Android id.
     */
    public static String getUserId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same Android id and package name always give the same name-based UUID. A stored
        // unlock whose id was made on another device or under another package therefore fails
        // isUserIdValid.
        return UUID.nameUUIDFromBytes((androidId + context.getPackageName()).getBytes()).toString();
    }

    public static boolean isUserIdValid(Context context, String userId) {
        return getUserId(context).equals(userId);
    }

    /**
     * True when the unlock was last validated longer ago than the validation period.
     */
    public static boolean isValidationExpired(long lastValidation) {
        // A lastValidation eight days ago gives a difference above 604,800,000 ms, so this returns
        // true. Exactly seven days is not yet expired, and a time in the future gives a negative
        // difference, which is not expired either.
        return System.currentTimeMillis() - lastValidation > VALIDATION_PERIOD;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The client is null when no request ever arrived, because it is only built in
        // checkPurchases.
        if (billingClient != null)
            billingClient.endConnection();
        super.onDestroy();
    }

    private void checkPurchases() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                    // purchases are made in SettingsActivity, which reports them itself
                }
            }).enablePendingPurchases().build();
        }
        // Already connected by an earlier request, so the queries run at once without a new setup.
        if (billingClient.isReady()) {
            queryPurchases();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    DeviceUtils.logWarning(TAG, "Billing unavailable: " + result.getResponseCode());
                    // Clients still get an answer when setup fails: false, the same answer as
                    // owning nothing.
                    reply(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult inAppResult, final List<Purchase> inAppPurchases) {
                // The result codes are not consulted; the answer is taken from the lists as they
                // arrive.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subscriptions) {
                        // Either list is enough: an unlock among the in-app purchases, or any
                        // catalog subscription, makes the answer true.
                        reply(ownsUnlock(inAppPurchases) || ownsUnlock(subscriptions));
                    }
                });
            }
        });
    }

    private static boolean ownsUnlock(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Only the first product id of each purchase is checked.
            String sku = purchase.getSkus().get(0);
            // Pending purchases don't count. Donations are in-app purchases too, but only
            // buy_unlock counts as an unlock.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && (sku.equals("buy_unlock") || SkuCatalog.getSkuIds("subs").contains(sku)))
                return true;
        }
        return false;
    }

    private void reply(boolean unlocked) {
        Bundle data = new Bundle();
        data.putBoolean("a_des_cuiat", unlocked);
        // Looping over a copy lets a client whose send fails be removed from clients during the
        // loop without a ConcurrentModificationException.
        for (Messenger client : new ArrayList<>(clients)) {
            // The reply reuses code 45 and carries the result in its data. All messages share the
            // one bundle.
            Message msg = Message.obtain(null, 45);
            msg.setData(data);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                clients.remove(client);
            }
        }
    }
}
