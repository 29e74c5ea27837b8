/*
 * Turns each tracked event into one info line in the library log, holding a single shared instance
 * with a private constructor.
 */
package com.zenbevio.unitysocial.data;

import com.zenbevio.unitysocial.log.Logger;

import java.util.Map;

/**
 * Records the library's events. No server is named for them, so each event is written to the
 * log with its attributes.
 * <p>
 * The class maintains a single instance, accessed through {@link #getInstance()}.
 */
public class Analytics {
  private static final Analytics INSTANCE = new Analytics();

  public static Analytics getInstance() {
    return INSTANCE;
  }

  private Analytics() {}

  public void track(AnalyticsEvent event, Map<String, Object> attributes) {
    // The attributes print through Map.toString, so an entry asset to a.txt appears as asset=a.txt
    // in the line.
    Logger.info("Analytics event: " + event + " " + attributes);
  }
}
