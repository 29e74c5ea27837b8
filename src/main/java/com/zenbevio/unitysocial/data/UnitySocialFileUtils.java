/*
 * File helpers for the bundle cache: locate the prefetch folder under the running Activity's files
 * dir, read, write, copy and delete files, and delete whole trees. Reads and writes use UTF-8 and
 * report failures through null or false plus a log line, while tree deletion throws instead.
 */
package com.zenbevio.unitysocial.data;

import com.zenbevio.unitysocial.ActivityProvider;
import com.zenbevio.unitysocial.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the bundle cache.
 */
public class UnitySocialFileUtils {

  /**
   * @return  The folder for prefetched bundles, in the files dir of the running Activity.
   */
  public static String getPrefetchDirectory() {
    // Throws NullPointerException if no Activity has been set; the folder is only named here, not
    // created.
    return ActivityProvider.getActivity().getFilesDir() + "/prefetch";
  }

  /**
   * Deletes the directory with everything it holds.
   * @throws IOException  If anything in it can't be deleted.
   */
  public static void removeDirectory(File directory) throws IOException {
    // listFiles returns null when the path is not a directory or cannot be listed, and then only
    // the final delete below is tried.
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          // Subfolders are emptied depth-first, because File.delete fails on a non-empty
          // directory.
          removeDirectory(child);
        } else if (!child.delete()) {
          throw new IOException("Failed to delete " + child);
        }
      }
    }
    // The first failure aborts, so a failed call can leave part of the tree deleted.
    if (!directory.delete()) {
      throw new IOException("Failed to delete " + directory);
    }
  }

  /**
   * @param logErrors  Whether a failed read is logged.
   * @return  The file's text, or null when it can't be read.
   */
  public static String readFile(String path, boolean logErrors) {
    try {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Callers that only probe for an optional file pass false to keep a missing file out of the
      // error log.
      if (logErrors) {
        Logger.error("Failed to read " + path + ": " + e.getMessage());
      }
      return null;
    }
  }

  public static boolean removeFile(File file) {
    return file.delete();
  }

  /**
   * Creates the missing parent folders of the file.
   */
  public static boolean ensureContainingDirectory(File file) {
    File parent = file.getParentFile();
    // True when the parent already exists or could be made; a bare file name has no parent, and
    // getParentFile returns null, which throws here.
    return parent.isDirectory() || parent.mkdirs();
  }

  public static boolean writeFile(String path, String text) {
    try {
      // Files.write creates or truncates the file but does not create folders, so the parent must
      // exist, see ensureContainingDirectory.
      Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (IOException e) {
      Logger.error("Failed to write " + path + ": " + e.getMessage());
      return false;
    }
  }

  public static boolean copyFile(File from, File to) {
    try {
      // REPLACE_EXISTING overwrites the target; any failure is logged and reported as false rather
      // than thrown.
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      Logger.error("Failed to copy " + from + " to " + to + ": " + e.getMessage());
      return false;
    }
  }
}
