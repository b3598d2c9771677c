/*
 * Stand-in for the two ad networks the app asks for banners: mOcean (http://ads.mocean.mobi/ad, read by
 * MOceanAdRequest/HttpAdRequest as an HTML fragment) and Verve (http://adcel.vrvm.com/banner, read by the Verve SDK's
 * GetAdsTask and VerveAdRequest as XML with media/image_url, media/image_alt and clickthrough/url). A plain stand-in:
 * each answer is a small house banner naming the network and the site/zone or keyword/category asked for; its image
 * (/img/banner.png) and click-through page (/click) are served here too.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class AdServer implements HttpHandler {

    static final String MOCEAN_HOST = "ads.mocean.mobi";
    static final String VERVE_HOST = "adcel.vrvm.com";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.US);
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(ex);
        if (path.equals("/img/banner.png")) {
            banner(ex, q);
        } else if (path.equals("/click")) {
            click(ex, host, q);
        } else if (host.equals(MOCEAN_HOST) && path.equals("/ad")) {
            mocean(ex, q);
        } else if (host.equals(VERVE_HOST) && path.equals("/banner")) {
            verve(ex, q);
        } else {
            StubServer.send(ex, 404, "text/plain", "not found");
        }
    }

    /** mOcean: an HTML fragment (a linked banner image) sized as asked; missing site or zone is "invalid params". */
    private static void mocean(HttpExchange ex, Map<String, String> q) throws IOException {
        String site = q.get("site");
        String zone = q.get("zone");
        if (empty(site) || empty(zone)) {
            StubServer.send(ex, 200, "text/html", "<!-- invalid params: site and zone are required -->");
            return;
        }
        int w = size(q.get("size_x"), 320);
        int h = size(q.get("size_y"), 50);
        String label = "mOcean zone " + zone;
        String img = "http://" + MOCEAN_HOST + "/img/banner.png?w=" + w + "&h=" + h + "&key=" + enc("mocean:" + site + ":" + zone);
        String click = "http://" + MOCEAN_HOST + "/click?site=" + enc(site) + "&zone=" + enc(zone);
        String html = "<a href=\"" + attr(click) + "\"><img src=\"" + attr(img) + "\" width=\"" + w + "\" height=\"" + h
                + "\" alt=\"" + attr(label + " (site " + site + ")") + "\"/></a>";
        StubServer.send(ex, 200, "text/html", html);
    }

    /** Verve: an XML ad whose image and alternate text name the partner keyword and category. */
    private static void verve(HttpExchange ex, Map<String, String> q) throws IOException {
        String keyword = q.get("b");
        if (empty(keyword)) {
            StubServer.send(ex, 400, "text/plain", "Error: partner keyword (b) required");
            return;
        }
        String category = q.get("c");
        String module = q.get("pm");
        String label = "Verve " + keyword + (empty(category) ? "" : " " + category);
        String key = "verve:" + keyword + ":" + (category == null ? "" : category) + ":" + (module == null ? "" : module);
        String img = "http://" + VERVE_HOST + "/img/banner.png?w=320&h=50&key=" + enc(key);
        String click = "http://" + VERVE_HOST + "/click?b=" + enc(keyword) + (empty(category) ? "" : "&c=" + enc(category));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<adresponse>\n  <ad>\n");
        sb.append("    <media>\n      <image_url>").append(xml(img)).append("</image_url>\n");
        sb.append("      <image_alt>").append(xml(label)).append("</image_alt>\n    </media>\n");
        sb.append("    <clickthrough>\n      <url>").append(xml(click)).append("</url>\n    </clickthrough>\n");
        sb.append("  </ad>\n</adresponse>\n");
        StubServer.send(ex, 200, "text/xml", sb.toString());
    }

    private static void banner(HttpExchange ex, Map<String, String> q) throws IOException {
        int w = size(q.get("w"), 320);
        int h = size(q.get("h"), 50);
        String key = q.get("key") == null ? "" : q.get("key");
        // a mid-tone colour of the zone's own
        int hash = key.hashCode();
        // Each channel is 0x40 plus seven bits of the key's hash, so it falls between 0x40 and
        // 0xBF. The banner is a single flat colour with no artwork, and the same key always gives
        // the same colour.
        int rgb = ((0x40 + (hash & 0x7F)) << 16) | ((0x40 + ((hash >> 8) & 0x7F)) << 8) | (0x40 + ((hash >> 16) & 0x7F));
        StubServer.send(ex, 200, "image/png", StubServer.png(w, h, rgb));
    }

    private static void click(HttpExchange ex, String host, Map<String, String> q) throws IOException {
        String network = host.equals(VERVE_HOST) ? "Verve" : "mOcean";
        StringBuilder sb = new StringBuilder("<html><head><title>").append(network).append(" ad</title></head><body>");
        sb.append("<h1>").append(xml(network)).append(" house ad</h1><ul>");
        for (Map.Entry<String, String> e : q.entrySet()) {
            sb.append("<li>").append(xml(e.getKey())).append(": ").append(xml(e.getValue())).append("</li>");
        }
        sb.append("</ul></body></html>");
        // The click page only lists the query it was given. Nothing is counted or forwarded.
        StubServer.send(ex, 200, "text/html", sb.toString());
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0 || s.equals("null");
    }

    private static int size(String s, int def) {
        try {
            int v = Integer.parseInt(s);
            return v > 0 && v <= 2048 ? v : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String attr(String s) {
        return xml(s).replace("\"", "&quot;");
    }
}
