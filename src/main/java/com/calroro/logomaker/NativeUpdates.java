/*
 * Checks the server for a newer build, then downloads, verifies and installs it. check makes the
 * request on activity.task and switches to activity.ui to show a prompt, and accepting the prompt
 * starts download. download streams the package into memory, posts percent updates, and watches
 * the cancelled flag that the progress dialog's cancel action sets. Only bytes whose signature
 * checks out against the bundled certificate are written to the cache and handed to the system
 * installer through the shared FileProvider authority.
 */
package com.calroro.logomaker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Offers newer versions from the server, downloads them with progress, checks them against
 * res/raw/update_certificate and hands them to the installer.
 */
public final class NativeUpdates {
  private final MainActivity activity;
  /**
   * Set by the cancel action on the UI thread and read by the download task, hence volatile.
   */
  private volatile boolean cancelled;

  NativeUpdates(MainActivity activity) { this.activity = activity; }

  /** A forced check says when nothing is newer; a required version can't be put off. */
  public void check(boolean force) {
    activity.task(() -> {
      JSONObject update = activity.api.get("/native-update.php?version=" + NativeApi.VERSION_CODE);
      int latest = update.optInt("version_code");
      // A missing minimum reads as 0, which makes the update optional.
      boolean required = update.optInt("minimum_version_code") > NativeApi.VERSION_CODE;
      activity.ui(() -> {
        // When nothing is newer, only a forced check says so; an automatic check stays silent.
        if (latest <= NativeApi.VERSION_CODE) { if (force) activity.toast("You have the latest version."); return; }
        String name = update.optString("version_name", String.valueOf(latest));
        if (required) activity.requiredUpdateDialog("Update required", "Version " + name + " is required to keep using the app.", () -> download(update));
        else activity.confirmDialog("Update available", "Version " + name + " is ready to download. " + update.optString("notes"), "Download", "Later", () -> download(update));
      });
    });
  }

  private void download(JSONObject update) {
    // Reset so that an earlier cancel doesn't stop this download.
    cancelled = false;
    Runnable cancel = () -> { cancelled = true; activity.hideUpdateProgress(); };
    activity.showUpdateProgress(0, cancel);
    activity.task(() -> {
      byte[] bytes;
      try {
        HttpURLConnection connection = activity.api.open(update.getString("url"), "GET", null);
        if (connection.getResponseCode() >= 400) throw new IOException("The update could not be downloaded.");
        long total = connection.getContentLengthLong();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[65536];
          int shown = -1;
          for (int n; (n = input.read(buffer)) != -1; ) {
            // Stops quietly after a cancel; the finally block still hides the progress.
            if (cancelled) return;
            out.write(buffer, 0, n);
            // Without a Content-Length the total is -1 and the bar stays at 0; 30 MB of 60 MB
            // gives 50.
            int percent = total > 0 ? (int) (out.size() * 100L / total) : 0;
            // Posts only when the whole percent changes, which keeps the 64 KiB read loop from
            // flooding the UI thread.
            if (percent != shown) { shown = percent; activity.ui(() -> { if (!cancelled) activity.showUpdateProgress(percent, cancel); }); }
          }
        }
        bytes = out.toByteArray();
      } finally { activity.ui(activity::hideUpdateProgress); }
      // A cancel that comes after the last chunk still skips verification and install.
      if (cancelled) return;
      if (!verified(bytes, update.optString("signature"), activity.getResources().openRawResource(R.raw.update_certificate)))
        throw new IOException("The downloaded update failed verification and was not installed.");
      File file = new File(new File(activity.getCacheDir(), "updates"), "update.apk");
      LocalProjects.write(file, bytes);
      activity.ui(() -> install(file));
    });
  }

  private void install(File file) {
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity, NativeExports.AUTHORITY, file), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { activity.startActivity(intent); } catch (ActivityNotFoundException error) { activity.toast("No installer is available."); }
  }

  /** True when [signature] is the certificate's SHA256withRSA signature of [bytes]. */
  static boolean verified(byte[] bytes, String signature, InputStream certificate) {
    try (InputStream input = certificate) {
      X509Certificate trusted = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
      Signature check = Signature.getInstance("SHA256withRSA");
      check.initVerify(trusted.getPublicKey());
      check.update(bytes);
      // Any failure in parsing the certificate, decoding the Base64 or checking the key lands in
      // the catch and returns false instead of throwing.
      return check.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception error) {
      return false;
    }
  }
}
