package com.zenbevio.unitysocial.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.ActivityProvider;
import com.zenbevio.unitysocial.log.Logger;

/**
 * A helper for determining whether a connection to the internet is available.
 * This class provides a blocking call {@link #waitForConnection(long)}, which
 * will wait for a connection.  It also sends a local broadcast when the
 * connection state changes.
 * <p>
 * The class maintains a single instance, accessed through {@link #getInstance()}.
 */
public class ConnectivityWaiter {
  /**
   * Set only once an activity is available, so each later call retries the registration until one
   * exists.
   */
  private boolean receiverRegistered = false;
  private volatile boolean connected = false;
  private final Object lock = new Object();

  // The connectivity receiver has three responsibilities
  // 1.  Keep track of the connectivity status, which we use for determining
  //     whether we need to block at all in waitForConnection
  // 2.  Notify any waiting threads on this lock that there's a connection
  // 3.  Notify any connectivity listeners that we've either gotten a 
  //     connection or lost one.
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      connected = isNetworkAvailable(context);
      Logger.debug("Connectivity changed: " + connected);
      if (connected) {
        Logger.debug("Notifying waiting threads.");
        // Only a gained connection wakes waiters. Threads blocked without a timeout stay blocked
        // through a loss.
        synchronized (lock) {
          lock.notifyAll();
        }
      }
      Logger.debug("Notifying connection listeners.");
      // Listeners hear about both gains and losses, with the new state in the CONNECTED extra.
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
      Intent connectionIntent = new Intent("com.zenbevio.unitysocial.communication.CONNECTIVITY_CHANGED");
      connectionIntent.putExtra("com.zenbevio.unitysocial.communication.CONNECTED", connected);
      broadcastManager.sendBroadcast(connectionIntent);
    }
  };

  public static ConnectivityWaiter getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The holder class defers creating the instance until the first getInstance call, and class
   * initialization creates it only once.
   */
  private static class InstanceHolder {
    private static final ConnectivityWaiter INSTANCE = new ConnectivityWaiter();
  }

  private ConnectivityWaiter() {}

  /**
   * Synchronized on the instance rather than on lock, so concurrent first callers register once
   * without holding up waiting threads.
   */
  private synchronized void registerReceiver() {
    if (!receiverRegistered) {
      Activity activity = ActivityProvider.getActivity();
      if (activity != null) {
        receiverRegistered = true;
        Context context = activity.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver runs on a thread of its own, so it can wake a wait on the main thread.
        HandlerThread receiverThread = new HandlerThread("ConnectivityWaiter");
        receiverThread.start();
        context.registerReceiver(connectivityReceiver, intentFilter, null,
            new Handler(receiverThread.getLooper()));
        // Seeds the state so the first wait does not depend on a broadcast arriving.
        connected = isNetworkAvailable(context);
      }
    }
  }

  /**
   * Blocks the current thread while waiting for a connection.
   * @param timeoutMs The maximum time to wait
   */
  public void waitForConnection(long timeoutMs) {
    // The receiver is registered lazily on first use.
    registerReceiver();
    try {
      synchronized (lock) {
        // If we have a connection, or no receiver that could report one, we wait with a timeout.
        if (connected || !receiverRegistered) {
          Logger.debug("Waiting with timeout: " + timeoutMs);
          // With a connection this is a timed delay, and a connectivity broadcast can end it
          // early.
          lock.wait(timeoutMs);

        // If we don't have a connection, we wait until the receiver
        // reports one.
        } else {
          Logger.debug("No connection - waiting without timeout.");
          lock.wait();
        }
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait early. The flag is restored so that the caller can see it.
      Logger.warning("Wait interrupted.");
      Thread.currentThread().interrupt();
    }
  }

  public boolean isConnected() {
    registerReceiver();
    return connected;
  }

  private boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
}
