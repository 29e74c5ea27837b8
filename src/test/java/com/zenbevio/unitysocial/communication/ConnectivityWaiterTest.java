/*
 * Checks the single ConnectivityWaiter end to end: a timed wait before any Activity exists, then a
 * wait on the test thread that must survive a reported loss and end on a reported gain. Another
 * thread drives the changes and records the waiting thread's state in between, while a local
 * broadcast receiver collects the connected flags the waiter forwards. Last, it times a wait made
 * while already connected.
 */
package com.zenbevio.unitysocial.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.ActivityProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The waiter keeps one instance for the whole JVM, so its whole job is checked in one test, in
 * a JVM of its own (surefire's reuseForks is false).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityWaiterTest {

  @Test
  public void waitsForConnectionAndForwardsChanges() throws Exception {
    // The instance is shared across the JVM, so state from this first wait carries into the steps
    // below.
    ConnectivityWaiter waiter = ConnectivityWaiter.getInstance();
    // Before an activity exists no receiver can report a connection, so the wait is a timed one.
    Thread early = new Thread(() -> waiter.waitForConnection(100));
    // A daemon thread cannot keep the JVM alive if the wait never returns, and the join gives up
    // after 5 s.
    early.setDaemon(true);
    early.start();
    early.join(5000);
    assertFalse(early.isAlive());

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityProvider.setActivity(activity);
    Context context = activity.getApplicationContext();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the device look offline for every broadcast that follows.
    shadowOf(connectivityManager).setActiveNetworkInfo(null);
    final List<Boolean> heard = new ArrayList<>();
    // Collects the connected flag of each change the waiter forwards as a local broadcast; the
    // action and extra names are given as plain strings.
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent.getBooleanExtra("com.zenbevio.unitysocial.communication.CONNECTED", false));
      }
    }, new IntentFilter("com.zenbevio.unitysocial.communication.CONNECTIVITY_CHANGED"));
    assertFalse(waiter.isConnected());

    // The wait runs on the main thread, as BundleLoader's retries do, while another thread sends
    // the changes: a loss does not end it, a gain does.
    Thread mainThread = Thread.currentThread();
    // One-element array so the sender thread can hand back the state it saw.
    Thread.State[] afterLoss = {null};
    Thread sender = new Thread(() -> {
      try {
        // The first sleep gives the test thread time to enter its wait before any change is sent.
        Thread.sleep(300);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(500);
        // Read 500 ms after the loss; WAITING shows the test thread is still blocked with no
        // timeout on it.
        afterLoss[0] = mainThread.getState();
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // If the gain did not end the wait within 5 s, the interrupt ends it and the assertion
        // below fails.
        Thread.sleep(5000);
        mainThread.interrupt(); // ends a wait that the gain did not end
      } catch (InterruptedException e) {
        // The wait ended in time.
      }
    });
    sender.start();
    waiter.waitForConnection(100);
    // Thread.interrupted both reads and clears the flag, so a fallback interrupt cannot leak into
    // later steps.
    assertFalse("the gain ended the wait", Thread.interrupted());
    // Wakes the sender from its 5 s sleep so the join returns at once.
    sender.interrupt();
    sender.join();
    assertEquals(Thread.State.WAITING, afterLoss[0]);
    // Forwarded broadcasts are delivered through the main looper, so it is run until both changes
    // are heard, for up to about 5 s.
    for (int i = 0; heard.size() < 2 && i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(waiter.isConnected());
    // The loss must be forwarded as false before the gain as true.
    assertEquals(Arrays.asList(false, true), heard);

    long start = System.nanoTime();
    waiter.waitForConnection(300);
    long waitedMs = (System.nanoTime() - start) / 1000000;
    // Even when connected, the wait is expected to last about the timeout given, 300 ms, with
    // slack for slow machines.
    assertTrue("waited " + waitedMs + " ms", waitedMs >= 250 && waitedMs < 3000);
  }
}
