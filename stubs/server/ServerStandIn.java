/*
 * Stand-in for the company server: the PHP backend under /arm/ that the app calls and its OAuth token
 * service (arm/oauth/token). A small program on the JDK's HTTP server, on a loopback port, with its
 * data in memory, seeded at start from seed.json beside this file (every seeded employee's token is
 * 123456). Each reply is computed from the posted fields and the data held; the /arm/ calls are in
 * Arm.java. Bodies are read as CoreAsyncTask writes them: k=v&k=v, values not URL-encoded except
 * "cabinets". Start: main([port [seed file]]) prints the address it serves.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Runs the in-memory server. The constructor parses the seed JSON into db, builds the Arm handler
 * over that same object, and starts a loopback HttpServer on daemon threads. Each request is
 * handled under the instance lock, which apply also takes, so no caller sees the data mid-change.
 * Tokens issued by token expire after the client's TokenSeconds. Every /arm/ path except the
 * token, upload, binary and HTML page paths needs a live access_token in the query.
 */
public class ServerStandIn implements Function<String, String> {
  static final Gson GSON = new Gson();
  final JsonObject db;
  final Map<String, Long> tokens = new HashMap<>();
  final Map<String, byte[]> files = new LinkedHashMap<>();
  final Arm arm;
  private final HttpServer http;

  public static void main(String[] args) throws IOException {
    ServerStandIn s = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
        args.length > 1 ? args[1] : "stubs/server/seed.json");
    System.out.println("Server stand-in serving " + s.url());
  }

  public ServerStandIn(int port, String seedFile) throws IOException {
    try (Reader r = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
      db = JsonParser.parseReader(r).getAsJsonObject();
    }
    arm = new Arm(this);
    // Port 0 lets the system pick a free port; url() reports the one actually bound.
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "server-stand-in");
      t.setDaemon(true);
      return t;
    }));
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  /** A table of the held data (or "Tokens", "Files") as JSON text, for callers in other class loaders. */
  @Override
  public synchronized String apply(String table) {
    if (table.equals("Tokens")) return GSON.toJson(tokens.keySet());
    if (table.equals("Files")) return GSON.toJson(files.keySet());
    return GSON.toJson(db.get(table));
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    byte[] body = readAll(ex.getRequestBody());
    try {
      synchronized (this) {
        if (path.equals("/arm/oauth/token")) {
          token(ex, form(new String(body, StandardCharsets.ISO_8859_1), true));
        } else if (path.equals("/arm/upload_to_server.php")) {
          upload(ex, body);
        } else if (path.startsWith("/arm/binary_data/")) {
          binary(ex, path.substring("/arm/binary_data/".length()));
        } else if (path.equals("/arm/dashboard.php") || path.equals("/arm/news/news.php")) {
          Map<String, String> q = form(ex.getRequestURI().getRawQuery(), true);
          send(ex, 200, "text/html; charset=utf-8", arm.page(path.endsWith("news.php"), q.get("employee_code")));
        } else if (path.startsWith("/arm/")) {
          String token = form(ex.getRequestURI().getRawQuery(), true).get("access_token");
          JsonObject reply = !validToken(token) ? Arm.fail("1101|invalid access token")
              : arm.call(path.substring(5), form(new String(body, StandardCharsets.ISO_8859_1), false));
          if (reply == null) send(ex, 404, "text/plain", "Not Found");
          else send(ex, 200, "application/json", GSON.toJson(reply));
        } else {
          send(ex, 404, "text/plain", "Not Found");
        }
      }
    } catch (Exception e) {
      send(ex, 500, "text/plain", "server error: " + e);
    }
  }

  private boolean validToken(String token) {
    Long until = token == null ? null : tokens.get(token);
    return until != null && until > System.currentTimeMillis();
  }

  /** OAuth2 token endpoint: client_credentials for a seeded client, from the form or a Basic header. */
  private void token(HttpExchange ex, Map<String, String> f) throws IOException {
    String id = f.get("client_id");
    String secret = f.get("client_secret");
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth != null && auth.startsWith("Basic ")) {
      String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
      id = pair[0];
      secret = pair.length > 1 ? pair[1] : "";
    }
    JsonObject client = Arm.find(db.getAsJsonArray("Clients"), "ClientID", id);
    JsonObject reply = new JsonObject();
    int status = 200;
    if (client == null || !client.get("ClientSecret").getAsString().equals(secret)) {
      status = 401;
      reply.addProperty("error", "invalid_client");
      ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"arm\"");
    } else if (!"client_credentials".equals(f.get("grant_type"))) {
      status = 400;
      reply.addProperty("error", "unsupported_grant_type");
    } else {
      int seconds = client.get("TokenSeconds").getAsInt();
      String token = UUID.randomUUID().toString().replace("-", "");
      tokens.put(token, System.currentTimeMillis() + seconds * 1000L);
      reply.addProperty("access_token", token);
      reply.addProperty("token_type", "Bearer");
      reply.addProperty("expires_in", seconds);
    }
    send(ex, status, "application/json", GSON.toJson(reply));
  }

  /** multipart/form-data with the file in part "uploaded_file"; its file name is the identifier kept. */
  private void upload(HttpExchange ex, byte[] body) throws IOException {
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    int b = type == null ? -1 : type.indexOf("boundary=");
    String name = null;
    if (b >= 0) {
      String data = new String(body, StandardCharsets.ISO_8859_1);
      for (String part : data.split(java.util.regex.Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
        int head = part.indexOf("\r\n\r\n");
        if (head < 0 || !part.substring(0, head).contains("name=\"uploaded_file\"")) continue;
        String h = part.substring(0, head);
        int fn = h.indexOf("filename=\"");
        name = h.substring(fn + 10, h.indexOf('"', fn + 10));
        String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
        files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    // The upload is kept only if its name starts with eight digits, the date prefix that binary
    // later checks against the path.
    boolean kept = name != null && name.matches("\\d{8}.+");
    send(ex, kept ? 200 : 400, "application/json", GSON.toJson(kept ? Arm.ok("uploaded " + name) : Arm.fail("1131|no file part with a dated name")));
  }

  /** resources/<name>.png: a plain placeholder of the seeded colour; yyyy/MM/dd/<name>: an uploaded file. */
  private void binary(HttpExchange ex, String rest) throws IOException {
    if (rest.startsWith("resources/")) {
      JsonElement colour = db.getAsJsonObject("Resources").get(rest.substring(10));
      if (colour != null) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.decode(colour.getAsString()));
        g.fillRect(0, 0, 96, 96);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
        return;
      }
    } else {
      String[] p = rest.split("/");
      byte[] data = p.length == 4 ? files.get(p[3]) : null;
      // A file is served only when its name starts with the path's year, month and day joined
      // together.
      if (data != null && p[3].startsWith(p[0] + p[1] + p[2])) {
        String n = p[3].toLowerCase();
        send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
            : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", data);
        return;
      }
    }
    send(ex, 404, "text/plain", "Not Found");
  }

  /** Splits k=v&k=v on '&' and the first '='; values decoded only when asked, or for "cabinets". */
  static Map<String, String> form(String s, boolean decode) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    if (s == null || s.isEmpty()) return m;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      m.put(k, decode || k.equals("cabinets") ? URLDecoder.decode(v, "UTF-8") : v);
    }
    return m;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
    send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }
}
