package com.zenbevio.unitysocial.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenbevio.unitysocial.ActivityProvider;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs BundleLoader against a local HTTP server whose pages and request counts the tests set and
 * read, checking what lands under the storage folder, the loader's reported state and the
 * analytics lines in the log.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleLoaderTest {
  private static final String MAIN_MD5 = "fad58de7366495db4650cfefac2fcd61"; // of "main"
  /**
   * Single quotes are accepted by the org.json parser. As the tests show, m names the main file, b
   * is the folder of the remote files next to the manifest, f lists files with local path lf and
   * remote name rf, md5 lets a cached copy be reused, and r adds per-file retries.
   */
  private static final String MANIFEST = "{'m': 'main.js', 'b': 'files/', 'id': 'bundle-1', 'v': '2',"
      + " 's': {'analytics_server': 'https://analytics.invalid'},"
      + " 'f': [{'lf': 'main.js', 'rf': 'main.js', 'md5': '" + MAIN_MD5 + "', 'r': 1, 'p': ['android', 'ios']},"
      + " {'lf': 'img/logo.txt', 'rf': 'logo.txt'}]}";

  /**
   * Maps a request path to the body served for it; a path with no entry gets a 404.
   */
  private final Map<String, String> pages = new ConcurrentHashMap<>();
  /**
   * Counts requests per path; concurrent because the server's threads update it while the test
   * thread reads it.
   */
  private final Map<String, Integer> requests = new ConcurrentHashMap<>();
  /**
   * Written on a server thread and read by the test thread, hence volatile.
   */
  private volatile String tokenHeader;
  private HttpServer server;
  private String storage;

  @Before
  public void setUp() throws Exception {
    ActivityProvider.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    // Port 0 makes the system pick a free port, which url() reads back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Counting comes before the page lookup, so 404 responses are counted too.
      requests.merge(path, 1, Integer::sum);
      if (path.endsWith(".json")) {
        tokenHeader = exchange.getRequestHeaders().getFirst("X-Token");
      }
      String page = pages.get(path);
      if (page == null) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    pages.put("/manifest.json", MANIFEST);
    pages.put("/files/main.js", "main");
    pages.put("/files/logo.txt", "logo");
    // Storage is taken from a fresh default config, so it names the same folder every loader in a
    // test writes to.
    storage = config("/manifest.json").storageDir;
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private BundleLoader.LoaderConfig config(String path) {
    BundleLoader.LoaderConfig config = new BundleLoader.LoaderConfig();
    config.sourceUrl = url(path);
    // No retries by default, so each failing request is made once unless a test raises the count.
    config.maxRetries = 0;
    return config;
  }

  private BundleLoader load(BundleLoader.LoaderConfig config) throws InterruptedException {
    BundleLoader loader = new BundleLoader(config);
    boolean[] done = {false};
    loader.load(() -> done[0] = true);
    // Runs queued main-looper work and polls for the callback for up to 2000 rounds of 10 ms,
    // about 20 s.
    for (int i = 0; !done[0] && i < 2000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A load that never calls back fails here instead of hanging the test.
    assertTrue("the load called back", done[0]);
    return loader;
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(storage, path).toPath()), StandardCharsets.UTF_8);
  }

  private int requestsOf(String path) {
    return requests.getOrDefault(path, 0);
  }

  @Test
  public void networkLoadFetchesFilesIntoCurrent() throws Exception {
    BundleLoader.LoaderConfig config = config("/manifest.json");
    // The header must be copied into the manifest request, checked against what the server
    // recorded.
    config.requestHeaders.put("X-Token", "secret");
    BundleLoader loader = load(config);

    assertNull(loader.getError());
    assertEquals("secret", tokenHeader);
    assertEquals("main", read("current/main.js"));
    assertEquals("logo", read("current/img/logo.txt"));
    // A successful network load also keeps the manifest in current for a later cache-first load.
    assertTrue(new File(storage, "current/cached_manifest.json").exists());
    assertEquals(storage + "/current/main.js", loader.getMainBundlePath());
    assertFalse(loader.isUsingCache());
    // The details carry the manifest URL under __sourceURL and the local bundle folder under l.
    assertEquals(url("/manifest.json"), loader.getBundleDetails().getString("__sourceURL"));
    assertEquals(storage + "/current", loader.getBundleDetails().getString("l"));
    // Reading the bundle details.
    assertEquals("bundle-1", BundleLoader.getId(loader.getBundleDetails()));
    assertEquals("2", BundleLoader.getVersion(loader.getBundleDetails()));
    assertEquals("https://analytics.invalid", BundleLoader.getAnalyticsServer(loader.getBundleDetails()));
    assertFalse(BundleLoader.isDisabled(loader.getBundleDetails()));
  }

  @Test
  public void cacheFirstLoadUsesCachedManifestAndReusesFilesByChecksum() throws Exception {
    // A first load fills current and its cached manifest; the counts are then cleared so only the
    // second load is measured.
    load(config("/manifest.json"));
    requests.clear();

    BundleLoader.LoaderConfig config = config("/manifest.json");
    config.cacheFirst = true;
    BundleLoader loader = load(config);

    assertNull(loader.getError());
    assertTrue(loader.isUsingCache());
    // The cache-first load must not fetch the manifest, and main.js, whose md5 matches the stored
    // file, is reused, while logo.txt, which has no md5, is fetched again.
    assertEquals(0, requestsOf("/manifest.json"));
    assertEquals(0, requestsOf("/files/main.js"));
    assertEquals(1, requestsOf("/files/logo.txt"));
    assertEquals("main", read("current/main.js"));
    assertEquals(storage + "/current/main.js", loader.getMainBundlePath());

    // Removing the cached manifest must delete its file from current.
    loader.removeCachedManifest();
    assertFalse(new File(storage, "current/cached_manifest.json").exists());
  }

  @Test
  public void cacheFirstLoadIgnoresCacheOfAnotherUrl() throws Exception {
    // The cache belongs to the manifest URL: a different URL with the same content still fetches
    // over the network.
    load(config("/manifest.json"));
    pages.put("/other.json", MANIFEST);

    BundleLoader.LoaderConfig config = config("/other.json");
    config.cacheFirst = true;
    BundleLoader loader = load(config);

    assertNull(loader.getError());
    assertFalse(loader.isUsingCache());
    assertEquals(1, requestsOf("/other.json"));
  }

  @Test
  public void disabledManifestDownloadsNothingAndRemovesCache() throws Exception {
    load(config("/manifest.json"));
    requests.clear();
    // A disabled manifest still lists a file, so the test can show that nothing is downloaded.
    pages.put("/manifest.json", "{'m': 'main.js', 'disabled': true, 'f': [{'lf': 'a.txt', 'rf': 'logo.txt'}]}");

    BundleLoader loader = load(config("/manifest.json"));

    assertNull(loader.getError());
    assertTrue(BundleLoader.isDisabled(loader.getBundleDetails()));
    assertNull(BundleLoader.getAnalyticsServer(loader.getBundleDetails()));
    // No file request is made and the earlier cached manifest is removed.
    assertEquals(0, requestsOf("/files/logo.txt"));
    assertFalse(new File(storage, "current/cached_manifest.json").exists());
  }

  @Test
  public void mainBundleIsStoredLocallyOnlyWhenAsked() throws Exception {
    // The main entry is an absolute URL here, so whether it is stored depends only on
    // storeMainLocally.
    pages.put("/manifest.json", "{'m': '" + url("/files/main.js") + "', 'b': 'files/', 'f': []}");
    BundleLoader.LoaderConfig config = config("/manifest.json");
    config.storeMainLocally = true;
    BundleLoader loader = load(config);

    assertNull(loader.getError());
    // With storeMainLocally the main file lands in current/static under its own name.
    assertEquals(storage + "/current/static/main.js", loader.getMainBundlePath());
    assertEquals("main", read("current/static/main.js"));

    // With the default config the main path stays the remote URL.
    assertEquals(url("/files/main.js"), load(config("/manifest.json")).getMainBundlePath());
  }

  @Test
  public void manifestFailuresEndInAnError() throws Exception {
    load(config("/manifest.json"));
    requests.clear();
    pages.remove("/manifest.json");
    BundleLoader.LoaderConfig config = config("/manifest.json");
    // One retry means the missing manifest is requested twice in all.
    config.maxRetries = 1;
    BundleLoader loader = load(config);

    assertEquals("Failed to download manifest from " + url("/manifest.json"), loader.getError());
    assertEquals(2, requestsOf("/manifest.json"));
    // The failed load leaves the last good bundle in current.
    assertEquals("main", read("current/main.js"));

    BundleLoader.LoaderConfig malformed = config("/manifest.json");
    // A URL with no scheme fails before any request and gives an error starting with Malformed
    // manifest URL.
    malformed.sourceUrl = "nowhere/manifest.json";
    assertTrue(load(malformed).getError().startsWith("Malformed manifest URL: "));
  }

  @Test
  public void fileFailuresEndInAnErrorWithoutRotation() throws Exception {
    // Per-file r of 1 makes the missing file be requested twice.
    pages.put("/manifest.json", "{'m': 'main.js', 'b': 'files/', 'f': [{'lf': 'gone.txt', 'rf': 'gone.txt', 'r': 1}]}");
    BundleLoader loader = load(config("/manifest.json"));

    assertEquals("Fetching asset " + url("/files/gone.txt") + " failed", loader.getError());
    assertEquals(2, requestsOf("/files/gone.txt"));
    // A file failure leaves the partial download in new and does not create current.
    assertTrue(new File(storage, "new").exists());
    assertFalse(new File(storage, "current").exists());

    // A local path that climbs out with .. is rejected and nothing is written outside storage.
    pages.put("/manifest.json", "{'m': 'main.js', 'b': 'files/', 'f': [{'lf': '../x', 'rf': 'logo.txt'}]}");
    assertEquals("Invalid local path for file: ../x", load(config("/manifest.json")).getError());
    assertFalse(new File(storage, "x").exists());
  }

  @Test
  public void downloadsAreTracked() throws Exception {
    // One good and one missing file, so both the success and the failure asset events occur in a
    // single load.
    pages.put("/manifest.json", "{'m': 'main.js', 'b': 'files/', 'f': [{'lf': 'a.txt', 'rf': 'logo.txt'},"
        + " {'lf': 'b.txt', 'rf': 'gone.txt'}]}");
    load(config("/manifest.json"));

    StringBuilder log = new StringBuilder();
    // ShadowLog keeps the Log calls, so the tag used by Logger selects the library's lines.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySocial")) {
      log.append(item.msg).append('\n');
    }
    for (String event : new String[] {"MANIFEST_DOWNLOAD_START", "MANIFEST_DOWNLOAD_SUCCESS",
        "ASSET_DOWNLOAD_START", "ASSET_DOWNLOAD_SUCCESS", "ASSET_DOWNLOAD_FAILURE"}) {
      assertTrue(event + " in " + log, log.toString().contains("Analytics event: " + event + " "));
    }
    // The attributes include the asset's local path, printed by Map.toString as asset=a.txt.
    assertTrue(log.toString().contains("asset=a.txt"));
  }
}
