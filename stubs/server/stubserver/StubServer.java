package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in for the app's server (the readerapi), for tests and for running the app here.
 * It serves, on loopback, each endpoint the app calls, over state loaded from one data file
 * (system property stub.data, default stubs/data.json) and kept in memory while it runs.
 *
 * Routes: {@code s.get("courses/{courseId}/get", call -> Reply.json(...))}; {@code post} for POST;
 * {@code publicGet}/{@code publicPost} for routes that need no sign-in. Every other route needs
 * the authToken (query string) the login issued, else it answers 200 "Auth token do not match".
 */
public class StubServer {
    public static final String TOKEN_MISMATCH = "Auth token do not match";

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** A file sent in a multipart request. */
    public static class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** One request, as a handler sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> pathParams = new HashMap<>();
        public final Map<String, String> query;
        public final Map<String, String> form = new HashMap<>();
        public Upload file;
        /** The signed-in user's record in the data; null on a public route called without sign-in. */
        public JSONObject user;
        public final JSONObject data;
        /** The caller's IP address. */
        public String remoteAddress = "";

        Call(String method, String path, Map<String, String> query, JSONObject data) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.data = data;
        }

        /** A path, form or query parameter, in that order; "" when absent. */
        public String param(String name) {
            if (pathParams.containsKey(name)) return pathParams.get(name);
            if (form.containsKey(name)) return form.get(name);
            return query.getOrDefault(name, "");
        }
    }

    /** What a handler answers. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return json(200, json);
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] bytes) {
            return new Reply(200, contentType, bytes);
        }
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final boolean isPublic;
        final Handler handler;

        Route(String method, String pattern, boolean isPublic, Handler handler) {
            this.method = method;
            this.pattern = trim(pattern).split("/");
            this.isPublic = isPublic;
            this.handler = handler;
        }

        boolean matches(Call call) {
            String[] parts = call.path.split("/");
            if (!method.equals(call.method) || parts.length != pattern.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (pattern[i].startsWith("{")) {
                    call.pathParams.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
                } else if (!pattern[i].equals(parts[i])) {
                    call.pathParams.clear();
                    return false;
                }
            }
            return true;
        }
    }

    private static final String BASE_PATH = "/readerapi/";

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private JSONObject data;

    private StubServer() throws IOException, JSONException {
        reset();
        // Each area registers its routes here, one line each.
        CoreRoutes.register(this);
        AssessmentRoutes.register(this);
        CourseRoutes.register(this);
        HomeRoutes.register(this);
        LiveRoutes.register(this);
        ScreensRoutes.register(this);
        SalesRoutes.register(this);
        SignupRoutes.register(this);
    }

    /** Starts the server on a loopback port (0: any free one). */
    public static StubServer start(int port) throws IOException, JSONException {
        StubServer stub = new StubServer();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext(BASE_PATH, stub::serve);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Loads the data file again, dropping every change made since. */
    public synchronized void reset() throws IOException, JSONException {
        String file = System.getProperty("stub.data", "stubs/data.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public synchronized JSONObject data() {
        return data;
    }

    public void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, false, handler));
    }

    public void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, false, handler));
    }

    public void publicGet(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, true, handler));
    }

    public void publicPost(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, true, handler));
    }

    /** The user record whose "userId" is given; null when there is none. */
    public static JSONObject findUser(JSONObject data, String userId) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && userId.equals(user.optString("userId"))) return user;
        }
        return null;
    }

    /** A new token for the user; it replaces the one issued before. */
    public static String issueToken(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        user.put("authToken", token);
        return token;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = trim(exchange.getRequestURI().getRawPath().substring(BASE_PATH.length()));
        Call call = new Call(exchange.getRequestMethod(), decode(path), parseForm(exchange.getRequestURI().getRawQuery()), data);
        Route route = null;
        for (Route candidate : routes) {
            if (candidate.matches(call)) {
                route = candidate;
                break;
            }
        }
        if (route == null) return Reply.text(404, "No route for " + call.method + " " + call.path);
        readBody(exchange, call);
        call.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
        JSONObject user = findUser(data, call.query.getOrDefault("userId", ""));
        boolean signedIn = user != null && !user.optString("authToken").isEmpty()
                && user.optString("authToken").equals(call.query.get("authToken"));
        if (signedIn) {
            call.user = user;
        } else if (!route.isPublic) {
            return Reply.text(200, TOKEN_MISMATCH);
        }
        return route.handler.handle(call);
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) params.put(decode(pair), "");
            else params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return params;
    }

    private static void readBody(HttpExchange exchange, Call call) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            call.form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("multipart/form-data")) {
            readMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9), call);
        }
    }

    /** Text parts become form parameters; the part "fileToUpload" becomes the call's file. */
    private static void readMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null && "fileToUpload".equals(name)) {
                java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                call.file = new Upload(fileName, type.find() ? type.group(1) : "application/octet-stream", bytes);
            } else if (name != null) {
                call.form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher value = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return value.find() ? value.group(1) : null;
    }

    /** Runs the server alone: {@code StubServer [port]} (default 8080). */
    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + stub.baseUrl());
    }
}
