/*
 * Checks the billing manager against the engine's listener. Each setup result is queued with the
 * thread that delivered it, so a test can wait for it with a timeout and see where it ran. One
 * test connects and asks again; the other drops the connection repeatedly and expects one
 * reconnect per drop, three at most. Before each test, setUp gives the manager a purchases
 * listener and calls build.
 */
package com.tallerix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manager driven as the game engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingManagerTest {
    /** The engine's listener: each setup result arrives here with the thread that gave it. */
    private final LinkedBlockingQueue<Thread> setups = new LinkedBlockingQueue<>();
    private final BillingClientStateListener engineListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Response code 0 is the only setup result these tests expect.
            assertEquals(0, billingResult.getResponseCode());
            setups.add(Thread.currentThread());
        }

        @Override
        public void onBillingServiceDisconnected() {
        }
    };
    private PlayBillingManager manager;

    @Before
    public void setUp() {
        manager = PlayBillingManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setListener(new PurchasesUpdatedListener() {
        });
        manager.build();
    }

    @Test
    public void connectsAndAnswersOnAPoolThreadOnce() throws InterruptedException {
        BillingClient client = manager.startConnection(engineListener);

        assertTrue(client.isReady());
        Thread setupThread = setups.poll(2, TimeUnit.SECONDS);
        // The answer arrives on another thread whose name starts with pool-, the way an executor's
        // default threads are named.
        assertNotSame(Thread.currentThread(), setupThread);
        assertTrue(setupThread.getName().startsWith("pool-"));

        // Starting again while connected returns the same client and delivers no further setup
        // within half a second.
        assertSame(client, manager.startConnection(engineListener));
        assertNull(setups.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reconnectsAfterEachDropOncePerConnectionAndAtMostThreeTimes() throws InterruptedException {
        BillingClient client = manager.startConnection(engineListener);
        assertNotNull(setups.poll(2, TimeUnit.SECONDS));

        for (int retry = 1; retry <= 3; retry++) {
            // After each drop, a reconnect delivers its setup within five seconds and leaves the
            // client ready again.
            client.endConnection();
            // A second drop of the same connection is not a retry of its own.
            client.endConnection();
            assertFalse(client.isReady());
            assertNotNull("retry " + retry, setups.poll(5, TimeUnit.SECONDS));
            assertTrue(client.isReady());
        }

        // A fourth drop gets no reconnect: after four seconds no setup has arrived and the client
        // stays not ready.
        client.endConnection();
        assertNull(setups.poll(4, TimeUnit.SECONDS));
        assertFalse(client.isReady());
    }
}
