/*
 * Runs one real bundle load under Robolectric and prints what the loader ended with: its error,
 * main bundle path, cache use, bundle details as indented JSON and every file under the storage
 * folder's current subfolder. The manifest URL, cache-first flag and storage folder come from JVM
 * system properties.
 */
package com.zenbevio.unitysocial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenbevio.unitysocial.communication.BundleLoader;
import com.zenbevio.unitysocial.data.DataUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: one bundle load as the library's caller runs it, with Robolectric as the Android
 * host. Not part of the default test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadExample {

  @Test
  public void load() throws Exception {
    // The Activity must be registered before the loader is built, since the library reads it
    // through ActivityProvider.
    ActivityProvider.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    BundleLoader.LoaderConfig config = new BundleLoader.LoaderConfig();
    config.sourceUrl = System.getProperty("manifest");
    // Boolean.getBoolean is true only when the cacheFirst system property equals true, ignoring
    // case; an absent property means false.
    config.cacheFirst = Boolean.getBoolean("cacheFirst");
    config.maxRetries = 2;
    // Without a storage property the config keeps its own storageDir, which the listing below also
    // uses.
    if (System.getProperty("storage") != null) {
      config.storageDir = new File(System.getProperty("storage")).getAbsolutePath();
    }

    BundleLoader loader = new BundleLoader(config);
    boolean[] done = {false};
    loader.load(() -> done[0] = true);
    // The callback arrives through the main looper, so the loop keeps running queued main-thread
    // work; unlike the tests it has no time limit.
    while (!done[0]) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }

    System.out.println("error: " + loader.getError());
    System.out.println("main bundle: " + loader.getMainBundlePath());
    System.out.println("using cache: " + loader.isUsingCache());
    if (loader.getBundleDetails() != null) {
      System.out.println("details: " + DataUtils.toJson(loader.getBundleDetails()).toString(2));
    }
    Path current = new File(config.storageDir, "current").toPath();
    if (Files.isDirectory(current)) {
      try (Stream<Path> files = Files.walk(current)) {
        files.filter(Files::isRegularFile).forEach(file -> System.out.println("file: " + file));
      }
    }
  }
}
