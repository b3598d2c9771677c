/*
 * Stand-in for the Twitter API as twitter4j 3.0.6 calls it from MainActivity.shareViaTwitter (default URLs on
 * https://api.twitter.com): OAuth 1.0a out-of-band sign-in (POST /oauth/request_token, the GET /oauth/authorize page
 * that shows the PIN, POST /oauth/access_token with oauth_verifier = that PIN) and POST /1.1/statuses/update.json.
 * A plain sign-in stand-in: signatures are not checked, but tokens must be ones issued here, the PIN must match the
 * request token's, and an empty status is refused. The tokens and posted statuses are kept in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer implements HttpHandler {

    private static final Pattern OAUTH_PARAM = Pattern.compile("([A-Za-z0-9_]+)=\"([^\"]*)\"");
    private static final SecureRandom sRandom = new SecureRandom();
    private static final String USER_SCREEN_NAME = "stationviewer";
    private static final long USER_ID = 1000001L;

    private static class RequestToken {
        String secret;
        String pin;
    }

    /** A posted status, kept for tests. */
    public static class Status {
        public final long id;
        public final String text;
        public final long createdAt;

        Status(long id, String text, long createdAt) {
            this.id = id;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    private static final Map<String, RequestToken> sRequestTokens = new HashMap<String, RequestToken>();
    private static final Set<String> sAccessTokens = new HashSet<String>();
    private static final List<Status> sStatuses = new ArrayList<Status>();
    private static long sNextStatusId = 300000000000000001L;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/oauth/request_token") && "POST".equals(ex.getRequestMethod())) {
            requestToken(ex);
        } else if (path.equals("/oauth/authorize")) {
            authorize(ex);
        } else if (path.equals("/oauth/access_token") && "POST".equals(ex.getRequestMethod())) {
            accessToken(ex);
        } else if (path.equals("/1.1/statuses/update.json") && "POST".equals(ex.getRequestMethod())) {
            update(ex);
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist");
        }
    }

    /** The oauth_* parameters of the Authorization header (percent-decoded). */
    private static Map<String, String> oauthParams(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.trim().startsWith("OAuth")) {
            return map;
        }
        Matcher m = OAUTH_PARAM.matcher(header);
        while (m.find()) {
            try {
                map.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            } catch (Exception e) {
                map.put(m.group(1), m.group(2));
            }
        }
        return map;
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        sRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static void requestToken(HttpExchange ex) throws IOException {
        Map<String, String> oauth = oauthParams(ex);
        String consumerKey = oauth.get("oauth_consumer_key");
        if (consumerKey == null || consumerKey.length() == 0) {
            // Any non-empty oauth_consumer_key passes here, while Twitter accepts only the keys of
            // registered apps and checks the request's signature with the consumer secret.
            StubServer.send(ex, 401, "text/plain", "Failed to validate oauth signature and token");
            return;
        }
        RequestToken rt = new RequestToken();
        rt.secret = token(16);
        rt.pin = String.format(Locale.US, "%07d", sRandom.nextInt(10000000));
        String tok = token(16);
        synchronized (sRequestTokens) {
            sRequestTokens.put(tok, rt);
        }
        StubServer.send(ex, 200, "text/html", "oauth_token=" + tok + "&oauth_token_secret=" + rt.secret
                + "&oauth_callback_confirmed=true");
    }

    private static void authorize(HttpExchange ex) throws IOException {
        String tok = StubServer.query(ex).get("oauth_token");
        RequestToken rt;
        synchronized (sRequestTokens) {
            rt = tok == null ? null : sRequestTokens.get(tok);
        }
        if (rt == null) {
            StubServer.send(ex, 403, "text/html", "<html><head><title>Twitter / Error</title></head><body>"
                    + "<p>This page is no longer valid. It looks like someone already used the token information"
                    + " you provided. Please return to the site that sent you to this page and try again.</p></body></html>");
            return;
        }
        // The PIN is shown at once, with no sign-in and no Authorize button, while Twitter first
        // asks the user to sign in and approve the app.
        StubServer.send(ex, 200, "text/html", "<html><head><title>Twitter / Authorize an application</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
                + "<p>You've granted access to the application as @" + USER_SCREEN_NAME + ".</p>"
                + "<p>Next, return to the application and enter this PIN to complete the authorization process:</p>"
                + "<div id=\"oauth_pin\"><code>" + rt.pin + "</code></div></body></html>");
    }

    private static void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> oauth = oauthParams(ex);
        String tok = oauth.get("oauth_token");
        String verifier = StubServer.form(ex).get("oauth_verifier");
        RequestToken rt;
        synchronized (sRequestTokens) {
            rt = tok == null ? null : sRequestTokens.get(tok);
            if (rt != null && verifier != null && rt.pin.equals(verifier.trim())) {
                // a request token is exchanged once
                sRequestTokens.remove(tok);
            } else if (rt != null) {
                StubServer.send(ex, 401, "text/plain", "Invalid oauth_verifier parameter");
                return;
            }
        }
        if (rt == null) {
            StubServer.send(ex, 401, "text/plain", "Invalid request token");
            return;
        }
        // Access tokens and their secrets are never checked against a signature, and they never
        // expire or get revoked; they last until the process ends.
        String access = USER_ID + "-" + token(16);
        synchronized (sAccessTokens) {
            sAccessTokens.add(access);
        }
        StubServer.send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + token(20)
                + "&user_id=" + USER_ID + "&screen_name=" + USER_SCREEN_NAME);
    }

    private static void update(HttpExchange ex) throws IOException {
        String tok = oauthParams(ex).get("oauth_token");
        boolean issued;
        synchronized (sAccessTokens) {
            issued = tok != null && sAccessTokens.contains(tok);
        }
        if (!issued) {
            error(ex, 401, 89, "Invalid or expired token");
            return;
        }
        String text = StubServer.form(ex).get("status");
        if (text == null || text.trim().length() == 0) {
            error(ex, 403, 170, "Missing required parameter: status");
            return;
        }
        Status status;
        // Any non-blank text is posted. Twitter refuses a status that repeats the user's last one
        // and one over its length limit, but this stub accepts both.
        synchronized (sStatuses) {
            status = new Status(sNextStatusId++, text, System.currentTimeMillis());
            sStatuses.add(status);
        }
        StubServer.send(ex, 200, "application/json", statusJson(status));
    }

    private static void error(HttpExchange ex, int httpStatus, int code, String message) throws IOException {
        StubServer.send(ex, httpStatus, "application/json", "{\"errors\":[{\"message\":\"" + message + "\",\"code\":"
                + code + "}]}");
    }

    private static String createdAt(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7E) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String statusJson(Status s) {
        // The reply carries only created_at, id, id_str, text and a user with id, id_str and
        // screen_name, while Twitter's status object has many more fields that a client reading
        // them here would find missing.
        return "{\"created_at\":" + json(createdAt(s.createdAt)) + ",\"id\":" + s.id + ",\"id_str\":\"" + s.id
                + "\",\"text\":" + json(s.text) + ",\"user\":{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID
                + "\",\"screen_name\":" + json(USER_SCREEN_NAME) + "}}";
    }

    /** Test hook: the statuses posted so far, oldest first. */
    public static List<Status> postedStatuses() {
        synchronized (sStatuses) {
            return Collections.unmodifiableList(new ArrayList<Status>(sStatuses));
        }
    }

    /** Test hook: the PIN the authorize page shows for a request token, or null. */
    public static String pinFor(String requestToken) {
        synchronized (sRequestTokens) {
            RequestToken rt = sRequestTokens.get(requestToken);
            return rt == null ? null : rt.pin;
        }
    }
}
