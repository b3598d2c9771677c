/*
 * Stand-in for the outside servers the app talks to (station services, content feeds, weather feeds, radar imagery,
 * URL shortener, Twitter, ad networks). One in-process server: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443;
 * the host names reach it through stubs/hosts (-Djdk.net.hosts.file). Requests are dispatched by Host header and
 * the longest registered path prefix to the handler classes of this package.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class StubServer {

    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final String KEYSTORE_ALIAS = "stub";

    /** Hosts named in the key's subject alternative names (the https hosts, as in the Maven build's keytool step). */
    private static final String[] HTTPS_HOSTS = {
            "localhost",
            "api.forecastfeed.example",
            "api.twitter.com",
            "services.alerts-host.example",
            "feeds.alerts-host.example"
    };

    private static final Map<String, Map<String, HttpHandler>> sHandlers = new HashMap<String, Map<String, HttpHandler>>();
    private static boolean sStarted = false;
    private static HttpServer sHttp;

    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        registerAll();
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int mCount = 0;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver-" + (++mCount));
                t.setDaemon(true);
                return t;
            }
        });
        HttpHandler dispatcher = new Dispatcher();
        try {
            SSLContext ssl = sslContext();
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            } catch (BindException e) {
                // bound by another class loader's copy of this server (or by a server started alone)
                sStarted = true;
                return;
            }
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            } catch (BindException e) {
                http.stop(0);
                sStarted = true;
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.createContext("/", dispatcher);
            https.createContext("/", dispatcher);
            http.setExecutor(executor);
            https.setExecutor(executor);
            http.start();
            https.start();
            sHttp = http;
            sStarted = true;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (sHttp == null) {
            System.err.println("ports 80/443 on 127.0.0.1 are already bound (another stub server?)");
            System.exit(1);
        }
        System.out.println("stub server listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }

    private static void registerAll() {
        register("services.alerts-host.example", "/services/", new StationServices());
        register("feeds.alerts-host.example", "/", new ContentServer());
        register("api.forecastfeed.example", "/", new WeatherServer());
        register("datacloud.skylinedata.example", "/", new RadarServer());
        register("api.bitly.com", "/", new ShortenerServer());
        register("api.twitter.com", "/", new TwitterServer());
        AdServer ads = new AdServer();
        register("ads.mocean.mobi", "/", ads);
        register("adcel.vrvm.com", "/", ads);
    }

    public static void register(String host, String pathPrefix, HttpHandler h) {
        synchronized (sHandlers) {
            String key = host.toLowerCase(Locale.US);
            Map<String, HttpHandler> byPrefix = sHandlers.get(key);
            if (byPrefix == null) {
                byPrefix = new HashMap<String, HttpHandler>();
                sHandlers.put(key, byPrefix);
            }
            byPrefix.put(pathPrefix, h);
        }
    }

    private static HttpHandler lookup(String host, String path) {
        synchronized (sHandlers) {
            Map<String, HttpHandler> byPrefix = sHandlers.get(host);
            if (byPrefix == null) {
                return null;
            }
            String best = null;
            for (String prefix : byPrefix.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            return best == null ? null : byPrefix.get(best);
        }
    }

    private static class Dispatcher implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "localhost";
                }
                host = host.trim().toLowerCase(Locale.US);
                if (host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
                String path = ex.getRequestURI().getPath();
                HttpHandler h = lookup(host, path);
                // A name that the hosts file sends here but that has no registered handler gets an
                // HTTP 404 from this server, where a real unknown host would fail before any HTTP
                // reply.
                if (h == null) {
                    send(ex, 404, "text/plain", "no handler for " + host + path);
                    return;
                }
                h.handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    send(ex, 500, "text/plain", "stub server error: " + t);
                } catch (Throwable ignored) {
                    // the response was already under way
                }
            } finally {
                ex.close();
            }
        }
    }

    // ---- request helpers ----

    public static Map<String, String> query(HttpExchange ex) {
        return decodeForm(ex.getRequestURI().getRawQuery());
    }

    public static Map<String, String> form(HttpExchange ex) {
        try {
            return decodeForm(new String(body(ex), "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bodies already read, by exchange (exchange attributes are shared by the whole context, so not used). */
    private static final Map<HttpExchange, byte[]> sBodies = new WeakHashMap<HttpExchange, byte[]>();

    /** The request body; read once per exchange and kept, so form() and body() may both be called. */
    public static byte[] body(HttpExchange ex) {
        synchronized (sBodies) {
            byte[] kept = sBodies.get(ex);
            if (kept != null) {
                return kept;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read the request body", e);
        }
        byte[] bytes = out.toByteArray();
        synchronized (sBodies) {
            sBodies.put(ex, bytes);
        }
        return bytes;
    }

    private static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            name = decode(name);
            if (!map.containsKey(name)) {
                map.put(name, decode(value));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- response helpers ----

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        Headers headers = ex.getResponseHeaders();
        if (contentType != null) {
            headers.set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        String type = contentType;
        if (type != null && type.indexOf("charset") < 0 && (type.startsWith("text/") || type.endsWith("xml")
                || type.endsWith("json"))) {
            type = type + "; charset=utf-8";
        }
        send(ex, status, type, body.getBytes("UTF-8"));
    }

    public static File data(String relativePath) {
        return new File(System.getProperty("stubs.dir", "stubs") + "/server/data", relativePath);
    }

    // ---- images ----

    /** A solid opaque PNG of the given size; rgb is 0xRRGGBB. */
    public static byte[] png(int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xFF000000 | rgb);
        return pngArgb(width, height, pixels);
    }

    /** A PNG (8-bit RGBA) of the given ARGB pixels, row by row. */
    static byte[] pngArgb(int width, int height, int[] argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_COMPRESSION));
            byte[] row = new byte[1 + width * 4];
            for (int y = 0; y < height; y++) {
                row[0] = 0; // filter: none
                for (int x = 0; x < width; x++) {
                    int p = argb[y * width + x];
                    int o = 1 + x * 4;
                    row[o] = (byte) (p >> 16);
                    row[o + 1] = (byte) (p >> 8);
                    row[o + 2] = (byte) p;
                    row[o + 3] = (byte) (p >>> 24);
                }
                z.write(row);
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(8);  // bit depth
            ihdr.write(6);  // colour type: RGBA
            ihdr.write(0);  // compression
            ihdr.write(0);  // filter
            ihdr.write(0);  // interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- https key ----

    private static File keystoreFile() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12"));
    }

    /** The keytool command line that makes the stub key (also run by the Maven build). */
    private static List<String> keytoolCommand(File keystore) {
        StringBuilder san = new StringBuilder("SAN=");
        for (int i = 0; i < HTTPS_HOSTS.length; i++) {
            san.append(i == 0 ? "" : ",").append("dns:").append(HTTPS_HOSTS[i]);
        }
        List<String> cmd = new ArrayList<String>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome == null || javaHome.length() == 0) {
            javaHome = System.getProperty("java.home");
        }
        File keytool = new File(javaHome, "bin/keytool");
        cmd.add(keytool.exists() ? keytool.getPath() : "keytool");
        cmd.add("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE");
        cmd.add("-genkeypair");
        cmd.add("-alias");
        cmd.add(KEYSTORE_ALIAS);
        cmd.add("-keyalg");
        cmd.add("RSA");
        cmd.add("-keysize");
        cmd.add("2048");
        cmd.add("-validity");
        cmd.add("3650");
        cmd.add("-dname");
        cmd.add("CN=stubserver");
        cmd.add("-ext");
        cmd.add(san.toString());
        cmd.add("-storetype");
        cmd.add("PKCS12");
        cmd.add("-keystore");
        cmd.add(keystore.getPath());
        cmd.add("-storepass");
        cmd.add(KEYSTORE_PASSWORD);
        cmd.add("-keypass");
        cmd.add(KEYSTORE_PASSWORD);
        return cmd;
    }

    /**
     * The key that keytool makes here is self-signed and lists only HTTPS_HOSTS as names, while
     * the real services present CA-signed certificates. A client therefore accepts it only when
     * its trust store is this same file, which keystoreFile finds through
     * javax.net.ssl.trustStore. An HTTPS request to any other registered host fails the name
     * check, even though real services behind some of those hosts, such as api.bitly.com, serve
     * HTTPS.
     */
    private static SSLContext sslContext() throws IOException {
        File file = keystoreFile();
        if (!file.exists()) {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            ProcessBuilder pb = new ProcessBuilder(keytoolCommand(file));
            pb.redirectErrorStream(true);
            Process p = pb.start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                log.write(buf, 0, n);
            }
            try {
                if (p.waitFor() != 0 || !file.exists()) {
                    throw new IOException("keytool failed: " + log.toString("UTF-8"));
                }
            } catch (InterruptedException e) {
                throw new IOException("interrupted while running keytool", e);
            }
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(file);
            try {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("could not load " + file, e);
        }
    }
}
