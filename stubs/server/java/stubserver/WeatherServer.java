/*
 * Stand-in for the point forecast feeds at https://api.forecastfeed.example (alerts, current conditions, daily and
 * hourly forecasts) read by com.norlezo.common.network.WeatherProvider and the com.norlezo.common.feed.wxc parsers.
 * The weather is a deterministic function of the requested lat/lon and the clock (a seasonal and daily temperature
 * cycle by latitude, moving sky/precipitation cycles by place); the reporting station is the nearest one in
 * data/weather/stations.csv. Only passkeys issued by StationServices are served.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherServer implements HttpHandler {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String passkey = q.get("passkey");
        if (passkey == null || !StationServices.isIssuedPasskey(passkey)) {
            StubServer.send(ex, 401, "text/xml", "<error>invalid passkey</error>");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(q.get("lat").trim().replace(',', '.'));
            lon = Double.parseDouble(q.get("lon").trim().replace(',', '.'));
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "text/xml", "<error>lat and lon required</error>");
            return;
        }
        long now = System.currentTimeMillis();
        String datatype = q.get("datatype");
        String format = q.get("format");
        String xml;
        if ("alerts".equals(datatype)) {
            xml = alerts(lat, lon, now);
        } else if ("currents".equals(datatype)) {
            xml = currents(lat, lon, now);
        } else if ("forecast".equals(datatype) && "daily".equals(format)) {
            xml = daily(lat, lon, now);
        } else if ("forecast".equals(datatype) && "hourly".equals(format)) {
            xml = hourly(lat, lon, now);
        } else {
            StubServer.send(ex, 400, "text/xml", "<error>unknown datatype/format</error>");
            return;
        }
        StubServer.send(ex, 200, "text/xml", xml);
    }

    // ---- the weather model ----

    /** Whole hours from UTC of the point's standard time (by longitude). */
    private static int gmtOffset(double lon) {
        // The offset is the whole hour nearest to lon/15, clamped to -12..14, with no zone borders
        // and no daylight saving. Civil local time can differ: Wichita at -97.3 gets round(-6.49)
        // = -6 all year, while its clocks show -5 in summer. localFormat uses this same fixed GMT
        // offset, so the dates and times in every document follow it too.
        return (int) Math.max(-12, Math.min(14, Math.round(lon / 15.0)));
    }

    /** Alerts are in force in every other one-degree cell: floor(lat) + floor(lon) odd (e.g. Wichita 37.7,-97.3). */
    public static boolean hasAlert(double lat, double lon) {
        return Math.floorMod((int) Math.floor(lat) + (int) Math.floor(lon), 2) == 1;
    }

    /** A phase in [0, 2pi) fixed for the point's 0.1-degree cell and a salt. */
    private static double phase(double lat, double lon, int salt) {
        long a = Math.round(lat * 10) * 73856093L ^ Math.round(lon * 10) * 19349663L ^ salt * 83492791L;
        a ^= (a >>> 13);
        a *= 0x5bd1e995L;
        a ^= (a >>> 15);
        return ((a & 0xFFFFL) / 65536.0) * 2 * Math.PI;
    }

    private static double localDays(double lon, long t) {
        return (t + gmtOffset(lon) * HOUR) / (double) DAY;
    }

    /** Daily mean temperature (F) of the local day containing t. */
    private static double dailyMean(double lat, double lon, long t) {
        double day = Math.floor(localDays(lon, t));
        double absLat = Math.abs(lat);
        double climate = 85 - 0.7 * absLat;
        double amp = Math.max(5, Math.min(35, 0.9 * absLat - 7));
        double season = Math.cos(2 * Math.PI * (dayOfYear(day) - 200) / 365.25) * (lat < 0 ? -1 : 1);
        double anomaly = 6 * Math.sin(2 * Math.PI * day / 5.3 + phase(lat, lon, 1))
                + 4 * Math.sin(2 * Math.PI * day / 3.1 + phase(lat, lon, 2));
        return climate + amp * season + anomaly;
    }

    private static double dayOfYear(double epochDay) {
        double d = epochDay % 365.2425;   // 1970-01-01 is day 0
        return d < 0 ? d + 365.2425 : d;
    }

    /** Temperature (F) at time t: the daily mean with a cycle peaking at 15:00 local time. */
    public static double temperature(double lat, double lon, long t) {
        double localHour = (localDays(lon, t) % 1.0) * 24;
        return dailyMean(lat, lon, t) + 9 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
    }

    /** Cloudiness in [0, 1] at time t, moving in cycles of a few days. */
    private static double clouds(double lat, double lon, long t) {
        double h = t / (double) HOUR;
        double c = 0.5 + 0.35 * Math.sin(2 * Math.PI * h / 61 + phase(lat, lon, 3))
                + 0.15 * Math.sin(2 * Math.PI * h / 17 + phase(lat, lon, 4));
        return Math.max(0, Math.min(1, c));
    }

    private static int pop(double lat, double lon, long t) {
        double c = clouds(lat, lon, t);
        return (int) (Math.round(Math.max(0, Math.min(1, (c - 0.55) * 2.5)) * 10) * 10);
    }

    private static double dewPoint(double lat, double lon, long t) {
        double dryness = lon < -100 ? Math.min(1, (-lon - 100) / 15.0) : 0.2;
        double dew = dailyMean(lat, lon, t) - 6 - 14 * dryness + 6 * (clouds(lat, lon, t) - 0.5);
        return Math.min(dew, temperature(lat, lon, t));
    }

    private static int humidity(double tempF, double dewF) {
        double tc = (tempF - 32) * 5 / 9;
        double dc = (dewF - 32) * 5 / 9;
        double rh = 100 * Math.exp(17.625 * dc / (243.04 + dc)) / Math.exp(17.625 * tc / (243.04 + tc));
        return (int) Math.round(Math.max(1, Math.min(100, rh)));
    }

    private static double windSpeed(double lat, double lon, long t) {
        double h = t / (double) HOUR;
        return 4 + 9 * Math.abs(Math.sin(2 * Math.PI * h / 29 + phase(lat, lon, 5))) + 6 * clouds(lat, lon, t);
    }

    private static int windDegrees(double lat, double lon, long t) {
        double h = t / (double) HOUR;
        double deg = 200 + 90 * Math.sin(2 * Math.PI * h / 43 + phase(lat, lon, 6));
        int d = (int) Math.round(deg) % 360;
        return d < 0 ? d + 360 : d;
    }

    private static String compass(int degrees) {
        return COMPASS[(int) Math.round(degrees / 22.5) % 16];
    }

    private static double feelsLike(double tempF, double windMph, int rh) {
        if (tempF <= 50 && windMph > 3) {
            double v = Math.pow(windMph, 0.16);
            return 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
        }
        if (tempF >= 80) {
            double t = tempF;
            double r = rh;
            return -42.379 + 2.04901523 * t + 10.14333127 * r - 0.22475541 * t * r - 0.00683783 * t * t
                    - 0.05481717 * r * r + 0.00122874 * t * t * r + 0.00085282 * t * r * r - 0.00000199 * t * t * r * r;
        }
        return tempF;
    }

    /** Icon code (WeatherIconManager numbering) for a cloudiness and temperature. */
    private static int icon(double c, double tempF) {
        if (c < 0.2) {
            return 1;
        } else if (c < 0.4) {
            return 2;
        } else if (c < 0.6) {
            return 3;
        } else if (c < 0.72) {
            return 6;
        } else if (tempF <= 30) {
            return c > 0.9 ? 16 : 15;
        } else if (tempF <= 36) {
            return c > 0.9 ? 13 : 9;
        } else if (c > 0.9 && tempF > 60) {
            return 11;
        } else if (c > 0.85) {
            return 5;
        }
        return 10;
    }

    private static final String[] ICON_TEXT = {"Not Available", "Clear", "Mostly Clear", "Partly Cloudy", "Fog",
            "Showers", "Cloudy", "Windy", "Flurries", "Light Mix", "Light Rain", "Thunderstorms",
            "Scattered Thunderstorms", "Wintry Mix", "Freezing Rain", "Light Snow", "Heavy Snow", "Snow Showers"};

    private static double pressure(double lat, double lon, long t) {
        return 1013.2 + 14 * (0.5 - clouds(lat, lon, t));
    }

    /** Sunrise (index 0) and sunset (index 1) of the local day containing t, in UTC millis; NaN in polar day/night. */
    private static double[] sun(double lat, double lon, long t) {
        double day = Math.floor(localDays(lon, t));
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (dayOfYear(day) - 80) / 365.25);
        double x = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        if (x <= -1 || x >= 1) {
            return new double[]{Double.NaN, Double.NaN};
        }
        // Sunrise and sunset here are the times the sun's centre crosses the horizon, and noon is
        // taken as 12 - lon/15 hours UTC. Published times use an altitude of -0.833 degrees for
        // refraction and the sun's radius, and they correct noon by the equation of time, so they
        // can differ from these by several minutes and by up to about a quarter of an hour.
        double halfDayHours = Math.toDegrees(Math.acos(x)) / 15;
        double noon = day * DAY + (12 - lon / 15) * HOUR;
        return new double[]{noon - halfDayHours * HOUR, noon + halfDayHours * HOUR};
    }

    // ---- stations ----

    static class Station {
        String code, city, state, stateAbbr;
        double lat, lon;
    }

    static Station nearestStation(double lat, double lon) throws IOException {
        Station best = null;
        double bestD = Double.MAX_VALUE;
        BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(StubServer.data("weather/stations.csv")), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                Station s = new Station();
                s.code = f[0];
                s.city = f[1];
                s.state = f[2];
                s.stateAbbr = f[3];
                s.lat = Double.parseDouble(f[4]);
                s.lon = Double.parseDouble(f[5]);
                double dLat = s.lat - lat;
                double dLon = (s.lon - lon) * Math.cos(Math.toRadians(lat));
                double d = dLat * dLat + dLon * dLon;
                if (d < bestD) {
                    bestD = d;
                    best = s;
                }
            }
        } finally {
            r.close();
        }
        if (best == null) {
            throw new IOException("no stations in weather/stations.csv");
        }
        return best;
    }

    // ---- documents ----

    private static SimpleDateFormat localFormat(String pattern, double lon) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        int off = gmtOffset(lon);
        f.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", off)));
        return f;
    }

    private static String utc3339(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static String num(double v) {
        return String.format(Locale.US, "%.0f", v);
    }

    private static String num1(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String currents(double lat, double lon, long now) throws IOException {
        long obs = now - now % HOUR;
        Station st = nearestStation(lat, lon);
        double temp = temperature(lat, lon, obs);
        double dew = dewPoint(lat, lon, obs);
        int rh = humidity(temp, dew);
        double wind = windSpeed(lat, lon, obs);
        int deg = windDegrees(lat, lon, obs);
        double c = clouds(lat, lon, obs);
        int ic = icon(c, temp);
        double feels = feelsLike(temp, wind, rh);
        long dayStart = (long) Math.floor(localDays(lon, now)) * DAY - gmtOffset(lon) * HOUR;
        double high = Math.max(temp, dailyMean(lat, lon, now) + 9);
        double low = Math.min(temp, dailyMean(lat, lon, now) - 9);
        double highY = dailyMean(lat, lon, dayStart - HOUR) + 9;
        double lowY = dailyMean(lat, lon, dayStart - HOUR) - 9;
        double precip = 0;
        for (long t = dayStart; t <= obs; t += HOUR) {
            precip += pop(lat, lon, t) >= 50 ? 0.02 * pop(lat, lon, t) / 50.0 : 0;
        }
        double[] sun = sun(lat, lon, now);
        boolean daylight = Double.isNaN(sun[0]) ? polarDay(lat, lon, now) : now >= sun[0] && now < sun[1];
        double p = pressure(lat, lon, obs);
        String tendency = pressure(lat, lon, obs) >= pressure(lat, lon, obs - 3 * HOUR) ? "rising" : "falling";
        SimpleDateFormat dateF = localFormat("EEEE, MMMM d, yyyy", lon);
        SimpleDateFormat abbrF = localFormat("EEE, MMM d", lon);
        SimpleDateFormat timeF = localFormat("h:mm a", lon);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<currents>\n");
        sb.append("  <current-conditions gmt=\"").append(obs / 1000).append("\" gmt-offset=\"")
                .append(gmtOffset(lon)).append("\">\n");
        sb.append("    <date>").append(dateF.format(new Date(obs))).append("</date>\n");
        sb.append("    <dateabbr>").append(abbrF.format(new Date(obs))).append("</dateabbr>\n");
        sb.append("    <time>").append(timeF.format(new Date(obs))).append("</time>\n");
        sb.append("    <reporting-station code=\"").append(esc(st.code)).append("\">\n");
        el(sb, "city", esc(st.city));
        el(sb, "state", esc(st.state));
        el(sb, "state-abbr", esc(st.stateAbbr));
        el(sb, "temperature", num(temp));
        el(sb, "dew-point", num(dew));
        el(sb, "relative-humidity", Integer.toString(rh));
        el(sb, "wind-chill", num(temp <= 50 ? feels : temp));
        el(sb, "heat-index", num(temp >= 80 ? feels : temp));
        el(sb, "wind-direction", wind < 3 ? "Calm" : compass(deg));
        el(sb, "wind-direction-degrees", wind < 3 ? "CM" : Integer.toString(deg));
        el(sb, "wind-speed", num(wind));
        el(sb, "wind-gusts", num(wind + 4 + 6 * c));
        el(sb, "pressure", num1(p));
        el(sb, "pressure-tendency", tendency);
        el(sb, "high-today", num(high));
        el(sb, "low-today", num(low));
        el(sb, "precip-today", String.format(Locale.US, "%.2f", precip));
        el(sb, "snow-depth", temp < 32 && precip > 0 ? num1(precip * 10) : "0");
        el(sb, "visibility", num(10 - 8 * Math.max(0, c - 0.6)));
        el(sb, "ceiling", c < 0.2 ? "12000" : num(12000 - 10000 * c));
        el(sb, "altimeter", String.format(Locale.US, "%.2f", p * 0.02953));
        el(sb, "highyesterday", num(highY));
        el(sb, "lowyesterday", num(lowY));
        el(sb, "sky-conditions", ICON_TEXT[ic]);
        el(sb, "icon-select", Integer.toString(ic));
        el(sb, "feels-like", num(feels));
        el(sb, "sunrise", Double.isNaN(sun[0]) ? "" : timeF.format(new Date((long) sun[0])));
        el(sb, "sunset", Double.isNaN(sun[1]) ? "" : timeF.format(new Date((long) sun[1])));
        el(sb, "daylight", Boolean.toString(daylight));
        sb.append("    </reporting-station>\n  </current-conditions>\n</currents>\n");
        return sb.toString();
    }

    /** Without sunrise or sunset: polar day when the sun's declination is on the point's side of the equator. */
    private static boolean polarDay(double lat, double lon, long t) {
        double day = Math.floor(localDays(lon, t));
        return lat * Math.sin(2 * Math.PI * (dayOfYear(day) - 80) / 365.25) > 0;
    }

    private static void el(StringBuilder sb, String name, String text) {
        sb.append("      <").append(name).append('>').append(text).append("</").append(name).append(">\n");
    }

    static String daily(double lat, double lon, long now) {
        SimpleDateFormat dayF = localFormat("EEEE", lon);
        long dayStart = (long) Math.floor(localDays(lon, now)) * DAY - gmtOffset(lon) * HOUR;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forecast>\n");
        sb.append("  <location lat=\"").append(String.format(Locale.US, "%.6f", lat)).append("\" lon=\"")
                .append(String.format(Locale.US, "%.6f", lon)).append("\">\n");
        for (int i = 0; i < 10; i++) {
            long noon = dayStart + i * DAY + 12 * HOUR;
            long afternoon = dayStart + i * DAY + 15 * HOUR;
            double max = temperature(lat, lon, afternoon);
            double min = temperature(lat, lon, dayStart + i * DAY + 3 * HOUR);
            int popMax = 0;
            double cMax = 0;
            double windMax = 0;
            for (int h = 0; h < 24; h += 3) {
                long t = dayStart + i * DAY + h * HOUR;
                popMax = Math.max(popMax, pop(lat, lon, t));
                cMax = Math.max(cMax, clouds(lat, lon, t));
                windMax = Math.max(windMax, windSpeed(lat, lon, t));
            }
            double cDay = clouds(lat, lon, noon);
            int ic = icon(Math.max(cDay, cMax > 0.72 ? cMax : cDay), max);
            double dew = dewPoint(lat, lon, afternoon);
            int rhMax = humidity(min, dewPoint(lat, lon, dayStart + i * DAY + 3 * HOUR));
            sb.append("    <day dayname=\"").append(dayF.format(new Date(noon))).append("\">\n");
            sb.append("      <Temperature max=\"").append(num(max)).append("\" min=\"").append(num(min)).append("\"/>\n");
            sb.append("      <FeelsLike max=\"").append(num(feelsLike(max, windSpeed(lat, lon, afternoon),
                    humidity(max, dew)))).append("\"/>\n");
            sb.append("      <Clouds summary=\"").append(ICON_TEXT[ic]).append("\"/>\n");
            sb.append("      <WindSpeed_10m max=\"").append(num(windMax)).append("\"/>\n");
            sb.append("      <WindDirection_10m summary=\"").append(compass(windDegrees(lat, lon, noon))).append("\"/>\n");
            sb.append("      <DewPoint max=\"").append(num(dew)).append("\"/>\n");
            sb.append("      <RelativeHumidity max=\"").append(rhMax).append("\"/>\n");
            sb.append("      <POP max=\"").append(popMax).append("\"/>\n");
            sb.append("      <Icon summary=\"").append(ic).append("\" description=\"").append(ICON_TEXT[ic]).append("\"/>\n");
            sb.append("    </day>\n");
        }
        sb.append("  </location>\n</forecast>\n");
        return sb.toString();
    }

    static String hourly(double lat, double lon, long now) {
        long first = now - now % HOUR;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forecast>\n");
        sb.append("  <location lat=\"").append(String.format(Locale.US, "%.6f", lat)).append("\" lon=\"")
                .append(String.format(Locale.US, "%.6f", lon)).append("\">\n");
        // the first step (the current hour) is dropped by the reader; 48 more follow
        for (int i = 0; i <= 48; i++) {
            long t = first + i * HOUR;
            double temp = temperature(lat, lon, t);
            double dew = dewPoint(lat, lon, t);
            int rh = humidity(temp, dew);
            double wind = windSpeed(lat, lon, t);
            sb.append("    <step time=\"").append(utc3339(t)).append("\">");
            sb.append("<Temperature>").append(num(temp)).append("</Temperature>");
            sb.append("<FeelsLike>").append(num(feelsLike(temp, wind, rh))).append("</FeelsLike>");
            sb.append("<Icon>").append(icon(clouds(lat, lon, t), temp)).append("</Icon>");
            sb.append("<WindSpeed_10m>").append(num(wind)).append("</WindSpeed_10m>");
            sb.append("<WindDirection_10m summary=\"").append(compass(windDegrees(lat, lon, t))).append("\"/>");
            sb.append("<DewPoint>").append(num(dew)).append("</DewPoint>");
            sb.append("<RelativeHumidity>").append(rh).append("</RelativeHumidity>");
            sb.append("<POP>").append(pop(lat, lon, t)).append("</POP>");
            sb.append("</step>\n");
        }
        sb.append("  </location>\n</forecast>\n");
        return sb.toString();
    }

    static String alerts(double lat, double lon, long now) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<alerts>\n");
        if (!hasAlert(lat, lon)) {
            sb.append("</alerts>\n");
            return sb.toString();
        }
        Station st = nearestStation(lat, lon);
        // issued at the start of the current 3-hour block, in force for 6 hours (so always at least 3 more)
        long issue = now - now % (3 * HOUR);
        long expire = issue + 6 * HOUR;
        double temp = temperature(lat, lon, now);
        double c = clouds(lat, lon, now);
        String name;
        String type;
        String level;
        List<String> points = new ArrayList<String>();
        if (temp <= 34) {
            name = c > 0.6 ? "Winter Storm Warning" : "Wind Chill Advisory";
            type = c > 0.6 ? "WS" : "WC";
        } else if (temp >= 95) {
            name = "Heat Advisory";
            type = "HT";
        } else if (c > 0.6) {
            name = "Severe Thunderstorm Watch";
            type = "SV";
        } else {
            name = "Wind Advisory";
            type = "WI";
        }
        level = name.endsWith("Warning") ? "warning" : name.endsWith("Watch") ? "watch" : "advisory";
        points.add("Temperatures near " + num(temp) + " degrees");
        points.add("Winds " + compass(windDegrees(lat, lon, now)) + " " + num(windSpeed(lat, lon, now))
                + " to " + num(windSpeed(lat, lon, now) + 15) + " mph");
        points.add("Chance of precipitation " + pop(lat, lon, now) + " percent");
        int cellLat = (int) Math.floor(Math.abs(lat) * 10);
        int cellLon = (int) Math.floor(Math.abs(lon) * 10);
        // The zone and FIPS values are built from the 0.1-degree cell of the point, not looked up.
        // Real NWS alert codes name actual forecast zones and counties, but these do not. For
        // example, 37.7,-97.3 gives cells 377 and 973, the zone <abbr>Z350 from (377 + 973) %
        // 1000, and the FIPS 077973.
        String zone = st.stateAbbr + "Z" + String.format(Locale.US, "%03d", (cellLat + cellLon) % 1000);
        String fips = String.format(Locale.US, "0%02d%03d", cellLat % 100, cellLon % 1000);
        String textId = "t" + type + (issue / 1000);
        SimpleDateFormat untilF = localFormat("h:mm a 'on' EEEE", lon);
        String poly = String.format(Locale.US, "%.2f,%.2f %.2f,%.2f %.2f,%.2f %.2f,%.2f",
                lat + 0.25, lon - 0.25, lat + 0.25, lon + 0.25, lat - 0.25, lon + 0.25, lat - 0.25, lon - 0.25);
        sb.append("  <alert key=\"1\" fips=\"").append(fips).append("\" zone=\"").append(zone)
                .append("\" state=\"").append(esc(st.stateAbbr)).append("\" alertid=\"").append(st.stateAbbr)
                .append(type).append(issue / 1000).append("\" name=\"").append(name).append("\" type=\"").append(type)
                .append("\" level=\"").append(level).append("\" textid=\"").append(textId)
                .append("\" issue-utc=\"").append(utc3339(issue)).append("\" start-utc=\"").append(utc3339(issue))
                .append("\" expire-utc=\"").append(utc3339(expire)).append("\" poly=\"").append(poly).append("\"/>\n");
        sb.append("  <texts>\n    <text id=\"").append(textId).append("\">The National Weather Service has issued a ")
                .append(name).append(" for the area near ").append(esc(st.city)).append(", ").append(esc(st.stateAbbr))
                .append(" until ").append(untilF.format(new Date(expire))).append(".");
        for (String p : points) {
            sb.append(" - ").append(esc(p));
        }
        sb.append("</text>\n  </texts>\n</alerts>\n");
        return sb.toString();
    }
}
