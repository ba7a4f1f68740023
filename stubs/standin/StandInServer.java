// Stand-in for the maker's server, which can't be had here: it serves, on this machine, the calls the
// app makes (accounts, mail kept in an outbox, profile, credits, pricing, references, generation,
// checkout and the update check). Its renderer draws a plain picture from each request, and its
// billing answers unpaid: only a test's own call to addCredits adds credits.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
  /** A mail the server would have sent. */
  public static final class Mail {
    public final String to, subject, link;
    Mail(String to, String subject, String link) { this.to = to; this.subject = subject; this.link = link; }
  }

  private static final class Account {
    String id, email, username, displayName = "", bio = "", avatarColor = "#4263eb";
    byte[] salt, hash;
    boolean verified, marketing;
    int balance, reserved, trials = 1;
  }

  private static final class Job {
    String id, tool, owner, status = "processing", error;
    int cost, polls;
    boolean trial, acknowledged;
    byte[] image;
  }

  static final JSONObject LEGAL = json("{\"terms\":\"2026-01\",\"privacy\":\"2026-01\",\"beta_terms\":\"2026-02\"}");
  static final JSONObject PRICING = json("{\"credit_schedule\":{\"revision\":\"2026-03\",\"internal_mockup_references_included\":true,"
      + "\"maker\":{\"low\":4,\"medium\":8,\"high\":16},\"mockup\":{\"low\":3,\"medium\":6,\"high\":12},\"reference\":{\"low\":1,\"medium\":2,\"high\":4}},"
      + "\"mockup_quotes\":{\"low\":{\"total\":3,\"additional_reference_credits\":1},\"medium\":{\"total\":6,\"additional_reference_credits\":2},\"high\":{\"total\":12,\"additional_reference_credits\":4}},"
      + "\"mockup_standard\":{\"version\":\"2026-03\"}}");
  static final JSONArray PLANS = new JSONArray().put(json("{\"id\":\"starter\",\"name\":\"Starter\",\"monthly_credits\":200,\"price_cents\":699,\"planned_regular_price_cents\":999,\"checkout_ready\":true}"))
      .put(json("{\"id\":\"studio\",\"name\":\"Studio\",\"monthly_credits\":1000,\"price_cents\":1999,\"planned_regular_price_cents\":2899,\"checkout_ready\":true}"));

  private final HttpServer http;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, String> sessions = new HashMap<>(), verifyTokens = new HashMap<>(), resetTokens = new HashMap<>();
  private final Map<String, Job> jobs = new HashMap<>();
  private final Map<String, byte[]> references = new HashMap<>();
  private final List<Mail> outbox = new ArrayList<>();
  private final List<String> checkouts = new ArrayList<>();
  private byte[] update;
  private int updateVersion, minimumVersion;
  private String updateSignature;
  /** How many status polls a request answers "processing" before it completes. */
  public volatile int processingPolls;

  public StandInServer(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", this::serve);
    http.start();
  }

  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
  public void stop() { http.stop(0); }
  public synchronized List<Mail> outbox() { return new ArrayList<>(outbox); }
  public synchronized List<String> checkouts() { return new ArrayList<>(checkouts); }

  /** A test's own call: the only way credits are added. */
  public synchronized void addCredits(String email, int credits) {
    for (Account account : accounts.values()) if (account.email.equalsIgnoreCase(email)) account.balance += credits;
  }

  /** Offers [apk] as version [versionCode], signed with stubs/update-signing.p12; versions below [minimum] are refused. */
  public synchronized void offerUpdate(byte[] apk, int versionCode, int minimum, boolean signed) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new java.io.FileInputStream("stubs/update-signing.p12")) { store.load(input, "standin".toCharArray()); }
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign((PrivateKey) store.getKey("update", "standin".toCharArray()));
    signer.update(signed ? apk : new byte[] {0});
    update = apk;
    updateVersion = versionCode;
    minimumVersion = minimum;
    updateSignature = Base64.getEncoder().encodeToString(signer.sign());
  }

  private static JSONObject json(String text) {
    try { return new JSONObject(text); } catch (JSONException error) { throw new IllegalArgumentException(error); }
  }

  private static final class Failure extends Exception {
    final int code;
    Failure(int code, String message) { super(message); this.code = code; }
  }

  private void serve(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
      byte[] body;
      try (InputStream input = exchange.getRequestBody()) { body = input.readAllBytes(); }
      JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      String session = cookie != null && cookie.startsWith("session=") ? cookie.substring(8) : "";
      synchronized (this) {
        if (path.equals("/updates/latest.apk") && update != null) { send(exchange, 200, "application/vnd.android.package-archive", update); return; }
        if (path.equals("/native-update.php")) { reply(exchange, 200, updateInfo()); return; }
        String version = exchange.getRequestHeaders().getFirst("X-App-Version");
        if (minimumVersion > 0 && version != null && Integer.parseInt(version) < minimumVersion) throw new Failure(426, "Update required: this version is no longer supported.");
        if (path.equals("/verify-email")) { verify(query.get("token")); send(exchange, 200, "text/plain", "Email verified.".getBytes(StandardCharsets.UTF_8)); return; }
        Account account = accounts.get(sessions.get(session));
        String action = query.containsKey("action") ? query.get("action") : request.optString("action");
        if (path.equals("/ai-logo-api.php") && action.equals("asset")) { Job job = job(account, query.get("id")); if (job.image == null) throw new Failure(409, "The output is not ready."); send(exchange, 200, job.tool.equals("mockup") ? "image/jpeg" : "image/png", job.image); return; }
        JSONObject answer;
        switch (path) {
          case "/native-account-api.php": answer = action.isEmpty() ? new JSONObject().put("legal", new JSONObject().put("versions", LEGAL)) : signup(exchange, request); break;
          case "/beta-api.php": answer = beta(exchange, account, session, action, request); break;
          case "/ai-billing-api.php": answer = billing(account, action, request); break;
          case "/ai-design-image-api.php": answer = upload(signedIn(account), request); break;
          case "/ai-logo-api.php": answer = logo(signedIn(account), action, request, query); break;
          default: throw new Failure(404, "Not found.");
        }
        reply(exchange, 200, answer.put("ok", true));
      }
    } catch (Failure failure) {
      reply(exchange, failure.code, failureJson(failure.getMessage()));
    } catch (Exception error) {
      reply(exchange, 400, failureJson(error.getMessage() == null ? "Bad request." : error.getMessage()));
    }
  }

  private static JSONObject failureJson(String message) {
    try { return new JSONObject().put("ok", false).put("error", message); } catch (JSONException error) { return new JSONObject(); }
  }

  private JSONObject updateInfo() throws JSONException {
    JSONObject info = new JSONObject().put("ok", true).put("version_code", update == null ? 0 : updateVersion).put("minimum_version_code", minimumVersion);
    if (update != null) info.put("version_name", "1.2." + updateVersion).put("url", url() + "/updates/latest.apk").put("signature", updateSignature).put("notes", "Faster previews.");
    return info;
  }

  private Account signedIn(Account account) throws Failure {
    if (account == null) throw new Failure(401, "Sign in to continue.");
    return account;
  }

  private String token() {
    byte[] bytes = new byte[18];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private byte[] hash(String password, byte[] salt) throws Exception {
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
  }

  private void setPassword(Account account, String password) throws Exception {
    if (password.length() < 8) throw new Failure(400, "Use at least 8 characters for the password.");
    account.salt = new byte[16];
    random.nextBytes(account.salt);
    account.hash = hash(password, account.salt);
  }

  private Account find(String identifier) {
    for (Account account : accounts.values()) if (account.email.equalsIgnoreCase(identifier) || account.username.equalsIgnoreCase(identifier)) return account;
    return null;
  }

  private void startSession(HttpExchange exchange, Account account) {
    String token = token();
    sessions.put(token, account.id);
    exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; HttpOnly");
  }

  private JSONObject signup(HttpExchange exchange, JSONObject request) throws Exception {
    String email = request.optString("email").trim(), username = request.optString("username").trim();
    if (!request.optBoolean("legal_agreed") || !request.optBoolean("age_confirmed")) throw new Failure(400, "Agree to the terms to create an account.");
    JSONObject versions = request.optJSONObject("legal_versions");
    for (String key : new String[] {"terms", "privacy", "beta_terms"})
      if (versions == null || !LEGAL.getString(key).equals(versions.optString(key))) throw new Failure(409, "The terms changed. Review them and try again.");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Enter a valid email address.");
    if (!username.matches("[A-Za-z0-9_.]{3,30}")) throw new Failure(400, "Usernames use 3 to 30 letters, digits, dots or underscores.");
    if (find(email) != null || find(username) != null) throw new Failure(409, "That email or username is already registered.");
    Account account = new Account();
    account.id = "u" + (accounts.size() + 1);
    account.email = email;
    account.username = username;
    account.marketing = request.optBoolean("marketing_allowed");
    setPassword(account, request.optString("password"));
    accounts.put(account.id, account);
    mailVerification(account);
    startSession(exchange, account);
    return new JSONObject().put("message", "Account created. Check your email to verify it.");
  }

  private void mailVerification(Account account) {
    String token = token();
    verifyTokens.put(token, account.id);
    outbox.add(new Mail(account.email, "Verify your email", url() + "/verify-email?token=" + token));
  }

  private void verify(String token) throws Failure {
    Account account = accounts.get(verifyTokens.remove(token == null ? "" : token));
    if (account == null) throw new Failure(400, "This verification link is no longer valid.");
    account.verified = true;
  }

  private JSONObject status(Account account) throws JSONException {
    JSONObject credits = PRICING.getJSONObject("credit_schedule");
    return new JSONObject().put("balance", account.balance).put("reserved", account.reserved).put("trial_generations_remaining", account.trials).put("unlimited_credits", false)
        .put("plans", PLANS).put("billing_terms_version", "2026-01").put("image_credits", credits.getJSONObject("maker")).put("image_reference_credits", credits.getJSONObject("reference"));
  }

  private JSONObject beta(HttpExchange exchange, Account account, String session, String action, JSONObject request) throws Exception {
    switch (action) {
      case "password_login": {
        Account found = find(request.optString("identifier").trim());
        if (found == null || !MessageDigest.isEqual(found.hash, hash(request.optString("password"), found.salt))) throw new Failure(401, "Incorrect email, username or password.");
        startSession(exchange, found);
        return new JSONObject().put("message", "Signed in.");
      }
      case "account": {
        if (account == null) return new JSONObject().put("account", JSONObject.NULL).put("pending_email", JSONObject.NULL);
        JSONObject summary = new JSONObject().put("id", account.id).put("email", account.email).put("username", account.username).put("display_name", account.displayName).put("email_verified", account.verified);
        return new JSONObject().put("account", summary).put("pending_email", account.verified ? JSONObject.NULL : account.email).put("status", status(account));
      }
      case "logout":
        sessions.remove(session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
        return new JSONObject().put("message", "Signed out.");
      case "verification_resend": {
        Account found = find(request.optString("email").trim());
        if (found != null && !found.verified) mailVerification(found);
        return new JSONObject().put("message", "If that address needs verifying, a new link is on its way.");
      }
      case "password_recovery": {
        Account found = find(request.optString("email").trim());
        if (found != null) {
          String token = token();
          resetTokens.put(token, found.id);
          outbox.add(new Mail(found.email, "Reset your password", "https://app.example/reset-password?token=" + token));
        }
        return new JSONObject().put("message", "If that address has an account, a reset link is on its way.");
      }
      case "password_reset": {
        Account found = accounts.get(resetTokens.get(request.optString("token")));
        if (found == null) throw new Failure(400, "This reset link is no longer valid.");
        setPassword(found, request.optString("password"));
        resetTokens.remove(request.optString("token"));
        String username = request.optString("username").trim();
        if (!username.isEmpty() && find(username) == null) found.username = username;
        return new JSONObject().put("message", "Password updated.");
      }
      case "profile_get": {
        Account user = signedIn(account);
        return new JSONObject().put("profile", new JSONObject().put("display_name", user.displayName).put("username", user.username).put("bio", user.bio).put("avatar_color", user.avatarColor).put("marketing_allowed", user.marketing));
      }
      case "profile_save": {
        Account user = signedIn(account);
        String username = request.optString("username").trim();
        Account other = find(username);
        if (!username.matches("[A-Za-z0-9_.]{3,30}") || (other != null && other != user)) throw new Failure(400, "That username is not available.");
        if (!request.optString("avatar_color").matches("#[0-9A-Fa-f]{6}")) throw new Failure(400, "Use a colour like #4263eb.");
        user.username = username;
        user.displayName = request.optString("display_name").trim();
        user.bio = request.optString("bio");
        user.avatarColor = request.optString("avatar_color");
        user.marketing = request.optBoolean("marketing_allowed");
        return new JSONObject().put("message", "Profile saved.");
      }
      default: throw new Failure(400, "Unknown action.");
    }
  }

  private JSONObject billing(Account account, String action, JSONObject request) throws Exception {
    if (action.equals("pricing")) return new JSONObject().put("pricing", PRICING);
    if (!action.equals("checkout")) throw new Failure(400, "Unknown action.");
    signedIn(account);
    if (!request.optBoolean("terms_agreed") || !request.optString("terms_version").equals("2026-01")) throw new Failure(400, "Agree to the current billing terms first.");
    for (int i = 0; i < PLANS.length(); i++) {
      if (PLANS.getJSONObject(i).getString("id").equals(request.optString("plan"))) {
        String page = url() + "/checkout?plan=" + request.optString("plan") + "&session=" + token();
        checkouts.add(page);
        return new JSONObject().put("url", page);
      }
    }
    throw new Failure(404, "Unknown plan.");
  }

  private JSONObject upload(Account account, JSONObject request) throws Exception {
    String data = request.optString("data_url");
    int comma = data.indexOf(";base64,");
    if (!data.startsWith("data:image/") || comma < 0) throw new Failure(400, "Upload an image.");
    byte[] bytes = Base64.getDecoder().decode(data.substring(comma + 8));
    if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) throw new Failure(400, "The reference image could not be read.");
    String id = "ref_" + token();
    references.put(id, bytes);
    return new JSONObject().put("reference", new JSONObject().put("asset_id", id));
  }

  private Job job(Account account, String id) throws Failure {
    Job job = jobs.get(id);
    if (account == null || job == null || !job.owner.equals(account.id)) throw new Failure(404, "Unknown request.");
    return job;
  }

  /** Credits a request costs: the tool's price at this quality plus each reference past the logo's own. */
  static int cost(String tool, String quality, int references) throws JSONException {
    JSONObject schedule = PRICING.getJSONObject("credit_schedule");
    String priced = tool.equals("mockup") ? "mockup" : "maker";
    int extra = tool.equals("mockup") ? Math.max(0, references - 1) : references;
    return schedule.getJSONObject(priced).getInt(quality) + extra * schedule.getJSONObject("reference").getInt(quality);
  }

  private JSONObject logo(Account account, String action, JSONObject request, Map<String, String> query) throws Exception {
    switch (action) {
      case "generate": {
        String id = request.optString("request_id"), tool = request.optString("tool"), quality = request.optString("quality", "medium");
        if (!id.matches("[A-Za-z0-9]{8,64}") || jobs.containsKey(id)) throw new Failure(400, "Invalid request id.");
        if (!tool.matches("maker|redesign|mockup")) throw new Failure(400, "Unknown tool.");
        if (!quality.matches("low|medium|high")) throw new Failure(400, "Unknown quality.");
        if (!account.verified) throw new Failure(403, "Verify your email before generating.");
        JSONArray ids = request.optJSONArray("reference_asset_ids") == null ? new JSONArray() : request.getJSONArray("reference_asset_ids");
        List<BufferedImage> images = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
          byte[] reference = references.get(ids.getString(i));
          if (reference == null) throw new Failure(400, "Unknown reference.");
          images.add(ImageIO.read(new ByteArrayInputStream(reference)));
        }
        if (tool.equals("mockup") && images.isEmpty()) throw new Failure(400, "A mockup needs the logo as its first reference.");
        Job job = new Job();
        job.id = id;
        job.tool = tool;
        job.owner = account.id;
        job.trial = tool.equals("maker") && request.optBoolean("trial_requested") && account.trials > 0;
        job.cost = job.trial ? 0 : cost(tool, quality, ids.length());
        if (job.cost > request.optInt("max_credits")) throw new Failure(409, "The price changed to " + job.cost + " credits. Refresh to see the current quote.");
        if (job.cost > account.balance) throw new Failure(402, "This request needs " + job.cost + " credits; the balance is " + account.balance + ".");
        if (job.trial) account.trials--;
        account.balance -= job.cost;
        account.reserved += job.cost;
        job.image = tool.equals("mockup") ? mockup(images) : logo(request, tool.equals("redesign") && !images.isEmpty() ? images.get(0) : null);
        jobs.put(id, job);
        return new JSONObject().put("request", new JSONObject().put("id", id).put("status", job.status).put("reserved_credits", job.cost));
      }
      case "status": {
        Job job = job(account, query.get("id"));
        if (job.status.equals("processing") && ++job.polls > processingPolls) { job.status = "completed"; account.reserved -= job.cost; }
        return new JSONObject().put("project", new JSONObject().put("id", job.id).put("status", job.status).put("charged_credits", job.cost));
      }
      case "ack_local": {
        Job job = job(account, request.optString("id"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(job.image)) hex.append(String.format(Locale.US, "%02x", b & 255));
        if (!hex.toString().equals(request.optString("sha256"))) throw new Failure(409, "The saved file does not match the output.");
        job.acknowledged = true;
        return new JSONObject().put("message", "Acknowledged.");
      }
      default: throw new Failure(400, "Unknown action.");
    }
  }

  private static Color color(JSONArray colors, int index, Color fallback) {
    String hex = colors == null ? "" : colors.optString(index);
    return hex.matches("#[0-9A-Fa-f]{6}") ? Color.decode(hex) : fallback;
  }

  /** The brand's initials on a disc (a rounded square for a revision) in the requested colours, on transparency. */
  static byte[] logo(JSONObject brief, BufferedImage revised) throws IOException {
    BufferedImage image = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    JSONArray colors = brief.optJSONArray("colors");
    g.setColor(color(colors, 0, new Color(0x4263eb)));
    if (revised == null) g.fillOval(112, 112, 800, 800);
    else { g.fillRoundRect(112, 112, 800, 800, 160, 160); g.drawImage(revised, 312, 312, 400, 400, null); }
    StringBuilder initials = new StringBuilder();
    for (String word : brief.optString("brand", "Logo").trim().split("\\s+")) if (!word.isEmpty() && initials.length() < 2) initials.appendCodePoint(word.codePointAt(0));
    g.setColor(color(colors, 1, Color.WHITE));
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 360));
    FontMetrics metrics = g.getFontMetrics();
    String text = initials.toString().toUpperCase(Locale.ROOT);
    if (revised == null) g.drawString(text, 512 - metrics.stringWidth(text) / 2, 512 + metrics.getAscent() / 3);
    else { g.setStroke(new BasicStroke(24)); g.drawRoundRect(112, 112, 800, 800, 160, 160); }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** The logo drawn onto a plain scene, or onto the scene reference when there is one. */
  static byte[] mockup(List<BufferedImage> images) throws IOException {
    BufferedImage image = new BufferedImage(1536, 864, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    if (images.size() > 1) g.drawImage(images.get(1), 0, 0, 1536, 864, null);
    else { g.setColor(new Color(0xE9E4DA)); g.fillRect(0, 0, 1536, 864); g.setColor(new Color(0xD2CABB)); g.fillRect(0, 600, 1536, 264); }
    g.setColor(new Color(255, 255, 255, 220));
    g.fillRoundRect(518, 182, 500, 500, 40, 40);
    g.drawImage(images.get(0), 568, 232, 400, 400, null);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", out);
    return out.toByteArray();
  }

  private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
    send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  /** Runs the stand-in alone on [port] (0 picks a free one) until the process is stopped. */
  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("Stand-in server at " + server.url());
  }
}
