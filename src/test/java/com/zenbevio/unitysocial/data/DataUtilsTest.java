/*
 * Checks that a JSON object survives bundleFromJson followed by toJson with its keys, nesting and
 * value types intact, including long, double, boolean, empty array, arrays of objects and arrays
 * of strings.
 */
package com.zenbevio.unitysocial.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

  @Test
  public void jsonRoundTripKeepsShapesAndTypes() throws Exception {
    JSONObject json = new JSONObject("{'m': 'main.js', 'disabled': true, 'n': 12345678901, 'x': 1.5,"
        + " 's': {'analytics_server': 'a'}, 'e': [],"
        + " 'f': [{'lf': 'a', 'r': 2, 'p': ['android', 'ios']}, {'lf': 'b'}]}");

    // The result is re-parsed from its text so the comparisons are on values as a fresh parser
    // reads them.
    JSONObject back = new JSONObject(DataUtils.toJson(DataUtils.bundleFromJson(json)).toString());

    assertEquals(json.length(), back.length());
    for (String key : new String[] {"m", "disabled", "n", "x"}) {
      // n exceeds an int and must come back equal as a Long, and x as a Double.
      assertEquals(key, json.get(key), back.get(key));
    }
    assertEquals("a", back.getJSONObject("s").getString("analytics_server"));
    // An empty array must survive as an empty array, although it passes through the string-list
    // branch.
    assertEquals(0, back.getJSONArray("e").length());
    JSONObject entry = back.getJSONArray("f").getJSONObject(0);
    // Numbers inside objects nested in an array keep their Integer type.
    assertEquals(2, entry.get("r"));
    assertEquals("ios", entry.getJSONArray("p").getString(1));
    assertEquals("b", back.getJSONArray("f").getJSONObject(1).getString("lf"));
  }
}
