/*
 * Stand-in for the radar / satellite / futurecast imagery service at http://datacloud.skylinedata.example
 * (com.belvilia.myweather.WeatherLayerIndex and FetchAgent): type=inventory answers the frame times (from the clock)
 * as <time> elements, oldest first; type=tile answers a PNG of the asked width and height over the asked area,
 * transparent where clear and semi-transparent colours where the echoes (or cloud tops) are. The echoes are a
 * deterministic field of lat/lon drifting east with the frame time. Only passkeys issued by StationServices are
 * served.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RadarServer implements HttpHandler {

    private static final long MINUTE = 60000L;
    private static final int MAX_SIDE = 2048;
    private static final int GRID = 4;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String passkey = q.get("passkey");
        if (passkey == null || !StationServices.isIssuedPasskey(passkey)) {
            StubServer.send(ex, 401, "text/plain", "invalid passkey");
            return;
        }
        String type = q.get("type");
        String datatype = q.get("datatype");
        if (!"radar".equals(datatype) && !"satellite".equals(datatype) && !"forecast".equals(datatype)) {
            StubServer.send(ex, 400, "text/plain", "unknown datatype");
            return;
        }
        if ("inventory".equals(type)) {
            StubServer.send(ex, 200, "application/xml", inventory(datatype, System.currentTimeMillis()));
        } else if ("tile".equals(type)) {
            int width;
            int height;
            double lonCenter;
            double latLower;
            double latUpper;
            long time;
            try {
                width = Integer.parseInt(q.get("width"));
                height = Integer.parseInt(q.get("height"));
                lonCenter = Double.parseDouble(q.get("loncenter"));
                latLower = Double.parseDouble(q.get("latlower"));
                latUpper = Double.parseDouble(q.get("latupper"));
                time = parseTime(q.get("time"));
            } catch (Exception e) {
                StubServer.send(ex, 400, "text/plain", "bad tile parameters: " + e.getMessage());
                return;
            }
            if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) {
                StubServer.send(ex, 400, "text/plain", "bad tile size");
                return;
            }
            StubServer.send(ex, 200, "image/png", tile(datatype, time, width, height, lonCenter, latLower, latUpper));
        } else {
            StubServer.send(ex, 400, "text/plain", "unknown type");
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static long parseTime(String s) throws ParseException {
        if (s == null) {
            throw new ParseException("time missing", 0);
        }
        return format().parse(s).getTime();
    }

    /** Frame times: radar every 5 minutes, satellite every 15 (both the last 12, ending a step ago), futurecast hourly ahead. */
    static String inventory(String datatype, long now) {
        SimpleDateFormat f = format();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<inventory datatype=\"")
                .append(datatype).append("\">\n");
        if ("forecast".equals(datatype)) {
            long step = 60 * MINUTE;
            long first = now - now % step + step;
            for (int i = 0; i < 18; i++) {
                sb.append("  <time>").append(f.format(new java.util.Date(first + i * step))).append("</time>\n");
            }
        } else {
            long step = ("radar".equals(datatype) ? 5 : 15) * MINUTE;
            long last = now - now % step - step;
            for (int i = 11; i >= 0; i--) {
                sb.append("  <time>").append(f.format(new java.util.Date(last - i * step))).append("</time>\n");
            }
        }
        sb.append("</inventory>\n");
        return sb.toString();
    }

    /**
     * Echo strength in [0, 1] at a point and time: overlapping cells on a one-degree lattice, each with its own
     * size and life cycle, all drifting east-north-east at about 0.5 degree an hour.
     */
    static double field(double lat, double lon, long time, boolean clouds) {
        double hours = time / 3600000.0;
        double x = lon - 0.5 * hours;
        double y = lat - 0.15 * hours;
        int cx = (int) Math.floor(x);
        int cy = (int) Math.floor(y);
        double v = 0;
        for (int i = cx - 2; i <= cx + 2; i++) {
            for (int j = cy - 2; j <= cy + 2; j++) {
                long h = hash(i, j, clouds ? 7 : 3);
                double px = i + ((h & 0xFF) / 255.0);
                double py = j + (((h >> 8) & 0xFF) / 255.0);
                double radius = (clouds ? 0.6 : 0.25) + (((h >> 16) & 0xFF) / 255.0) * (clouds ? 0.8 : 0.45);
                double life = Math.sin(2 * Math.PI * hours / (6 + ((h >> 24) & 0x7)) + ((h >> 28) & 0xFF) / 40.0);
                double strength = Math.max(0, life) * (clouds ? 1.0 : (((h >> 36) & 0x3) == 0 ? 0 : 1));
                double dx = (x - px) / radius;
                double dy = (y - py) / radius;
                v += strength * Math.exp(-(dx * dx + dy * dy));
            }
        }
        return Math.min(1, v);
    }

    private static long hash(int a, int b, int salt) {
        long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return h;
    }

    /** A colour for an echo strength: none, then green, yellow, orange, red, magenta; alpha about 60%. */
    private static int radarColour(double v) {
        if (v < 0.2) {
            return 0;
        } else if (v < 0.4) {
            return 0x9000E000;
        } else if (v < 0.55) {
            return 0x98009000;
        } else if (v < 0.7) {
            return 0xA0F0F000;
        } else if (v < 0.8) {
            return 0xA8FF9000;
        } else if (v < 0.9) {
            return 0xB0FF0000;
        }
        return 0xB8E000E0;
    }

    private static int satelliteColour(double v) {
        if (v < 0.15) {
            return 0;
        }
        int grey = (int) (140 + 115 * Math.min(1, v));
        int alpha = (int) (60 + 140 * Math.min(1, v));
        return (alpha << 24) | (grey << 16) | (grey << 8) | grey;
    }

    static byte[] tile(String datatype, long time, int width, int height, double lonCenter, double latLower,
            double latUpper) {
        boolean clouds = "satellite".equals(datatype);
        double latSpan = latUpper - latLower;
        double midLat = (latUpper + latLower) / 2;
        // the map is square in projected units: the longitude span follows the image's aspect ratio
        double lonSpan = Math.abs(latSpan) * width / (double) height / Math.max(0.1, Math.cos(Math.toRadians(midLat)));
        // the field is smooth: it is sampled every GRID pixels and interpolated in between
        int gw = width / GRID + 2;
        int gh = height / GRID + 2;
        double[] grid = new double[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            double lat = latUpper - latSpan * (gy * GRID + 0.5) / height;
            for (int gx = 0; gx < gw; gx++) {
                double lon = lonCenter - lonSpan / 2 + lonSpan * (gx * GRID + 0.5) / width;
                grid[gy * gw + gx] = field(lat, lon, time, clouds);
            }
        }
        int[] pixels = new int[width * height];
        for (int py = 0; py < height; py++) {
            int gy = py / GRID;
            double fy = (py % GRID) / (double) GRID;
            for (int px = 0; px < width; px++) {
                int gx = px / GRID;
                double fx = (px % GRID) / (double) GRID;
                double top = grid[gy * gw + gx] * (1 - fx) + grid[gy * gw + gx + 1] * fx;
                double bottom = grid[(gy + 1) * gw + gx] * (1 - fx) + grid[(gy + 1) * gw + gx + 1] * fx;
                double v = top * (1 - fy) + bottom * fy;
                pixels[py * width + px] = clouds ? satelliteColour(v) : radarColour(v);
            }
        }
        return StubServer.pngArgb(width, height, pixels);
    }
}
