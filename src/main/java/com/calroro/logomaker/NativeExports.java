/*
 * Turns a saved project and its output images into files in the app's downloads folder, and
 * restores projects from a ZIP backup. The ZIP and PDF exports both build the whole result in
 * memory and then pass it to LocalProjects.write inside the folder that downloads() creates or
 * rejects. A ZIP stores project.json and each existing output under a folder named by the project
 * id, which is the two-part layout importBackup reads back. The PDF path decodes each output
 * through preview, centres it on a white 1600x900 JPEG, and lets writePdf build the objects and
 * cross-reference table by hand.
 */
package com.calroro.logomaker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Previews, downloads, sharing, the ZIP and PDF exports and the ZIP backup import. */
final class NativeExports {
  /**
   * Content-provider authority used by share and by NativeUpdates.install;
   * FileProvider.getUriForFile throws if no provider is declared for it.
   */
  static final String AUTHORITY = "com.calroro.logomaker.outputs";

  private NativeExports() {}

  /** Decodes [file] with its longer side at most about [maxSide]; null when it can't be decoded. */
  static Bitmap preview(File file, int maxSide) {
    if (file == null || !file.isFile()) return null;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // The first pass reads only the dimensions, so no pixels are allocated; a file that isn't a
    // decodable image leaves them below 1 and returns null.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Doubles the sample size while halving once more still keeps the longer side at or above
    // maxSide: a 5000-pixel side with maxSide 1600 tries 2500 (size becomes 2), then 1250 (stop),
    // so it decodes at about 2500.
    options.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
    return BitmapFactory.decodeFile(file.getPath(), options);
  }

  static File downloads(Context context) throws IOException {
    File external = context.getExternalFilesDir(null);
    File folder = new File(external, Environment.DIRECTORY_DOWNLOADS);
    // mkdirs runs only when a folder exists, because new File(null, child) would point at a
    // relative path.
    if (external != null) folder.mkdirs();
    // Covers both an unavailable external files folder and one that mkdirs could not create.
    if (external == null || !folder.isDirectory()) throw new IOException("Downloads are not available.");
    return folder;
  }

  /** Copies one output into the downloads. */
  static File download(Context context, File source, String name) throws IOException {
    File target = new File(downloads(context), name);
    // Copies by reading the whole source into memory; the name is used as given.
    LocalProjects.write(target, NativeGeneration.read(source));
    return target;
  }

  static void share(Context context, File file, String type) {
    Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
    // The read grant lets the receiving app open the content URI; NEW_TASK lets a non-activity
    // context start the chooser.
    Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException ignored) {}
  }

  private static String base(JSONObject project) {
    // Runs of characters other than letters, digits, underscore and hyphen become one hyphen, then
    // edge hyphens are trimmed: "My Logo!" becomes "My-Logo-" and then "My-Logo"; a name with
    // nothing usable falls back to logo.
    String name = project.optString("name", "logo").replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
    return name.isEmpty() ? "logo" : name;
  }

  /** The project and every finished output, as a backup that importBackup restores. */
  static File zip(Context context, LocalProjects local, String owner, JSONObject project) throws IOException, JSONException {
    File target = new File(downloads(context), base(project) + ".zip");
    // getString throws JSONException for a missing id before anything is written.
    String id = project.getString("id");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Entry names are id/project.json and id/file, the two-part shape importBackup accepts.
      zip.putNextEntry(new ZipEntry(id + "/project.json"));
      zip.write(project.toString().getBytes(StandardCharsets.UTF_8));
      JSONArray outputs = project.getJSONArray("outputs");
      for (int i = 0; i < outputs.length(); i++) {
        String file = outputs.getJSONObject(i).optString("file");
        File asset = file.isEmpty() ? null : local.asset(owner, id, file);
        // Outputs with no file name or whose file is gone are left out instead of failing the
        // backup.
        if (asset == null || !asset.isFile()) continue;
        zip.putNextEntry(new ZipEntry(id + "/" + file));
        zip.write(NativeGeneration.read(asset));
      }
    }
    // The bytes are taken only after the ZIP stream is closed, since closing writes the archive's
    // central directory.
    LocalProjects.write(target, bytes.toByteArray());
    return target;
  }

  /** Restores every project of a backup ZIP; returns how many were restored. */
  static int importBackup(LocalProjects local, String owner, InputStream input) throws IOException, JSONException {
    // Keyed by the entry's folder name, so a repeated project.json for one folder replaces the
    // earlier one.
    Map<String, JSONObject> projects = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(input)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        String[] parts = entry.getName().split("/");
        // Skips folder entries and any name not shaped as folder/file, such as nested paths.
        if (entry.isDirectory() || parts.length != 2) continue;
        // The NonClosing wrapper keeps the archive open for the next getNextEntry; a 40 MiB cap is
        // passed for each entry.
        byte[] bytes = NativeApi.read(new NonClosing(zip), 40 * 1024 * 1024);
        // Project JSON is held until the whole archive is read, while asset bytes are written at
        // once.
        if (parts[1].equals("project.json")) projects.put(parts[0], new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        else LocalProjects.write(local.asset(owner, parts[0], parts[1]), bytes);
      }
    }
    int restored = 0;
    for (Map.Entry<String, JSONObject> entry : projects.entrySet()) {
      // A project counts only when its folder equals its own id, so abc/project.json must contain
      // id abc.
      if (!entry.getKey().equals(entry.getValue().optString("id"))) continue;
      local.put(owner, entry.getValue());
      restored++;
    }
    // An archive holding only assets, or only mismatched ids, fails even though its assets were
    // already written.
    if (restored == 0) throw new IOException("This ZIP holds no saved projects.");
    return restored;
  }

  /** One 16:9 page per finished output, each image fitted on white. */
  static File pdf(Context context, LocalProjects local, String owner, JSONObject project) throws IOException, JSONException {
    List<byte[]> pages = new ArrayList<>();
    JSONArray outputs = project.getJSONArray("outputs");
    for (int i = 0; i < outputs.length(); i++) {
      String file = outputs.getJSONObject(i).optString("file");
      // A missing or undecodable file makes preview return null, and that output is skipped.
      Bitmap image = file.isEmpty() ? null : preview(local.asset(owner, project.getString("id"), file), 1600);
      if (image == null) continue;
      Bitmap page = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(page);
      canvas.drawColor(Color.WHITE);
      // Fits the image inside 1520x820, leaving at least a 40-pixel margin on every side:
      // 2000x1000 scales by min(0.76, 0.82) = 0.76 to 1520x760 and is drawn at (40, 70); small
      // images are scaled up the same way.
      float scale = Math.min(1520f / image.getWidth(), 820f / image.getHeight());
      int width = Math.round(image.getWidth() * scale), height = Math.round(image.getHeight() * scale);
      // The minimum of 1 keeps createScaledBitmap from getting a zero size when a very thin image
      // rounds down.
      Bitmap fitted = Bitmap.createScaledBitmap(image, Math.max(1, width), Math.max(1, height), true);
      canvas.drawBitmap(fitted, (1600 - width) / 2f, (900 - height) / 2f, null);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      // Each page is stored as JPEG bytes, which writePdf embeds unchanged with DCTDecode.
      page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      pages.add(jpeg.toByteArray());
    }
    if (pages.isEmpty()) throw new IOException("No finished outputs to export.");
    File target = new File(downloads(context), base(project) + ".pdf");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writePdf(bytes, pages);
    LocalProjects.write(target, bytes.toByteArray());
    return target;
  }

  /** A PDF of 1600x900 JPEG pages drawn on 960x540 point pages. */
  private static void writePdf(OutputStream out, List<byte[]> pages) throws IOException {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    // Object 1 is the catalog, object 2 the page tree, and each page i gets three: 3+3i for the
    // page, 4+3i for its image and 5+3i for its content stream, so two pages make 8 objects.
    int objects = 2 + pages.size() * 3;
    StringBuilder kids = new StringBuilder();
    // For two pages the list reads "3 0 R 6 0 R ".
    for (int i = 0; i < pages.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
    ascii(pdf, "%PDF-1.4\n");
    // Each offset is recorded just before its object is written, in object-number order, which is
    // the order the xref table lists them.
    offsets.add(pdf.size()); ascii(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
    offsets.add(pdf.size()); ascii(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
    for (int i = 0; i < pages.size(); i++) {
      int page = 3 + i * 3;
      // Maps the unit image square onto the full 960x540 point page, so the 1600x900 JPEG fills it
      // exactly.
      String draw = "q 960 0 0 540 0 0 cm /Im Do Q";
      offsets.add(pdf.size()); ascii(pdf, page + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 960 540] /Resources << /XObject << /Im " + (page + 1) + " 0 R >> >> /Contents " + (page + 2) + " 0 R >> endobj\n");
      offsets.add(pdf.size()); ascii(pdf, (page + 1) + " 0 obj << /Type /XObject /Subtype /Image /Width 1600 /Height 900 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + pages.get(i).length + " >> stream\n");
      // Length is the exact JPEG byte count, so the raw bytes sit between stream and endstream.
      pdf.write(pages.get(i)); ascii(pdf, "\nendstream endobj\n");
      offsets.add(pdf.size()); ascii(pdf, (page + 2) + " 0 obj << /Length " + draw.length() + " >> stream\n" + draw + "\nendstream endobj\n");
    }
    int xref = pdf.size();
    // Entry 0 is the required free-list head, which is why the count is objects plus 1.
    ascii(pdf, "xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
    // Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, n, then space and
    // newline; Locale.US keeps the digits ASCII.
    for (int offset : offsets) ascii(pdf, String.format(Locale.US, "%010d 00000 n \n", offset));
    // startxref gives the byte offset of the xref keyword, so a reader can find the table from the
    // end of the file.
    ascii(pdf, "trailer << /Size " + (objects + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
    pdf.writeTo(out);
  }

  /**
   * Every string passed here is ASCII, so one character is one byte, which the recorded offsets
   * rely on.
   */
  private static void ascii(ByteArrayOutputStream out, String text) { out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length()); }

  /** Lets NativeApi.read take one ZIP entry without closing the whole archive. */
  private static final class NonClosing extends java.io.FilterInputStream {
    NonClosing(InputStream input) { super(input); }
    /**
     * Ignoring close lets the import loop keep calling getNextEntry after each entry is read.
     */
    @Override public void close() {}
  }
}
