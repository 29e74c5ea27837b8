package com.zenbevio.unitysocial.communication;

import android.os.Bundle;

import com.zenbevio.unitysocial.data.Analytics;
import com.zenbevio.unitysocial.data.AnalyticsEvent;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.data.UnitySocialFileUtils;
import com.zenbevio.unitysocial.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the logic for managing the main bundle.  It will
 * download the latest main bundle and all of its resources, or use a cached
 * copy from disk.
 */
public class BundleLoader {

  /**
   * One file entry from the manifest. lf and rf are required. r, md5 and p are optional, so a bare
   * entry gets zero retries (one attempt) and no checksum.
   */
  private static class ResourceEntry {
    String localPath;
    String url;
    List<String> platforms;
    String md5 = null;
    int retries = 0;
    String assetName;

    static ResourceEntry fromJson(JSONObject jsonObject) throws JSONException {
      ResourceEntry entry = new ResourceEntry();
      entry.localPath = jsonObject.getString("lf");
      entry.assetName = entry.localPath;
      entry.url = jsonObject.getString("rf");
      if (jsonObject.has("r")) {
        entry.retries = jsonObject.getInt("r");
      }
      if (jsonObject.has("md5")) {
        entry.md5 = jsonObject.getString("md5");
      }
      List<String> platforms = new ArrayList<String>();
      if (jsonObject.has("p")) {
        JSONArray jsonPlatforms  = jsonObject.getJSONArray("p");
        int count = jsonPlatforms.length();
        for (int i = 0; i < count; i++) {
          platforms.add(jsonPlatforms.getString(i));
        }
      }
      entry.platforms = platforms;
      return entry;
    }

    @Override
    public String toString() {
      return "Local File: " + localPath +
        " MD5: " + md5 +
        " Retries: " + retries +
        " Platforms: " + platforms;
    }
  }

  // Runs the callback once this runnable has been called n times.
  private static class CountdownRunnable implements Runnable {
    /**
     * The callback fires once, on the call that brings count to exactly zero. Further calls go
     * negative and never fire it again, and a starting count of zero never fires it.
     */
    private int count = 0;
    private Runnable callback;

    CountdownRunnable(Runnable callback, int count) {
      this.callback = callback;
      this.count = count;
    }

    @Override
    public void run() {
      count--;
      if (count == 0) {
        callback.run();
      }
    }
  }

  public static class LoaderConfig {
    public String sourceUrl;
    public boolean cacheFirst = false;
    public int maxRetries = -1;
    public String storageDir = UnitySocialFileUtils.getPrefetchDirectory();
    public Map<String, String> requestHeaders = new HashMap<String, String>();
    public boolean storeMainLocally = false;
  }

  // The url of the bundle manifest.
  private String manifestUrl;

  // When this flag is true, we use a valid cached manifest from disk if there
  // is one, and only download the manifest when there isn't.  When it's false,
  // we always hit the network to get the latest manifest.
  private boolean cacheFirst;

  // The max number of retries when downloading the bundle manifest.  -1 for
  // no limit.
  private int maxRetries;

  // The directory for the bundle and its assets.  All content is stored under
  // new, current and old folders within this directory.  The folders are
  // rotated so that new becomes current and current becomes old.
  private String storageDir;

  // Headers that we attach to the manifest request.
  private Map<String, String> requestHeaders;

  // Whether the loader should cache the main bundle file along
  // with assets.
  private final boolean storeMainLocally;

  private Bundle bundleDetails;
  private List<ResourceEntry> resources;
  private boolean usingCache = false;
  private String errorMessage = null;
  private String mainBundlePath;

  public BundleLoader(LoaderConfig config) {
    this.manifestUrl = config.sourceUrl;
    this.cacheFirst = config.cacheFirst;
    this.maxRetries = config.maxRetries;
    this.storageDir = config.storageDir;
    this.requestHeaders = config.requestHeaders;
    this.storeMainLocally = config.storeMainLocally;
  }

  public static boolean isDisabled(Bundle bundle) {
    return bundle.getBoolean("disabled");
  }

  public static String getId(Bundle bundle) {
    return bundle.getString("id");
  }

  public static String getVersion(Bundle bundle) {
    return bundle.getString("v");
  }

  public static String getAnalyticsServer(Bundle bundle) {
    Bundle settings = bundle.getBundle("s");
    return settings == null ? null : settings.getString("analytics_server");
  }


  public Bundle getBundleDetails() {
    return bundleDetails;
  }

  public boolean isUsingCache() {
    return usingCache;
  }

  public String getError() {
    return errorMessage;
  }

  public String getMainBundlePath() {
    return mainBundlePath;
  }

  /**
   * Downloads the bundle and invokes the callback when done.  After calling
   * this, you can check for any errors by calling {@link #getError()}, and read
   * the bundle details from {@link #getBundleDetails()}.
   * @param callback  Invoked once loading has finished or failed.
   */
  public void load(final Runnable callback) {
    try {
      // Promotes any new folder left by an earlier load that never reached its final rotation,
      // before this load starts filling a fresh one. Without one, current stays as it is.
      if (new File(storageDir + "/new").exists()) {
        rotateDirectories();
      }
    } catch (IOException e) {
      errorMessage = "Failed to install new bundle: " + e.getMessage();
      Logger.error(errorMessage);
      callback.run();
      return;
    }

    final Runnable finishLoad = new Runnable() {
      @Override
      public void run() {
        if (errorMessage != null) {
          callback.run();
        } else {
          try {
            // Everything was written into new, so this rotation makes it current. That matches the
            // current-folder paths already stored in mainBundlePath and the l detail. On failure,
            // new stays unrotated until the next load.
            rotateDirectories();
          } catch (IOException e) {
            errorMessage = "Failed to install new bundle: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
          }
          callback.run();
        }
      }
    };

    if (cacheFirst) {
      loadCachedManifest(new Runnable() {
        @Override
        public void run() {
          // Null means neither current nor old held a usable manifest for this url, so fall back
          // to the network.
          if (bundleDetails != null) {
            finishLoad.run();
          } else {
            loadWithoutCache(finishLoad);
          }
        }
      });
    } else {
      loadWithoutCache(finishLoad);
    }
  }

  public void loadWithoutCache(final Runnable callback) {
    downloadManifest(new Runnable() {
      @Override
      public void run() {
        if (errorMessage != null) {
          callback.run();
        } else {
          handleCachedBundle(callback);
        }
      }
    }, 0);
  }

  /**
   * Rotates the directories used for storing content.  This will eliminate
   * the older copy of the main bundle and associated resources, promote the
   * current bundle to be the old one, and promote the new bundle to be
   * current.
   * @throws IOException  If the old directory can't be removed.
   */
  private void rotateDirectories() throws IOException {
    // old must be gone before current can be renamed onto it, and current before new.
    File old = new File(storageDir + "/old");
    if (old.exists()) {
      UnitySocialFileUtils.removeDirectory(old);
    }
    File current = new File(storageDir + "/current");
    if (current.exists()) {
      current.renameTo(old);
    }
    File newDir = new File(storageDir + "/new");
    if (newDir.exists()) {
      newDir.renameTo(current);
    }
  }

  /**
   * Attempts to load and parse a cached bundle manifest from one of the
   * standard directories.  If a manifest is found, the parsed results will
   * be available in {@link #getBundleDetails()}, and {@link #isUsingCache()}
   * will be true.
   * @param callback  Invoked once we've finished loading everything.
   */
  private void loadCachedManifest(final Runnable callback) {
    String currentManifestName = storageDir + "/current/cached_manifest.json";
    boolean gotManifest =  readCachedManifest(currentManifestName);
    if (gotManifest) {
      Logger.info("Using cached current manifest.");
      usingCache = true;
      handleCachedBundle(callback);
      return;
    }

    // If we couldn't load anything from the current bundle directory, try
    // using the old directory.
    String oldManifestName = storageDir + "/old/cached_manifest.json";
    gotManifest = readCachedManifest(oldManifestName);
    if (gotManifest) {
      Logger.info("Using cached old manifest.");
      usingCache = true;
      handleCachedBundle(callback);
      return;
    }
    callback.run();
  }

  private boolean readCachedManifest(String path) {
    File manifestFile = new File(path);
    if (!manifestFile.exists()) {
      return false;
    }
    String manifestData = UnitySocialFileUtils.readFile(path, true);
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(manifestData);
      // applyManifest stores __sourceURL in bundleDetails, and it is saved along with them. A
      // cache built for another manifest url is rejected here, and a missing key counts as no
      // cache.
      String sourceUrl = jsonObject.getString("__sourceURL");
      if (!sourceUrl.equals(manifestUrl)) {
        Logger.info("Cached manifest was for the wrong url: " + sourceUrl);
        return false;
      }
    } catch (JSONException e) {
      Logger.error("Error parsing JSON: " + e.getMessage());
      return false;
    }

    return applyManifest(jsonObject);
  }

  private boolean applyManifest(JSONObject jsonObject) {
    if (jsonObject == null) {
      return false;
    }
    String mainPath;
    URL mainUrl;
    try {
      // Relative main paths resolve under current, not new, because the bundle is read only after
      // the final rotation. For example, m = "main.js" gives storageDir/current/main.js.
      URL baseUrl = new URL("file://" + getCurrentDir() + "/");
      mainUrl = new URL(baseUrl, jsonObject.getString("m"));
    } catch (JSONException e) {
      Logger.error("Missing main bundle path: " + e.getMessage());
      return false;
    } catch (MalformedURLException e) {
      Logger.error("Invalid URL in main bundle path: " + e.getMessage());
      return false;
    }

    // Reset on every apply so entries from an earlier manifest are not carried over.
    resources = new ArrayList<ResourceEntry>();
    if (mainUrl.getProtocol().equals("file")) {
      mainPath =  mainUrl.getFile();
    } else {
      // An absolute non-file m stays a remote URL unless storeMainLocally is set.
      mainPath =  mainUrl.toString();
      if (storeMainLocally) {
        ResourceEntry mainResource = new ResourceEntry();
        // Added as a resource with no md5, so it is fetched again on every load instead of being
        // reused from current or old. It gets three retries.
        mainResource.assetName = "static/main.js";
        mainResource.localPath = "static/main.js";
        mainResource.url = mainPath;
        mainResource.md5 = null;
        mainResource.retries = 3;
        resources.add(mainResource);
        mainPath = getCurrentDir() + "/" + mainResource.localPath;
      }
    }

    mainBundlePath = mainPath;

    try {
      JSONArray resourcesJsonArray = jsonObject.getJSONArray("f");
      for (int i = 0; i < resourcesJsonArray.length(); i++) {
        ResourceEntry entry = ResourceEntry.fromJson(resourcesJsonArray.getJSONObject(i));
        resources.add(entry);
      }
    } catch (JSONException e) {
      Logger.error("Error parsing manifest resources...");
      return false;
    }
    try {
      bundleDetails = DataUtils.bundleFromJson(jsonObject);
      // Records which url this manifest came from and where its files live. readCachedManifest
      // depends on the former.
      bundleDetails.putString("__sourceURL", manifestUrl);
      bundleDetails.putString("l", getCurrentDir());
    } catch (JSONException e) {
      Logger.error("Error creating bundle details...");
      return false;
    }
    return true;
  }

  private String getCurrentDir() {
    return storageDir + "/current";
  }

  private void downloadManifest(final Runnable callback, final int retryCount) {
    final long start = System.nanoTime();
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("try_count", retryCount);
    Analytics.getInstance().track(AnalyticsEvent.MANIFEST_DOWNLOAD_START, attributes);
    final URL url;
    try {
      url = new URL(manifestUrl);
    } catch (MalformedURLException e) {
      errorMessage = "Malformed manifest URL: " + e.getMessage();
      Logger.error(errorMessage);
      callback.run();
      return;
    }

    new ManifestDownloadTask(url, requestHeaders) {
      @Override
      protected void onPostExecute(Object object) {
        handleResult((JSONObject)object);
      }

      protected void handleResult(JSONObject result) {
        if (!applyManifest(result)) {
          retry();
        } else {
          Map<String, Object> attributes = new HashMap<String, Object>();
          attributes.put("try_count", retryCount);
          attributes.put("$duration", DataUtils.durationMs(start, System.nanoTime()));
          Analytics.getInstance().track(AnalyticsEvent.MANIFEST_DOWNLOAD_SUCCESS, attributes);
          callback.run();
        }
      }

      private void retry() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("try_count", retryCount);
        attributes.put("$duration", DataUtils.durationMs(start, System.nanoTime()));
        Analytics.getInstance().track(AnalyticsEvent.MANIFEST_DOWNLOAD_FAILURE, attributes);
        // maxRetries counts retries, not attempts. With 2, tries 0, 1 and 2 run before giving up.
        // -1 never gives up.
        if (maxRetries != -1 && retryCount >= maxRetries) {
          errorMessage = "Failed to download manifest from " + url;
          callback.run();
        } else {
          // The backoff doubles per try, in seconds: try 3 waits 8 s (8000 ms). Without a
          // connection, once an activity exists, the wait has no limit and ends only when one
          // appears.
          int retrySeconds = 1 << retryCount;
          Logger.error("Failed to download manifest from " + url + " - retrying in "
              + retrySeconds + " seconds");
          ConnectivityWaiter.getInstance().waitForConnection(retrySeconds * 1000);
          downloadManifest(callback, retryCount + 1);
        }
      }
    }.execute();
  }

  private void handleCachedBundle(final Runnable callback) {
    // A disabled manifest skips all downloads and is not saved to new. It also deletes the cached
    // copy in current, and errorMessage stays null.
    if (isDisabled(bundleDetails)) {
      Logger.info("Disabling unity social.");
      removeCachedManifest();
      callback.run();
      return;
    }
    downloadResources(new Runnable() {
      @Override
      public void run() {
        saveManifest(callback);
      }
    });
  }

  /**
   * Removes the cached manifest from the current directory.
   */
  public void removeCachedManifest() {
    UnitySocialFileUtils.removeFile(new File(storageDir + "/current/cached_manifest.json"));
  }

  private void saveManifest(Runnable callback) {
    try {
      // Written into new so the manifest becomes current together with its files at the final
      // rotation. Write failures are only logged and do not set errorMessage.
      String cachedManifestPath = storageDir + "/new/cached_manifest.json";
      File manifestFile = new File(cachedManifestPath);
      if (UnitySocialFileUtils.ensureContainingDirectory(manifestFile)) {
        if (!UnitySocialFileUtils.writeFile(cachedManifestPath, DataUtils.toJson(bundleDetails).toString())) {
          Logger.error("Failed to save manifest - bundle will not be available offline!");
        }
      } else {
        Logger.error("Failed to create directory for manifest - bundle will not be available offline!");
      }
    } catch (JSONException e) {
      Logger.error("Failed to serialize the bundle details as JSON: " + e.getMessage());
    }
    callback.run();
  }

  private void downloadResources(final Runnable callback) {
    // Short-circuit if there's nothing to do.
    if (resources.size() < 1) {
      callback.run();
      return;
    }

    // Every entry must call the runner exactly once, on success and on every failure path alike,
    // or the load never completes.
    CountdownRunnable runner = new CountdownRunnable(callback, resources.size());
    for (ResourceEntry entry : resources) {
      downloadEntry(entry, runner);
    }
  }

  private void downloadEntry(final ResourceEntry entry, final Runnable callback) {
    File newDir = new File(storageDir + "/new");
    File destFile = new File(storageDir + "/new/" + entry.localPath);
    // The path check comes first so nothing is created or copied outside new.
    if (!isInsideDirectory(newDir, destFile)) {
      // Failures set the shared errorMessage but still count down, so the load finishes and
      // finishLoad skips the rotation.
      errorMessage = "Invalid local path for file: " + entry.localPath;
      Logger.error(errorMessage);
      callback.run();
      return;
    }
    if (!UnitySocialFileUtils.ensureContainingDirectory(destFile)) {
      errorMessage = "Failed to create directory for file: " + destFile;
      Logger.error(errorMessage);
      callback.run();
      return;
    }
    // A checksum-matching local copy is used before going to the network.
    if (resolveLocalCopy(entry, destFile)) {
      callback.run();
      return;
    }
    fetchAsset(entry, destFile, callback, 0);
  }

  /**
   * Ensures that we have a valid destination file, using a local copy (either
   * from the previous or current directory) if possible.
   * @return  true if everything has been copied locally so we don't need
   *          to hit the network for a file.
   */
  private boolean resolveLocalCopy(ResourceEntry entry, File destFile) {
    // Checked in the order new, current, old. A file already in new from an earlier attempt
    // counts.
    if (isFileValid(entry, destFile)) {
      return true;
    }

    File currentFile = new File(storageDir + "/current/" + entry.localPath);
    if (isFileValid(entry, currentFile)) {
      if (UnitySocialFileUtils.copyFile(currentFile, destFile)) {
        return true;
      }
    }

    File oldFile = new File(storageDir + "/old/" + entry.localPath);
    if (isFileValid(entry, oldFile)) {
      if (UnitySocialFileUtils.copyFile(oldFile, destFile)) {
        return true;
      }
    }

    return false;
  }

  private static boolean isInsideDirectory(File dir, File file) {
    try {
      // Canonical paths resolve "..", and the trailing separator stops a sibling such as new2 from
      // matching the prefix.
      String base = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  private boolean isFileValid(ResourceEntry entry, File file) {
    // Entries without md5 never count as valid, so they are always fetched.
    return file.exists() &&
           entry.md5 != null &&
           DataUtils.md5(file).equalsIgnoreCase(entry.md5);
  }

  private void fetchAsset(final ResourceEntry entry,
                          final File target,
                          final Runnable callback,
                          final int retryCount) {
    final URL url;
    try {
      url = resolveUrl(entry);
    } catch (MalformedURLException e) {
      errorMessage = "Malformed url: " + e.getMessage();
      Logger.error(errorMessage);
      callback.run();
      return;
    }
    final long start = System.nanoTime();
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("try_count", retryCount);
    attributes.put("asset", entry.assetName);
    Analytics.getInstance().track(AnalyticsEvent.ASSET_DOWNLOAD_START, attributes);

    new FileDownloadTask(url, target) {
      @Override
      protected void onPostExecute(Object object) {
        handleResult((Boolean)object);
      }

      protected void handleResult(Boolean result) {
        if (!result) {
          retry();
        } else {
          Map<String, Object> attributes = new HashMap<String, Object>();
          attributes.put("try_count", retryCount);
          attributes.put("$duration", DataUtils.durationMs(start, System.nanoTime()));
          Analytics.getInstance().track(AnalyticsEvent.ASSET_DOWNLOAD_SUCCESS, attributes);
          callback.run();
        }
      }

      private void retry() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("try_count", retryCount);
        attributes.put("$duration", DataUtils.durationMs(start, System.nanoTime()));
        Analytics.getInstance().track(AnalyticsEvent.ASSET_DOWNLOAD_FAILURE, attributes);
        // The per-entry limit comes from r. The default 0 means a single attempt, and -1 retries
        // without limit.
        if (entry.retries != -1 && retryCount >= entry.retries) {
          errorMessage = "Fetching asset " + url + " failed";
          Logger.error(errorMessage);
          callback.run();
        } else {
          // Wait at least for 1 second.
          int retrySeconds = 1 << retryCount;
          Logger.error("Fetching asset " + url + " failed, retrying in "
              + retrySeconds + " seconds");
          ConnectivityWaiter.getInstance().waitForConnection(retrySeconds * 1000);
          fetchAsset(entry, target, callback, retryCount + 1);
        }
      }
    }.execute();
  }

  private URL resolveUrl(ResourceEntry entry) throws MalformedURLException {
    return buildUrl(entry.url);
  }

  /**
   * Two-step resolution: b is taken relative to the manifest url, and rf relative to that. With
   * the manifest at .../a/manifest.json, b = "cdn/" and rf = "img/x.png" give .../a/cdn/img/x.png.
   */
  private URL buildUrl(String relativeUrl) throws MalformedURLException {
    URL baseUrl = new URL(manifestUrl);
    URL cdnUrl = new URL(baseUrl, bundleDetails.getString("b"));
    return new URL(cdnUrl, relativeUrl);
  }
}
