// Stand-in for the Dropbox API: a small JDK-only HTTP server for authorization, the current account and uploads.
// It keeps the uploaded files under FOLDER and its codes, tokens and sessions in memory. Its one user is the
// person running it, taken as signed in and agreeing, unless a test sets userDeclines.
// Run: java stubs/dropboxapi/DropboxApi.java PORT FOLDER APP_KEY APP_SECRET
package dropboxapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxApi {
    public static volatile boolean userDeclines;
    private static final String USER = System.getProperty("user.name");
    private static final int MAX_PAYLOAD = 150 * 1024 * 1024; // what one upload request may carry
    private final Path folder;
    private final String appKey, appSecret;
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>(); // code -> redirect_uri
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    private final AtomicLong ids = new AtomicLong();

    private DropboxApi(Path folder, String appKey, String appSecret) {
        this.folder = folder.toAbsolutePath().normalize();
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static HttpServer start(int port, Path folder, String appKey, String appSecret) throws IOException {
        DropboxApi api = new DropboxApi(folder, appKey, appSecret);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
        System.out.println("Dropbox API stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/oauth2/authorize")) {
                authorize(ex, form(ex.getRequestURI().getRawQuery()));
            } else if (path.equals("/oauth2/token")) {
                token(ex, form(new String(body, StandardCharsets.UTF_8)));
            } else if (!authorized(ex.getRequestHeaders().get("Authorization"))) {
                // Dropbox's 401 body is JSON with error_summary and an error object carrying .tag;
                // this stub sends only a flat error string.
                send(ex, 401, "{\"error\": \"invalid_access_token\"}");
            } else {
                String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
                if (path.startsWith("/2/files/upload") && body.length > MAX_PAYLOAD) {
                    send(ex, 409, "{\"error\": \"payload_too_large\"}");
                } else if (path.equals("/2/users/get_current_account")) {
                    // Dropbox's account answer has many more fields; this stub sends only
                    // account_id, name.display_name and email.
                    send(ex, 200, "{\"account_id\": " + quote("dbid:" + USER) + ", \"name\": {\"display_name\": " + quote(USER)
                            + "}, \"email\": " + quote(USER + "@localhost") + "}");
                } else if (path.equals("/2/files/upload")) {
                    send(ex, 200, store(field(arg, "path"), body));
                } else if (path.equals("/2/files/upload_session/start")) {
                    String id = UUID.randomUUID().toString();
                    ByteArrayOutputStream session = new ByteArrayOutputStream();
                    session.write(body);
                    sessions.put(id, session);
                    send(ex, 200, "{\"session_id\": " + quote(id) + "}");
                } else if (path.equals("/2/files/upload_session/append_v2") || path.equals("/2/files/upload_session/finish")) {
                    String id = String.valueOf(field(arg, "session_id"));
                    ByteArrayOutputStream session = sessions.get(id);
                    if (session == null) {
                        send(ex, 409, "{\"error\": \"not_found\"}");
                    } else if (session.size() != Long.parseLong(field(arg, "offset"))) {
                        // Dropbox nests this as an error object with .tag incorrect_offset and
                        // correct_offset; this stub sends both at the top level.
                        send(ex, 409, "{\"error\": \"incorrect_offset\", \"correct_offset\": " + session.size() + "}");
                    } else {
                        session.write(body);
                        boolean finish = path.endsWith("finish");
                        send(ex, 200, finish ? store(field(arg, "path"), session.toByteArray()) : "null");
                        if (finish) {
                            sessions.remove(id);
                        }
                    }
                } else {
                    send(ex, 404, "{\"error\": \"not_found\"}");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\": " + quote(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (!appKey.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || redirect == null) {
            send(ex, 400, "invalid client_id, response_type or redirect_uri");
            return;
        }
        String answer = "error=access_denied";
        if (!userDeclines) {
            String code = UUID.randomUUID().toString();
            codes.put(code, redirect);
            answer = "code=" + code;
        }
        String state = q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "";
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer + state);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!appKey.equals(f.get("client_id")) || !appSecret.equals(f.get("client_secret"))) {
            send(ex, 400, "{\"error\": \"invalid_client\"}");
            return;
        }
        String redirect = f.get("code") == null ? null : codes.remove(f.get("code"));
        if (!"authorization_code".equals(f.get("grant_type")) || redirect == null || !redirect.equals(f.get("redirect_uri"))) {
            send(ex, 400, "{\"error\": \"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        // Dropbox's token answer also carries expires_in; tokens issued here never expire and stay
        // valid until the server stops.
        send(ex, 200, "{\"access_token\": " + quote(token) + ", \"token_type\": \"bearer\", \"uid\": "
                + quote(USER) + ", \"account_id\": " + quote("dbid:" + USER) + "}");
    }

    private boolean authorized(List<String> headers) {
        for (String header : headers == null ? List.<String>of() : headers) {
            if (header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
                return true;
            }
        }
        return false;
    }

    // Stores the data at path (mode add with autorename) and answers its metadata.
    private String store(String path, byte[] data) throws IOException {
        Path target = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!target.startsWith(folder) || target.equals(folder)) {
            throw new IllegalArgumentException("malformed_path");
        }
        String name = target.getFileName().toString();
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        // Dropbox reads mode and autorename from Dropbox-API-Arg and, with autorename false, fails
        // on an existing path; this stub ignores them and always renames, so note.txt becomes note
        // (1).txt.
        for (int n = 1; Files.exists(target); n++) {
            target = target.resolveSibling(name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        Files.createDirectories(target.getParent());
        Files.write(target, data);
        // Dropbox's file metadata also includes path_lower, rev, server_modified, client_modified
        // and content_hash; this stub sends only name, path_display, id and size.
        return "{\"name\": " + quote(target.getFileName().toString()) + ", \"path_display\": "
                + quote("/" + folder.relativize(target).toString().replace('\\', '/')) + ", \"id\": \"id:"
                + ids.incrementAndGet() + "\", \"size\": " + data.length + "}";
    }

    // A field of the JSON the client sends; its strings come from org.json, which writes / as \/.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))").matcher(json == null ? "" : json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) == null ? m.group(2) : m.group(1).replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
