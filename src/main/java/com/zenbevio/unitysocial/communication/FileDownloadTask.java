/*
 * Copies the body of a URL into a local file on AsyncTask's background thread and reports success
 * as a Boolean, logging a warning and returning FALSE on any IOException.
 */
package com.zenbevio.unitysocial.communication;

import android.os.AsyncTask;

import com.zenbevio.unitysocial.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a url's body to a file in the background. The result is Boolean.TRUE, or FALSE on
 * any failure.
 */
public class FileDownloadTask extends AsyncTask<Void, Void, Object> {
  private final URL url;
  private final File target;

  public FileDownloadTask(URL url, File target) {
    this.url = url;
    this.target = target;
  }

  @Override
  protected Object doInBackground(Void... params) {
    try {
      URLConnection connection = url.openConnection();
      try (InputStream in = connection.getInputStream()) {
        // REPLACE_EXISTING lets a repeat download overwrite an earlier file; without it an
        // existing target throws FileAlreadyExistsException, an IOException, and the result would
        // be FALSE.
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return Boolean.TRUE;
    } catch (IOException e) {
      Logger.warning("Download of " + url + " failed: " + e.getMessage());
      return Boolean.FALSE;
    }
  }
}
