/*
 * PendahApiServer: a stand-in replacement of the Pendah API server (which can't be had), for local
 * runs and the SDK's tests. Own code, written from the SDK's calls (CodeVerifyDialog, PendahManager,
 * PreviewPanel); JDK only (com.sun.net.httpserver), bound to 127.0.0.1.
 *
 * Start: java stubs/src/main/java/com/bytedance/pendah/stubs/PendahApiServer.java <port> <dataDir>
 * (or PendahApiServer.start(port, dataDir) in-process; port 0 = any free port). The SDK's apiUrl is
 * http://127.0.0.1:<port> plus any base path: routes are matched by their suffix.
 *
 * Routes ({api} = whatever prefix the client uses):
 *   POST {api}/diff/round/captcha/{code}  -> 200 {"token","projectName","round"} for a known code
 *                                           (a new random token per call, remembered for that
 *                                           round, in memory); 404 for an unknown code.
 *   GET  {api}/diff/file/parse            -> {"url":"http://127.0.0.1:<port>{api}/diff/file/diff.js"}
 *   GET  {api}/diff/file/diff.js          -> <dataDir>/diff.js as it is (the WebView script).
 *   POST {api}/diff/round/{round}/captcha/screenshot, multipart/form-data with text parts "tree",
 *        "device" and file part "image", header "Authorization: Bearer <token>" -> 200 and stored
 *        when the token was issued for that round; 401 when not; 400 without a "tree" part.
 *
 * Data folder:
 *   projects.txt  a line per project: code,projectName,round (blank lines and lines starting
 *                 with # are skipped; the code matches ignoring case; read on every verify).
 *   diff.js       the web script; it must define getWebviewTree(frame).
 *   uploads/<round>/<n>/tree.json, device.json, image.png   one folder per upload, n = 1, 2, ...
 */
package com.bytedance.pendah.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PendahApiServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern VERIFY = Pattern.compile(".*/diff/round/captcha/([^/]+)");
    private static final Pattern UPLOAD = Pattern.compile(".*/diff/round/([^/]+)/captcha/screenshot");
    private static final String PARSE = "/diff/file/parse";
    private static final String SCRIPT = "/diff/file/diff.js";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final HttpServer server;
    private final File dataDir;
    /** token -> the round it was issued for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private PendahApiServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) serving from dataDir. */
    public static PendahApiServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        PendahApiServer api = new PendahApiServer(server, dataDir);
        server.createContext("/", api);
        server.start();
        return api;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base url to give the SDK as apiUrl (no base path; any prefix works as well). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PendahApiServer <port> <dataDir>");
            System.exit(2);
        }
        PendahApiServer api = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Pendah API stand-in on " + api.getUrl() + ", data in " + args[1]);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            Matcher upload = UPLOAD.matcher(path);
            Matcher verify = VERIFY.matcher(path);
            if (upload.matches() && "POST".equals(method)) {
                upload(ex, upload.group(1), body);
            } else if (verify.matches() && "POST".equals(method)) {
                verify(ex, verify.group(1));
            } else if (path.endsWith(PARSE) && "GET".equals(method)) {
                String prefix = path.substring(0, path.length() - PARSE.length());
                send(ex, 200, "{\"url\":" + quote(getUrl() + prefix + SCRIPT) + "}");
            } else if (path.endsWith(SCRIPT) && "GET".equals(method)) {
                File script = new File(dataDir, "diff.js");
                if (script.isFile()) {
                    send(ex, 200, "application/javascript", Files.readAllBytes(script.toPath()));
                } else {
                    send(ex, 404, error("no diff.js in the data folder"));
                }
            } else {
                send(ex, 404, error("no route for " + method + " " + path));
            }
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void verify(HttpExchange ex, String code) throws IOException {
        File projects = new File(dataDir, "projects.txt");
        if (projects.isFile()) {
            for (String line : Files.readAllLines(projects.toPath(), UTF8)) {
                String[] f = line.trim().split(",", 3);
                if (line.trim().startsWith("#") || f.length < 3 || !f[0].trim().equalsIgnoreCase(code)) {
                    continue;
                }
                String round = f[2].trim();
                String token = UUID.randomUUID().toString();
                tokens.put(token, round);
                send(ex, 200, "{\"token\":" + quote(token) + ",\"projectName\":" + quote(f[1].trim())
                        + ",\"round\":" + quote(round) + "}");
                return;
            }
        }
        send(ex, 404, error("unknown code " + code));
    }

    private void upload(HttpExchange ex, String round, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!round.equals(tokens.get(token))) {
            send(ex, 401, error("no valid token for round " + round));
            return;
        }
        Map<String, byte[]> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (!parts.containsKey("tree")) {
            send(ex, 400, error("no tree part"));
            return;
        }
        File dir = newUploadDir(round);
        write(dir, "tree.json", parts.get("tree"));
        write(dir, "device.json", parts.get("device"));
        write(dir, "image.png", parts.get("image"));
        send(ex, 200, "{\"stored\":" + quote("uploads/" + round + "/" + dir.getName()) + "}");
    }

    private synchronized File newUploadDir(String round) throws IOException {
        File roundDir = new File(new File(dataDir, "uploads"), round);
        int n = 1;
        while (new File(roundDir, String.valueOf(n)).exists()) {
            n++;
        }
        File dir = new File(roundDir, String.valueOf(n));
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    private static void write(File dir, String name, byte[] data) throws IOException {
        if (data != null) {
            Files.write(new File(dir, name).toPath(), data);
        }
    }

    /** Parts of a multipart/form-data body (RFC 7578) by name; values are the raw bytes. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return parts;
        }
        String delim = "--" + (m.group(1) != null ? m.group(1) : m.group(2));
        String s = new String(body, LATIN1); // one char per byte, so file bytes survive
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            int headEnd = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, start);
            if (s.startsWith("--", start) || headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(s.substring(start, headEnd));
            if (name.find()) {
                parts.put(name.group(1), s.substring(headEnd + 4, next).getBytes(LATIN1));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    /** A JSON string literal for s. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
