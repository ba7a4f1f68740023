/*
 * Sends JSON requests to the server and downloads files from it over HttpURLConnection, carrying a
 * session cookie kept in SharedPreferences. open() builds every request, adds the version header
 * and cookie, writes any body and stores a new session from Set-Cookie. post() and get() then hand
 * the connection to json(), which turns an error status or "ok": false into an IOException. read()
 * caps how many bytes a response may hold.
 */
package com.calroro.logomaker;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON calls to the maker's server. The session travels as a cookie that is kept in the app's
 * preferences; the server's error message becomes the exception's message.
 */
public final class NativeApi {
  /** Where the server lives; runs and tests point it at the stand-in on this machine. */
  public static String server = "https://app.example";
  /**
   * Sent on every request as the X-App-Version header.
   */
  static final int VERSION_CODE = 116;
  private final SharedPreferences preferences;

  NativeApi(SharedPreferences preferences) { this.preferences = preferences; }

  public JSONObject post(String path, JSONObject body) throws IOException, JSONException {
    return json(open(path, "POST", body.toString().getBytes(StandardCharsets.UTF_8)));
  }

  public JSONObject get(String path) throws IOException, JSONException {
    return json(open(path, "GET", null));
  }

  public byte[] asset(String requestId) throws IOException {
    HttpURLConnection connection = open("/ai-logo-api.php?action=asset&id=" + requestId, "GET", null);
    // Any error status becomes one fixed message; the error body is not read.
    if (connection.getResponseCode() >= 400) throw new IOException("The output could not be downloaded.");
    try (InputStream input = connection.getInputStream()) { return read(input, 40 * 1024 * 1024); }
  }

  void clearSession() { preferences.edit().remove("session").apply(); }

  HttpURLConnection open(String path, String method, byte[] body) throws IOException {
    // A path starting with "http" is used as a full URL; anything else is appended to server.
    HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : server + path).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(60000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("X-App-Version", String.valueOf(VERSION_CODE));
    String session = preferences.getString("session", null);
    if (session != null) connection.setRequestProperty("Cookie", "session=" + session);
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
    }
    // Asking for a header sends the request and waits for the response headers, so the body must
    // be written before this point.
    String cookie = connection.getHeaderField("Set-Cookie");
    if (cookie != null && cookie.startsWith("session=")) {
      // Example: "session=abc; Path=/" yields "abc", 8 being the length of "session="; an empty
      // value, as in "session=; Max-Age=0", drops the saved session.
      String value = cookie.substring(8).split(";", 2)[0];
      if (value.isEmpty()) clearSession(); else preferences.edit().putString("session", value).apply();
    }
    return connection;
  }

  private static JSONObject json(HttpURLConnection connection) throws IOException, JSONException {
    int code = connection.getResponseCode();
    // For error codes the body comes from getErrorStream(), which may be null and is then read as
    // "".
    InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
    String text = stream == null ? "" : new String(read(stream, 8 * 1024 * 1024), StandardCharsets.UTF_8);
    JSONObject response;
    try { response = new JSONObject(text); }
    catch (JSONException error) { throw new IOException("The server answered " + code + "."); }
    // A missing "ok" counts as true; the server's "error" text becomes the message, otherwise a
    // line such as "The server answered 404."
    if (code >= 400 || !response.optBoolean("ok", true)) throw new IOException(response.optString("error", "The server answered " + code + "."));
    return response;
  }

  /** Reads the whole stream, refusing more than [maxBytes]. */
  public static byte[] read(InputStream input, int maxBytes) throws IOException {
    try (InputStream in = input) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[16384];
      for (int n; (n = in.read(buffer)) != -1; ) {
        // The limit is checked before each chunk is kept, so the read stops as soon as the total
        // would pass maxBytes; the stream is closed in every case.
        if (out.size() + n > maxBytes) throw new IOException("The file is too large.");
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }
}
