/*
 * Fetches a URL with caller-given request headers on AsyncTask's background thread and parses the
 * whole response body as one JSON object. Any I/O or parse failure is logged as a warning and
 * yields null, so null is the only failure signal.
 */
package com.zenbevio.unitysocial.communication;

import android.os.AsyncTask;

import com.zenbevio.unitysocial.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a bundle manifest in the background. The result is the parsed JSONObject, or null
 * when the request fails or the body is not JSON.
 */
public class ManifestDownloadTask extends AsyncTask<Void, Void, Object> {
  private final URL url;
  private final Map<String, String> headers;

  public ManifestDownloadTask(URL url, Map<String, String> headers) {
    this.url = url;
    this.headers = headers;
  }

  @Override
  protected Object doInBackground(Void... params) {
    try {
      URLConnection connection = url.openConnection();
      // Headers must be set before getInputStream opens the connection; the map must not be null,
      // and an empty map sends no extra headers.
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      try (InputStream in = connection.getInputStream()) {
        // The whole body is read into memory as UTF-8; a body whose top level is not an object,
        // such as an array, throws JSONException and the result is null.
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    } catch (IOException | JSONException e) {
      Logger.warning("Manifest download from " + url + " failed: " + e.getMessage());
      return null;
    }
  }
}
