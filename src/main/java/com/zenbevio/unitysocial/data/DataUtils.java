/*
 * Static helpers that turn parsed JSON into nested Android Bundles and back, hash a file's bytes
 * as hex MD5, and turn a pair of nanosecond readings into whole milliseconds. The two JSON
 * conversions are meant to be used as a pair: toJson walks Bundles and lists made by
 * bundleFromJson, so the round trip keeps the shape of the data.
 */
package com.zenbevio.unitysocial.data;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and Bundles, checksums and timing.
 */
public class DataUtils {

  /**
   * Converts a JSON object to a Bundle. Objects become Bundles, arrays of objects lists of
   * Bundles and other arrays lists of strings; strings, numbers and booleans keep their types.
   */
  public static Bundle bundleFromJson(JSONObject jsonObject) throws JSONException {
    Bundle bundle = new Bundle();
    Iterator<String> keys = jsonObject.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Values of other types, such as JSONObject.NULL, match no branch below and are dropped
      // without a key in the Bundle.
      Object value = jsonObject.get(key);
      if (value instanceof JSONObject) {
        bundle.putBundle(key, bundleFromJson((JSONObject) value));
      } else if (value instanceof JSONArray) {
        JSONArray array = (JSONArray) value;
        // Only the first element picks the list type: an empty array becomes an empty string list,
        // and an array that starts with an object but holds a non-object later throws from
        // getJSONObject.
        if (array.length() > 0 && array.get(0) instanceof JSONObject) {
          ArrayList<Parcelable> bundles = new ArrayList<Parcelable>();
          for (int i = 0; i < array.length(); i++) {
            bundles.add(bundleFromJson(array.getJSONObject(i)));
          }
          bundle.putParcelableArrayList(key, bundles);
        } else {
          ArrayList<String> strings = new ArrayList<String>();
          for (int i = 0; i < array.length(); i++) {
            // getString turns numbers and booleans into their text, so a mixed array comes back as
            // strings only.
            strings.add(array.getString(i));
          }
          bundle.putStringArrayList(key, strings);
        }
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        bundle.putLong(key, (Long) value);
      } else if (value instanceof Double) {
        bundle.putDouble(key, (Double) value);
      } else if (value instanceof String) {
        bundle.putString(key, (String) value);
      }
    }
    return bundle;
  }

  /**
   * Converts a Bundle made by {@link #bundleFromJson(JSONObject)} back to JSON.
   */
  public static JSONObject toJson(Bundle bundle) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    for (String key : bundle.keySet()) {
      // Each value goes through toJsonValue so nested Bundles and lists are rebuilt recursively;
      // primitives and strings pass through unchanged.
      jsonObject.put(key, toJsonValue(bundle.get(key)));
    }
    return jsonObject;
  }

  private static Object toJsonValue(Object value) throws JSONException {
    if (value instanceof Bundle) {
      return toJson((Bundle) value);
    }
    // Both the Parcelable list of Bundles and the string list are Lists, so one branch rebuilds
    // both kinds of array.
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object item : (List<?>) value) {
        array.put(toJsonValue(item));
      }
      return array;
    }
    return value;
  }

  /**
   * @return  The lower-case hex MD5 of the file's bytes, or an empty string when it can't be read.
   */
  public static String md5(File file) {
    try {
      // The whole file is read into memory before hashing.
      byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // %02x formats each signed byte as two unsigned hex digits, so a 16-byte digest always
        // gives 32 characters, for example 0x0a as 0a.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      // The empty string never equals a real 32-character digest, so a failed read cannot match an
      // expected checksum.
      return "";
    }
  }

  public static long durationMs(long startNanos, long endNanos) {
    // Integer division truncates, so 2,999,999 ns gives 2 ms; a later start gives a negative
    // result.
    return (endNanos - startNanos) / 1000000;
  }
}
