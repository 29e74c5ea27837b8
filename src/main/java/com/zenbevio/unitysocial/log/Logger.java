/*
 * Sends the library's messages to Android's log at four levels under one fixed tag, which tests
 * use to find them.
 */
package com.zenbevio.unitysocial.log;

import android.util.Log;

/**
 * Writes the library's messages to Android's log under one tag.
 */
public class Logger {
  private static final String TAG = "UnitySocial";

  public static void debug(String message) {
    Log.d(TAG, message);
  }

  public static void info(String message) {
    Log.i(TAG, message);
  }

  public static void warning(String message) {
    Log.w(TAG, message);
  }

  public static void error(String message) {
    Log.e(TAG, message);
  }
}
