/*
 * Keeps one process-wide Activity in a static field; it must be set before code that reads it,
 * such as the prefetch directory lookup, or those readers get null.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;

/**
 * Holds the running Activity, which the library's caller hands in. Null until then.
 */
public class ActivityProvider {
  private static Activity activity;

  public static Activity getActivity() {
    return activity;
  }

  public static void setActivity(Activity activity) {
    ActivityProvider.activity = activity;
  }
}
