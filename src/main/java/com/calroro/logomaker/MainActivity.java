/*
 * Keeps the editor's state in public fields and runs server calls, file work and generation on a
 * cached thread pool, handing results back to the main thread through ui(). onCreate wires
 * preferences, NativeApi, LocalProjects and three content pickers, draws once and starts
 * refresh(), which fills owner, auth, status and config and moves phase between checking, offline,
 * login, verify and ready. Generation, revision and extra mockups go through generating(), which
 * marks the activity busy, switches to the results screen and feeds project updates from
 * NativeGeneration into project and message. The create form's draft is a JSONObject saved to
 * preferences on pause.
 */
package com.calroro.logomaker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app's state and background work; ComposeMainActivity draws it and overrides the
 * dialogs and sheets.
 */
public class MainActivity extends ComponentActivity {
  /**
   * A unit of background work for task(); it may throw any exception.
   */
  public interface Step { void run() throws Exception; }

  /**
   * Set here to "checking", "offline", "login", "verify" or "ready"; only a signed-in phase
   * reaches the editor screens.
   */
  public String phase = "checking";
  /**
   * The editor screen shown once phase allows it: "create", "history", "results" or "account".
   */
  public String screen = "create";
  /**
   * The project shown on the results screen; replaced by each progress update during a generation.
   */
  public JSONObject project;
  /**
   * True from the start of generating() until its work ends; a second generation is refused while
   * it is set.
   */
  public boolean busy;
  public String owner = "";
  public boolean online;
  public String message = "Connecting…";
  /**
   * Ends a running generation's updates when set; volatile because the worker thread reads it
   * through the listener's stopped().
   */
  public volatile boolean stopWaiting;
  public NativeApi api;
  public LocalProjects local;
  public NativeUpdates updates;
  public final ExecutorService work = Executors.newCachedThreadPool();
  /**
   * The account status from the last refresh, read for balance, trials and the quote.
   */
  public JSONObject status = new JSONObject();
  /**
   * The pricing object from the last refresh, passed to every quote and generation.
   */
  public JSONObject config = new JSONObject();
  public JSONObject auth = new JSONObject();
  /**
   * The create form's values, restored from preferences in onCreate and saved by captureDraft().
   */
  public JSONObject draft = new JSONObject();
  /**
   * Image bytes of the optional mockup reference; held in memory only, not in the draft.
   */
  public byte[] mockupReference;
  public boolean mockupReferenceLoading;
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences preferences;
  private ActivityResultLauncher<String> mockupPicker, referencePicker, backupPicker;
  /**
   * Counts refresh() calls so that only the newest answer is applied.
   */
  private int refreshes;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Preferences must exist before NativeApi, which reads the session from them.
    preferences = getSharedPreferences("native", MODE_PRIVATE);
    api = new NativeApi(preferences);
    local = new LocalProjects(new File(getFilesDir(), "projects"));
    updates = new NativeUpdates(this);
    // A stored draft that does not parse leaves the empty draft in place.
    try { draft = new JSONObject(preferences.getString("draft", "{}")); } catch (JSONException ignored) {}
    mockupPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> { if (uri != null) loadMockupReference(uri); });
    // The picked image is copied into app storage as "logo-reference", replacing any earlier copy,
    // and the draft keeps only its path.
    referencePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> { if (uri != null) task(() -> { File file = new File(getFilesDir(), "logo-reference"); LocalProjects.write(file, readUri(uri)); ui(() -> { put("reference_file", file.getPath()); render(); }); }); });
    // Restored projects go into the signed-in owner's folders; the history screen opens
    // afterwards.
    backupPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> { if (uri != null) task(() -> { int count = NativeExports.importBackup(local, owner, getContentResolver().openInputStream(uri)); ui(() -> { toast(count + " projects restored from the backup."); screen = "history"; render(); }); }); });
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { handleBack(); } });
    // The first draw shows the "checking" phase before the account answer arrives.
    render();
    refresh(false);
    // A link carrying a non-empty "token" query parameter opens the password reset, both here at
    // start and through onNewIntent.
    openLink(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    openLink(intent);
  }

  private void openLink(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    String token = data == null ? null : data.getQueryParameter("token");
    if (token != null && !token.isEmpty()) openPasswordReset(token);
  }

  @Override protected void onPause() {
    super.onPause();
    captureDraft();
  }

  /**
   * These hooks do nothing in this class; state changes here call render() and rely on a subclass
   * to draw.
   */
  public void render() {}
  public void updateStatus() {}
  public void subscriptions() {}
  public void menu() {}
  public void projectActions() {}
  public void emailAction(String action) {}
  public void editProfile() {}
  public void openPasswordReset(String token) {}
  public void confirmDialog(String title, String body, String primary, String secondary, Runnable action) {}
  public void showUpdateProgress(int percent, Runnable cancel) {}
  public void hideUpdateProgress() {}
  public void requiredUpdateDialog(String title, String body, Runnable action) {}
  public void reportFailure(String detail) {}
  public void generate() {}

  public void logoutNative() {
    task(() -> {
      // A failed logout request is ignored, so the local session is cleared even while offline.
      try { api.post("/beta-api.php", new JSONObject().put("action", "logout")); } catch (IOException ignored) {}
      api.clearSession();
      // Account data and the open project are dropped on the main thread before the login phase
      // shows.
      ui(() -> { owner = ""; auth = new JSONObject(); status = new JSONObject(); project = null; screen = "create"; phase = "login"; message = "Signed out."; render(); });
    });
  }

  public void handleBack() {
    // Back goes from results to history, from any other screen to create, and from create closes
    // the activity.
    if (screen.equals("results")) screen = "history";
    else if (!screen.equals("create")) screen = "create";
    else { finish(); return; }
    render();
  }

  public void captureDraft() {
    if (preferences != null) preferences.edit().putString("draft", draft.toString()).apply();
  }

  public void put(String key, Object value) {
    // A value that JSONObject rejects is dropped without notice.
    try { draft.put(key, value); } catch (JSONException ignored) {}
  }

  /** Runs [step] on the work executor; a failure goes to reportFailure on the main thread. */
  public void task(Step step) {
    // Exceptions never escape the worker; a null message is reported as "Something went wrong."
    work.execute(() -> {
      try { step.run(); }
      catch (Exception error) { ui(() -> reportFailure(error.getMessage() == null ? "Something went wrong." : error.getMessage())); }
    });
  }

  public void ui(Runnable action) {
    // Posting queues the action on the main thread after current work, even when called from the
    // main thread.
    main.post(action);
  }

  public void runGeneration(JSONObject submitted, int count, boolean resume) {
    // Fields are copied into locals because the lambda runs later on a worker, when the fields may
    // have changed.
    byte[] scene = mockupReference;
    String referencePath = submitted == null ? "" : submitted.optString("reference_file", "");
    JSONObject running = project;
    generating(resume ? "Checking the saved request…" : "Preparing your logo…", generation -> {
      // Resuming checks the saved requests of the project open at call time; submitted may be null
      // then.
      if (resume) generation.resume(running);
      else generation.start(submitted, status, config, referencePath.isEmpty() ? null : NativeGeneration.read(new File(referencePath)), count, scene);
    });
  }

  /** Starts a revision of the open project's logo with [change] as its instructions. */
  public void runRevision(String change) throws JSONException {
    if (project == null) return;
    JSONObject parent = project;
    // The brief is copied through its JSON text, so putting the new instructions leaves the open
    // project unchanged.
    JSONObject brief = new JSONObject(parent.getJSONObject("brief").toString()).put("instructions", change);
    // The revision starts from the first output's file; an empty file name means that logo has not
    // finished.
    String file = parent.getJSONArray("outputs").getJSONObject(0).optString("file");
    if (file.isEmpty()) { toast("The original logo must finish first."); return; }
    String account = owner;
    generating("Preparing your revision…", generation -> generation.startRevision(brief, status, config, NativeGeneration.read(local.asset(account, parent.getString("id"), file)), parent.getString("id")));
  }

  public void runAddMockups(int count) {
    if (project == null) return;
    JSONObject open = project;
    generating("Creating an additional mockup…", generation -> generation.addMockups(open, status, config, count, open.getJSONObject("brief").optString("mockup", "scene")));
  }

  private interface GenerationStep { void run(NativeGeneration generation) throws Exception; }

  /** Runs [step] on the work executor while the results screen follows the project's progress. */
  private void generating(String text, GenerationStep step) {
    // Only one generation runs at a time; a call while busy is ignored without a message.
    if (busy) return;
    busy = true;
    stopWaiting = false;
    message = text;
    screen = "results";
    render();
    NativeGeneration.Listener listener = new NativeGeneration.Listener() {
      // Updates arrive on the worker and are applied on the main thread, and only while the user
      // still waits.
      @Override public void changed(JSONObject changed, String update) { ui(() -> { if (!stopWaiting) { project = changed; message = update; render(); } }); }
      @Override public boolean stopped() { return stopWaiting; }
    };
    NativeGeneration generation = new NativeGeneration(api, local, owner, listener);
    work.execute(() -> {
      try {
        step.run(generation);
        // Both paths clear busy and call refresh(false), which reloads the balance after credits
        // were spent.
        ui(() -> { busy = false; render(); refresh(false); });
      } catch (Exception error) {
        // A failure after the user stopped waiting is not shown; a null message becomes "The
        // request failed."
        ui(() -> { busy = false; render(); if (!stopWaiting) reportFailure(error.getMessage() == null ? "The request failed." : error.getMessage()); refresh(false); });
      }
    });
  }

  public void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  /** The logo and every mockup of the current draft; throws while pricing is not loaded. */
  public int totalQuote() throws JSONException {
    // Without "image_credits" in status, pricing counts as not loaded.
    if (!status.has("image_credits")) throw new JSONException("Refresh to load the current quote.");
    String quality = draft.optString("quality", "medium").toLowerCase(java.util.Locale.ROOT);
    int references = draft.optString("reference_file").isEmpty() ? 0 : 1;
    // A remaining trial makes the logo free only for accounts that are not unlimited; mockups are
    // still priced.
    boolean trial = status.optInt("trial_generations_remaining") > 0 && !status.optBoolean("unlimited_credits");
    int logo = trial ? 0 : NativeGeneration.quote(status, config, "maker", quality, references);
    // Each mockup is quoted with one reference image, or two when a mockup reference is set; if
    // that quote is 4, three mockups add 12 to the logo's price.
    int mockups = mockupCount() == 0 ? 0 : mockupCount() * NativeGeneration.quote(status, config, "mockup", quality, mockupReference == null ? 1 : 2);
    return logo + mockups;
  }

  public int mockupCount() {
    // Clamps the stored count to 0..8, so 12 reads as 8 and -2 as 0.
    return Math.max(0, Math.min(8, draft.optInt("mockups", 0)));
  }

  public void external(String url) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (ActivityNotFoundException error) { toast("No app can open " + url); }
  }

  /** Asks the server who is signed in, the account's status and the pricing. */
  public void refresh(boolean force) {
    if (force) { message = "Refreshing…"; updateStatus(); }
    // Only the newest refresh is shown, so an older answer or failure can't overwrite a newer balance.
    int number = ++refreshes;
    // Taken when the call is made, so a refresh started during startup still clears the message
    // and checks for updates.
    boolean first = phase.equals("checking") || phase.equals("offline");
    work.execute(() -> {
      try {
        JSONObject session = api.post("/beta-api.php", new JSONObject().put("action", "account"));
        JSONObject pricing = api.get("/ai-billing-api.php?action=pricing").optJSONObject("pricing");
        ui(() -> {
          // An answer from an older refresh is dropped once a newer one has started.
          if (number != refreshes) return;
          online = true;
          JSONObject account = session.optJSONObject("account");
          auth = new JSONObject();
          try { auth.put("account", account).put("pending_email", session.opt("pending_email")); } catch (JSONException ignored) {}
          status = session.optJSONObject("status") == null ? new JSONObject() : session.optJSONObject("status");
          config = pricing == null ? new JSONObject() : pricing;
          owner = account == null ? "" : account.optString("id");
          // No account means login; an account whose email is not verified goes to verify.
          phase = account == null ? "login" : account.optBoolean("email_verified") ? "ready" : "verify";
          if (force) message = "Account refreshed.";
          else if (first) message = "";
          render();
          // The update check runs only after a successful answer to a startup or offline refresh.
          if (first) updates.check(false);
        });
      } catch (Exception error) {
        String detail = error.getMessage() == null ? "Check your connection." : error.getMessage();
        ui(() -> {
          // An "Update required" failure is reported even when a newer refresh has started.
          if (detail.startsWith("Update required")) { reportFailure(detail); return; }
          if (number != refreshes) return;
          online = false;
          // A signed-in user keeps the current phase while offline; only startup, an offline phase
          // or a missing owner lead to "offline".
          if (phase.equals("checking") || phase.equals("offline") || owner.isEmpty()) phase = "offline";
          message = "Could not reach the server. " + detail;
          render();
          // A forced refresh also reports the failure, but only in the ready phase.
          if (force && phase.equals("ready")) reportFailure(message);
        });
      }
    });
  }

  public void pickMockupReference() {
    // A new pick is refused while a generation runs or an earlier pick is still loading.
    if (!busy && !mockupReferenceLoading) mockupPicker.launch("image/*");
  }

  public void clearMockupReference() {
    mockupReference = null;
    render();
  }

  public void pickReference() {
    if (!busy) referencePicker.launch("image/*");
  }

  public void clearReference() {
    draft.remove("reference_file");
    render();
  }

  public void importBackup() {
    backupPicker.launch("application/zip");
  }

  private void loadMockupReference(Uri uri) {
    mockupReferenceLoading = true;
    render();
    work.execute(() -> {
      byte[] bytes = null;
      // On a read failure the earlier reference stays; the loading flag is cleared in both cases.
      try { bytes = readUri(uri); } catch (IOException error) { ui(() -> toast("The mockup reference could not be read.")); }
      byte[] loaded = bytes;
      ui(() -> { if (loaded != null) mockupReference = loaded; mockupReferenceLoading = false; render(); });
    });
  }

  private byte[] readUri(Uri uri) throws IOException {
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      if (input == null) throw new IOException("The image could not be opened.");
      // Images above 40 MiB are refused by NativeApi.read.
      return NativeApi.read(input, 40 * 1024 * 1024);
    }
  }

  /** Writes the open project as one ZIP or one 16:9 PDF into the downloads and offers to share it. */
  public void exportSet(String kind) {
    if (project == null) return;
    // The project and owner are captured now, so a later switch does not change what gets
    // exported.
    JSONObject exported = project;
    String account = owner;
    task(() -> {
      File file = kind.equals("pdf") ? NativeExports.pdf(this, local, account, exported) : NativeExports.zip(this, local, account, exported);
      ui(() -> { toast("Saved " + file.getName() + " to Downloads."); NativeExports.share(this, file, kind.equals("pdf") ? "application/pdf" : "application/zip"); });
    });
  }
}
