/*
 * Stand-in for the bit.ly URL shortener API (http://api.bitly.com/v3/shorten?longUrl=..&format=txt) that the app's
 * share actions call: answers a text/plain short URL http://bit.ly/<code>. The code is derived from the long URL and
 * kept, so the same URL always gets the same short URL; a missing or invalid longUrl gets 400.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShortenerServer implements HttpHandler {

    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final Map<String, String> sCodeByUrl = new HashMap<String, String>();
    private static final Map<String, String> sUrlByCode = new HashMap<String, String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"/v3/shorten".equals(path)) {
            StubServer.send(ex, 404, "text/plain", "NOT_FOUND");
            return;
        }
        Map<String, String> q = StubServer.query(ex);
        String longUrl = q.get("longUrl");
        if (!isValid(longUrl)) {
            StubServer.send(ex, 400, "text/plain", longUrl == null ? "MISSING_ARG_LONGURL" : "INVALID_URI");
            return;
        }
        String shortUrl = "http://bit.ly/" + codeFor(longUrl.trim());
        StubServer.send(ex, 200, "text/plain", shortUrl);
    }

    private static boolean isValid(String longUrl) {
        if (longUrl == null || longUrl.trim().length() == 0) {
            return false;
        }
        try {
            URI uri = new URI(longUrl.trim());
            String scheme = uri.getScheme();
            return scheme != null && uri.getHost() != null
                    && (scheme.toLowerCase(Locale.US).equals("http") || scheme.toLowerCase(Locale.US).equals("https"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The code of a long URL: six base-62 digits of its SHA-1, lengthened while another URL holds it. */
    private static synchronized String codeFor(String longUrl) {
        String code = sCodeByUrl.get(longUrl);
        if (code != null) {
            return code;
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest(longUrl.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            sb.append(ALPHABET.charAt((digest[i] & 0xFF) % ALPHABET.length()));
            if (sb.length() >= 6 && !sUrlByCode.containsKey(sb.toString())) {
                break;
            }
        }
        code = sb.toString();
        sCodeByUrl.put(longUrl, code);
        sUrlByCode.put(code, longUrl);
        return code;
    }
}
