/*
 * Builds every request from a relative path plus parameters, adds the current session from
 * ApplicationLevel in url(), and sends it through send(). send returns the body and status for
 * HTTP errors instead of throwing. get, post and uploadFile differ only in where the caller's
 * parameters go and which body and content type send receives. send also saves the server's Date
 * header as server time on every answer. refreshToken stores a new userId and authToken, which
 * later calls pick up in url().
 */
package network;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import utils.AppPreferences;

/**
 * The app's HTTP client. Paths are relative to {@link #getBaseUrl()}; every request carries the
 * session (authToken, userId, orgId, mobile=mobile) in its query string. GET parameters go in the
 * query string, POST parameters in a form body, uploads in a multipart body.
 */
public class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://api.example/readerapi/";
    /**
     * Used for both connect and read timeouts, so a stalled request fails with an IOException
     * after 30 seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /** The API's base address: the system property readerapi.url, else the default; ends with "/". */
    public static String getBaseUrl() {
        String base = System.getProperty("readerapi.url", DEFAULT_BASE_URL);
        // A base without a trailing slash gets one, so appending a path never runs two segments
        // together.
        return base.endsWith("/") ? base : base + "/";
    }

    public static ApiResponse get(String path, Map<String, String> params) throws IOException {
        return send("GET", url(path, params), null, null);
    }

    /** The flag also sends the app's version, as the server may answer by version. */
    public static ApiResponse get(String path, Map<String, String> params, boolean withVersion) throws IOException {
        // The map is copied so the added version entry never changes the caller's map.
        Map<String, String> query = new HashMap<>(params);
        if (withVersion) {
            query.put("version", ApplicationLevel.getInstance().getAppVersion());
        }
        return get(path, query);
    }

    public static ApiResponse getWithFlag(String path, Map<String, String> params, boolean withVersion) throws IOException {
        return get(path, params, withVersion);
    }

    public static ApiResponse post(String path, Map<String, String> params) throws IOException {
        // The parameters travel only in the body; the URL carries just the session fields.
        byte[] form = encode(params).getBytes(StandardCharsets.UTF_8);
        return send("POST", url(path, new HashMap<>()), "application/x-www-form-urlencoded", form);
    }

    /** Sends a file in the multipart part "fileToUpload", with the parameters as form fields. */
    public static ApiResponse uploadFile(String path, Map<String, String> params, byte[] data,
                                         String fileName, String mimeType) throws IOException {
        // A random boundary per upload makes it unlikely to appear inside the file bytes or field
        // values.
        String boundary = "----" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : params.entrySet()) {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                    + "\"\r\n\r\n" + param.getValue() + "\r\n");
        }
        // The file part follows all fields, and a null mimeType falls back to
        // application/octet-stream.
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                + fileName + "\"\r\nContent-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + "\r\n\r\n");
        body.write(data);
        write(body, "\r\n--" + boundary + "--\r\n");
        return send("POST", url(path, new HashMap<>()), "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** The raw content at a full address the caller built (it adds the session itself). */
    public static InputStream getStream(URL url) throws IOException {
        // Only timeouts are set here. The caller must close the returned stream, and HTTP error
        // statuses surface as an IOException from getInputStream.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Gets the session a new token when it has none: signs in again with the saved email and
     * password. Without saved credentials, or when the server refuses them, nothing changes.
     */
    public static void refreshToken() throws JSONException {
        AppPreferences session = AppPreferences.getInstance(ApplicationLevel.getInstance().getContext());
        String email = session.getEmailWithoutPrefix();
        String password = session.getString("password");
        // Both the email without its prefix and the password must be non-empty; otherwise no
        // request is made.
        if (email.isEmpty() || password.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("email", session.getEmailPrefix() + "-" + email);
        params.put("password", password);
        params.put("app", "android");
        ApiResponse response;
        try {
            // A network failure is printed and ignored, leaving the current userId and authToken
            // in place.
            response = post("login", params);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (response.getStatusCode() == 200) {
            // On 200 the body must hold userId and authToken strings. A missing authToken throws
            // JSONException after userId was already stored.
            JSONObject user = new JSONObject(response.getBody());
            ApplicationLevel.getInstance().setUserId(user.getString("userId"));
            ApplicationLevel.getInstance().setAuthToken(user.getString("authToken"));
        }
    }

    public static void initSession() {
        try {
            refreshToken();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- plumbing ----

    private static URL url(String path, Map<String, String> params) throws IOException {
        // Session fields are put after the caller's parameters, so they override any caller entry
        // with the same name.
        Map<String, String> query = new HashMap<>(params);
        ApplicationLevel app = ApplicationLevel.getInstance();
        query.put("authToken", app.getAuthToken());
        query.put("userId", app.getUserId());
        query.put("orgId", app.getOrgId());
        query.put("mobile", "mobile");
        String relative = path.startsWith("/") ? path.substring(1) : path;
        // Example: the path "/courses/page" becomes the base plus "courses/page?" plus the encoded
        // query; a path already holding "?" gets "&" instead.
        return new URL(getBaseUrl() + relative + (relative.contains("?") ? "&" : "?") + encode(query));
    }

    private static String encode(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // HashMap iteration order is unspecified, so parameter order in the output can vary.
            // Null values are sent as empty.
            if (text.length() > 0) text.append('&');
            text.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static ApiResponse send(String method, URL url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // No streaming mode: with it, the JDK's connection drops the body of a 401 answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // getDate gives 0 when the answer has no Date header, and that case is not saved.
            long serverTime = connection.getDate();
            if (serverTime > 0) {
                AppPreferences.getInstance(ApplicationLevel.getInstance().getContext()).saveServerTime(serverTime);
            }
            // Statuses of 400 and above are read from the error stream, so their body is returned
            // instead of getInputStream throwing. getErrorStream can be null, which gives an empty
            // body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop; the 8192-byte buffer
                    // only bounds each chunk.
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            // The whole body is decoded as UTF-8, whatever charset the answer declares.
            return new ApiResponse(text.toString("UTF-8"), status);
        } finally {
            // This runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
