/*
 * Stores each owner's projects under the root directory, one folder per owner and project id, each
 * holding project.json beside its output files. folder() and asset() check ids and file names
 * against a short character set before building a path, so a value such as "../x" is refused with
 * an IOException. list, put and remove are synchronized on the instance. put() saves project.json
 * through write(), which renames a finished ".part" file into place.
 */
package com.calroro.logomaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Projects saved on this device: one folder per owner and project, holding project.json and the
 * output files.
 */
public final class LocalProjects {
  private final File root;

  LocalProjects(File root) { this.root = root; }

  private File folder(String owner, String id) throws IOException {
    // Only letters, digits, "_" and "-" pass, so neither name can hold a path separator or "..".
    if (owner.isEmpty() || !owner.matches("[A-Za-z0-9_-]+") || !id.matches("[A-Za-z0-9_-]+")) throw new IOException("Invalid project.");
    return new File(new File(root, owner), id);
  }

  /** The owner's projects, newest first; unreadable entries are skipped. */
  public synchronized List<JSONObject> list(String owner) {
    List<JSONObject> projects = new ArrayList<>();
    File[] folders = new File(root, owner).listFiles();
    // listFiles() gives null when the owner has no folder yet, which yields an empty list.
    if (folders == null) return projects;
    for (File folder : folders) {
      try { projects.add(new JSONObject(new String(NativeGeneration.read(new File(folder, "project.json")), StandardCharsets.UTF_8))); }
      catch (IOException | JSONException ignored) {}
    }
    // A project without "created" counts as 0 and so sorts last.
    projects.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
    return projects;
  }

  public synchronized void put(String owner, JSONObject project) throws IOException, JSONException {
    write(new File(folder(owner, project.getString("id")), "project.json"), project.toString().getBytes(StandardCharsets.UTF_8));
  }

  public synchronized void remove(String owner, String id) throws IOException {
    File folder = folder(owner, id);
    File[] files = folder.listFiles();
    // Only the folder's direct files are deleted, then the folder itself; File.delete() does not
    // remove a directory that still has entries.
    if (files != null) for (File file : files) file.delete();
    folder.delete();
  }

  public File asset(String owner, String projectId, String fileName) throws IOException {
    // Dots are allowed so names can carry extensions, but a leading dot is refused, so "." and
    // ".." cannot name a file.
    if (!fileName.matches("[A-Za-z0-9_.-]+") || fileName.startsWith(".")) throw new IOException("Invalid file name.");
    return new File(folder(owner, projectId), fileName);
  }

  /** Writes through a temporary file, so a reader never sees half a file. */
  public static void write(File file, byte[] bytes) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    if (parent != null && !parent.isDirectory()) throw new IOException("Could not create " + parent);
    // Example: project.json is first written as project.json.part in the same folder, so the
    // rename stays within one directory.
    File partial = new File(parent, file.getName() + ".part");
    try (FileOutputStream out = new FileOutputStream(partial)) { out.write(bytes); }
    if (!partial.renameTo(file)) throw new IOException("Could not save " + file.getName());
  }
}
