/*
 * Runs the billing manager once without assertions and prints what happens: it connects, the
 * service connection drops, and the run waits up to ten seconds for the manager's reconnect to
 * deliver a second setup result.
 */
package com.tallerix.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the game engine: connects to billing, loses the service and hears the manager reconnect. */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        // Two counts, for the first setup and the one after the drop; the await succeeds only once
        // both have arrived.
        CountDownLatch setups = new CountDownLatch(2);
        PlayBillingManager manager = PlayBillingManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setListener(new PurchasesUpdatedListener() {
        });
        manager.build();
        BillingClient client = manager.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                System.out.println("Billing setup finished, response code " + billingResult.getResponseCode() + ", on " + Thread.currentThread().getName());
                setups.countDown();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // The first setup result arrives on another thread, so the pause lets it print before the
        // drop is announced.
        Thread.sleep(500);
        System.out.println("The billing service drops");
        // This drops the connection as a lost service would. The engine's own
        // onBillingServiceDisconnected does nothing, so any second setup here comes from the
        // manager reconnecting.
        client.endConnection();
        if (!setups.await(10, TimeUnit.SECONDS)) {
            System.out.println("No reconnect");
        }
    }
}
