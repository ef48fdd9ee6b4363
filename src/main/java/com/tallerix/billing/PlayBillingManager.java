/*
 * Wraps a Play Billing client so a caller can register a purchase listener, build the client with
 * pending purchases enabled, and connect, with up to three delayed reconnects after disconnects.
 * Calls must go setListener, then build, then startConnection, because startConnection uses the
 * client that build creates. An internal state listener drops repeated callbacks and passes setup
 * results to the caller's listener on a three-thread pool, which also runs the retry waits.
 */
package com.tallerix.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayBillingManager {
    private static final String TAG = "Unity";
    private final BillingClient.Builder billingClientBuilder;
    private final Context context;
    private final ExecutorService executorService;
    private BillingClient billingClient;
    private BillingClientStateListener unityListener;
    private BillingClientStateListener localListener;
    /**
     * Counts retries over this instance's whole life; after the third, later disconnects are
     * logged but no reconnect is scheduled.
     */
    private int retryAttempts = 0; // Counter for retry attempts
    private static final int maxRetry = 3;

    public PlayBillingManager(final Context context) {
        this.context = context;
        this.executorService = Executors.newFixedThreadPool(3);
        this.billingClientBuilder = BillingClient.newBuilder(context);
    }

    public static PlayBillingManager getInstance(Context context) {
        // Returns a new instance on every call, not a shared one.
        return new PlayBillingManager(context);
    }

    public void setListener(PurchasesUpdatedListener listener) {
        billingClientBuilder.setListener(listener);
    }

    public PlayBillingManager build() {
        this.billingClient = billingClientBuilder.enablePendingPurchases().build();
        return this;
    }

    public BillingClient startConnection(BillingClientStateListener listener) {
        this.unityListener = listener;
        // A ready client is returned without reconnecting, but the listener is still stored for
        // later reconnects.
        if (billingClient.isReady()) return billingClient;
        if (localListener == null) {
            // Built once and reused by reconnects, so its isConnected flag carries across attempts
            // and results go to the listener from this first call.
            this.localListener = new BillingClientStateListener() {
                private boolean isConnected = false;
                @Override
                public void onBillingServiceDisconnected() {
                    // Ignores disconnects that come before setup finishes, and clears the flag so
                    // one disconnect schedules only one retry.
                    if (!isConnected) return;
                    isConnected = false;
                    Log.e(TAG, "PlayBillingManager service disconnected");
                    retryBillingServiceConnection();

                }
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (isConnected) return;
                    // Marks the client as connected whatever the response code, so only the first
                    // result after each disconnect is passed on.
                    isConnected = true;
                    executorService.execute(() -> {
                        // Pass the result to the Unity listener
                        listener.onBillingSetupFinished(result);
                    });
                    Log.d(TAG, "PlayBillingManager service connected");
                }
            };
        }
        billingClient.startConnection(localListener);
        return billingClient;
    }

    private void reconnectToPlayBillingService() {
        Log.d(TAG, "Reconnecting to Play Billing Service");
        if (unityListener != null) {
            startConnection(unityListener);
        }
    }
    private void retryBillingServiceConnection() {
        if(retryAttempts < maxRetry) {
            retryAttempts++;
            Log.d(TAG, "Retrying connection to Play Billing Service: Attempt " + retryAttempts);
            executorService.execute(() -> {
                try {
                    // A fixed 3-second wait runs on a pool thread; if interrupted, this attempt
                    // never reconnects.
                    Thread.sleep(3000);  // Wait for 3 seconds before retrying
                    reconnectToPlayBillingService();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Retry interrupted", e);
                }
            });
        }
    }
}
