/*
 * Wraps a Play BillingClient for one activity and turns its asynchronous callbacks into calls on a
 * BillingListener. The constructor builds the client with this object as the purchase listener and
 * starts connecting at once. stateListener stores each setup result in connectionState and tells
 * the listener whether setup succeeded. startConnection either reconnects through that same
 * stateListener or, when the client is already ready, reads the owned purchases. Those purchases
 * reach the listener through the same onPurchasesUpdated call as new purchases made with
 * launchPurchase. Product lookups, consumption and purchases go straight to the client without
 * checking that it is ready.
 */
package com.ralnora.leandata.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for SettingsActivity. The connection starts on creation; the listener hears
 * when it is set up, the product details, consumed purchases and the owned purchases.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Every method here is reached only from a billing-library callback. onPurchasesUpdated gets
     * both new purchases and the full owned list from queryPurchases, so it must cope with
     * purchases it has already seen.
     */
    public interface BillingListener {
        void onSetupFinished();

        void onSetupError();

        void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);

        void onConsumeFinished(String purchaseToken, int responseCode);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * The response code of the last setup: 0 (OK) while connected.
     */
    private int connectionState = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    /**
     * The constructor and startConnection share this listener, so every connection attempt reports
     * through the same two listener methods. A disconnect only resets connectionState and tells
     * the listener nothing.
     */
    private final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
            // The code is stored before the listener is notified, so getConnectionState already
            // returns OK inside onSetupFinished.
            connectionState = result.getResponseCode();
            if (connectionState == BillingClient.BillingResponseCode.OK)
                listener.onSetupFinished();
            else
                listener.onSetupError();
        }

        @Override
        public void onBillingServiceDisconnected() {
            connectionState = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
    };

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Registering this object as the PurchasesUpdatedListener sends the results of
        // launchBillingFlow to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Connecting inside the constructor means the listener can be called before the code that
        // created this manager has finished its own setup.
        billingClient.startConnection(stateListener);
    }

    /**
     * Connects when not connected; once connected, reports the owned purchases.
     */
    public void startConnection() {
        // A ready client gets no new setup callback, so the owned purchases are read directly
        // instead of reconnecting.
        if (billingClient.isReady())
            queryPurchases();
        else
            billingClient.startConnection(stateListener);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void disconnect() {
        billingClient.endConnection();
    }

    /**
     * Owned one-time products and subscriptions go to the listener together, and only when both
     * could be read.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult inAppResult, final List<Purchase> inAppPurchases) {
                // A failed in-app query ends the chain: subscriptions are not queried and the
                // listener hears nothing.
                if (inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                // The second query starts only inside the first callback, so both lists are
                // available when the listener is called.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subscriptions) {
                        if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            return;
                        // The lists are combined in a new list. For example, one unlock plus two
                        // subscriptions gives a list of three.
                        List<Purchase> purchases = new ArrayList<>(inAppPurchases);
                        purchases.addAll(subscriptions);
                        listener.onPurchasesUpdated(purchases);
                    }
                });
            }
        });
    }

    public void querySkuDetails(String type, List<String> skuIds) {
        // type should be "inapp" or "subs", the strings for which SkuCatalog returns its product
        // lists.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(type).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Only a null list is dropped. An empty list, or a list that comes with a non-OK
                // code, still reaches the listener, which must check responseCode.
                if (skuDetailsList != null)
                    listener.onSkuDetailsResponse(result.getResponseCode(), skuDetailsList);
            }
        });
    }

    public void consumePurchase(String purchaseToken) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String token) {
                        // The token passed on is the one the library reports, so the listener can
                        // match it to the purchase it asked to consume.
                        listener.onConsumeFinished(token, result.getResponseCode());
                    }
                });
    }

    /**
     * Looks the product up, then opens Play's purchase screen for it.
     */
    public void launchPurchase(String sku, String type) {
        // Every purchase repeats the details lookup for its single product instead of reusing
        // results from querySkuDetails.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(type).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Only the first match is used. If the lookup fails or finds nothing, no purchase
                // screen opens and the listener is not told.
                if (skuDetailsList != null && !skuDetailsList.isEmpty())
                    billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancelled or failed flows and a null list are dropped without a call, so the listener
        // only sees successful updates.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            listener.onPurchasesUpdated(purchases);
    }
}
