// Stand-in for Play Billing's BillingClient, with no store behind it: the connection is made at once,
// and endConnection drops it as a lost service would. Nothing is ever bought.
package com.android.billingclient.api;

import android.content.Context;

public class BillingClient {
    private volatile boolean ready;
    private volatile BillingClientStateListener stateListener;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResult.OK));
    }

    /** The service connection drops: the client is no longer ready and the last listener is told. */
    public void endConnection() {
        ready = false;
        if (stateListener != null) {
            stateListener.onBillingServiceDisconnected();
        }
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            // There is no store, so no purchase is ever updated and the listener is never called.
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
