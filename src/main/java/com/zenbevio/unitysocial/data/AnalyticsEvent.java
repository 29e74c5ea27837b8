/*
 * Names the download milestones passed to Analytics.track, whose log line shows the constant's
 * name.
 */
package com.zenbevio.unitysocial.data;

/**
 * The events that the library tracks through {@link Analytics}.
 */
public enum AnalyticsEvent {
  MANIFEST_DOWNLOAD_START,
  MANIFEST_DOWNLOAD_SUCCESS,
  MANIFEST_DOWNLOAD_FAILURE,
  ASSET_DOWNLOAD_START,
  ASSET_DOWNLOAD_SUCCESS,
  ASSET_DOWNLOAD_FAILURE
}
