/*
 * Stand-in for the station's content host (feeds.alerts-host.example): the RSS channel and story
 * feeds, generated images and icon sprite sheets, the AdPay classifieds feed, the deals feed (its
 * locations and deals), web pages and media files. Every answer is built per request from the data
 * files under stubs/server/data/content/ (stories.xml, adpay.xml, deals.xml, web/*.html).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContentServer implements HttpHandler {

	static final String RSS_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";
	static final String ZONE = "America/Chicago";

	// image sizes of a story, by media:content profile
	static final String[] PROFILES = {"Thumb", "Full", "Original"};
	static final int[][] SIZES = {{80, 60}, {300, 200}, {640, 480}};

	static final int AD_IMAGE_W = 240;
	static final int AD_IMAGE_H = 180;

	// a sprite sheet (asked for with n=<count>) is named letters + cell size, e.g. icons40, tabs30
	static final Pattern SPRITE = Pattern.compile("[a-z]+(\\d+)");
	static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]+");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StubServer.query(ex);

		if (path.equals("/rss/channel.ashx"))
			rss(ex, q);
		else if (path.startsWith("/img/") && path.endsWith(".png"))
			image(ex, path.substring(5, path.length() - 4), q);
		else if (path.equals("/adpay/feed.ashx"))
			adPay(ex, q);
		else if (path.equals("/deals/locations.ashx"))
			deals(ex);
		else if (path.startsWith("/web/") && path.endsWith(".html"))
			web(ex, path.substring(5, path.length() - 5));
		else if (path.startsWith("/media/"))
			media(ex, path.substring(7));
		else
			notFound(ex);
	}

	// *************************************************************************
	// * RSS channel feed and story item
	// *************************************************************************
	void rss(HttpExchange ex, Map<String, String> q) throws IOException {
		String channelId = q.get("channel");
		Element channel = findChannel(loadXml("content/stories.xml"), channelId);
		if (channel == null) {
			notFound(ex);
			return;
		}
		String base = base(ex);
		List<Element> stories = stories(channel);
		String guid = q.get("item");
		boolean teases = "true".equalsIgnoreCase(q.get("teases"));

		if (guid != null) {
			// one-item feed with the full story
			Element story = null;
			for (Element s : stories) {
				if (guid.equals(s.getAttribute("guid")))
					story = s;
			}
			if (story == null) {
				notFound(ex);
				return;
			}
			stories = Collections.singletonList(story);
			teases = false;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
		sb.append("<channel>\n");
		sb.append("<title>").append(esc(channel.getAttribute("title"))).append("</title>\n");
		sb.append("<link>").append(esc(base + "/rss/channel.ashx?channel=" + channelId + "&teases=true")).append("</link>\n");
		sb.append("<description>").append(esc(channel.getAttribute("description"))).append("</description>\n");
		if (!stories.isEmpty())
			sb.append("<pubDate>").append(pubDate(stories.get(0))).append("</pubDate>\n");
		sb.append("<lastBuildDate>").append(format(new Date())).append("</lastBuildDate>\n");
		sb.append("<ttl>").append(esc(channel.getAttribute("ttl"))).append("</ttl>\n");
		for (Element story : stories)
			item(sb, base, story, teases);
		sb.append("</channel>\n</rss>\n");

		StubServer.send(ex, 200, "application/rss+xml; charset=utf-8", sb.toString());
	}

	void item(StringBuilder sb, String base, Element story, boolean tease) {
		String guid = story.getAttribute("guid");
		sb.append("<item>\n");
		sb.append("<title>").append(esc(text(story, "title"))).append("</title>\n");
		sb.append("<link>").append(esc(base + "/web/story-" + guid + ".html")).append("</link>\n");
		sb.append("<guid isPermaLink=\"false\">").append(esc(guid)).append("</guid>\n");
		sb.append("<pubDate>").append(pubDate(story)).append("</pubDate>\n");
		if (story.hasAttribute("author"))
			sb.append("<dc:creator>").append(esc(story.getAttribute("author"))).append("</dc:creator>\n");
		if (tease)
			sb.append("<description>").append(esc(tease(story))).append("</description>\n");
		else
			sb.append("<description>").append(cdata(body(story, base))).append("</description>\n");

		String image = story.getAttribute("image");
		String video = story.getAttribute("video");
		String audio = story.getAttribute("audio");
		if (image.length() > 0 || video.length() > 0 || audio.length() > 0) {
			sb.append("<media:group>\n");
			if (image.length() > 0) {
				for (int i = 0; i < PROFILES.length; i++)
					sb.append("<media:content url=\"").append(esc(imageUrl(base, image, SIZES[i][0], SIZES[i][1])))
						.append("\" type=\"image/png\" medium=\"image\" width=\"").append(SIZES[i][0])
						.append("\" height=\"").append(SIZES[i][1]).append("\" profile=\"").append(PROFILES[i]).append("\"/>\n");
			}
			if (video.length() > 0) {
				sb.append("<media:content url=\"").append(esc(base + "/media/" + video + "-high.mp4"))
					.append("\" type=\"video/mp4\" medium=\"video\" width=\"640\" height=\"360\" bitrate=\"800\" profile=\"VideoHigh\"/>\n");
				sb.append("<media:content url=\"").append(esc(base + "/media/" + video + "-low.mp4"))
					.append("\" type=\"video/mp4\" medium=\"video\" width=\"320\" height=\"180\" bitrate=\"300\" profile=\"VideoLow\"/>\n");
			}
			if (audio.length() > 0) {
				sb.append("<media:content url=\"").append(esc(base + "/media/" + audio + ".mp3"))
					.append("\" type=\"audio/mpeg\" medium=\"audio\" bitrate=\"128\"/>\n");
			}
			sb.append("</media:group>\n");
		}
		if (image.length() > 0)
			sb.append("<media:thumbnail url=\"").append(esc(imageUrl(base, image, SIZES[0][0], SIZES[0][1])))
				.append("\" width=\"").append(SIZES[0][0]).append("\" height=\"").append(SIZES[0][1]).append("\"/>\n");
		sb.append("</item>\n");
	}

	static Element findChannel(Document doc, String channelId) {
		for (Element channel : children(doc.getDocumentElement(), "channel")) {
			if (channel.getAttribute("id").equals(channelId))
				return channel;
		}
		return null;
	}

	// the channel's stories, newest first
	static List<Element> stories(Element channel) {
		List<Element> stories = children(channel, "story");
		Collections.sort(stories, new Comparator<Element>() {
			public int compare(Element a, Element b) {
				return date(b).compareTo(date(a));
			}
		});
		return stories;
	}

	static Date date(Element story) {
		if (story.hasAttribute("pubDate")) {
			try {
				return rssDateFormat().parse(story.getAttribute("pubDate"));
			} catch (Exception e) {
				throw new IllegalArgumentException("bad pubDate in stories.xml: " + story.getAttribute("pubDate"));
			}
		}
		long ageMinutes = Long.parseLong(story.getAttribute("ageMinutes").trim());
		// A story without a pubDate is dated ageMinutes before the current time, so its date moves
		// with the clock on every request. For example, with ageMinutes 90, a request at 12:00
		// gives 10:30.
		return new Date(System.currentTimeMillis() - ageMinutes * 60000L);
	}

	static String pubDate(Element story) {
		return format(date(story));
	}

	static String tease(Element story) {
		String tease = text(story, "tease");
		if (tease.length() == 0) {
			tease = text(story, "body").replaceAll("<.*?>", "").trim();
			if (tease.length() > 200)
				tease = tease.substring(0, 200);
		}
		return tease;
	}

	static String body(Element story, String base) {
		return text(story, "body").replace("{base}", base);
	}

	static String imageUrl(String base, String name, int w, int h) {
		return base + "/img/" + name + ".png?w=" + w + "&h=" + h;
	}

	// *************************************************************************
	// * Images and icon sprite sheets
	// *************************************************************************
	void image(HttpExchange ex, String name, Map<String, String> q) throws IOException {
		if (!NAME.matcher(name).matches()) {
			notFound(ex);
			return;
		}
		Matcher sprite = SPRITE.matcher(name);
		if (q.containsKey("n") && sprite.matches()) {
			int cell = Integer.parseInt(sprite.group(1));
			int n = intParam(q, "n", 1);
			int h = intParam(q, "h", cell);
			int w = intParam(q, "w", cell * n);
			StubServer.send(ex, 200, "image/png", sprite(w, h, cell, n));
			return;
		}
		int w = intParam(q, "w", 64);
		int h = intParam(q, "h", 64);
		// Any name that passes the NAME check gets a picture: one flat colour chosen from the
		// name's hash, 64 by 64 unless w or h is given. It is never a stored image.
		StubServer.send(ex, 200, "image/png", StubServer.png(w, h, colour(name)));
	}

	// a row of n squares of cell pixels, each in its own colour
	static byte[] sprite(int w, int h, int cell, int n) {
		int[] pixels = new int[w * h];
		for (int i = 0; i < n; i++) {
			int rgb = 0xFF000000 | Color.HSBtoRGB((i * 0.618034f) % 1f, 0.7f, 0.9f);
			for (int x = i * cell; x < Math.min(w, (i + 1) * cell); x++)
				for (int y = 0; y < Math.min(h, cell); y++)
					pixels[y * w + x] = rgb;
		}
		return StubServer.pngArgb(w, h, pixels);
	}

	static int colour(String name) {
		int hash = name.hashCode();
		float hue = (hash & 0xFFFF) / 65536f;
		float saturation = 0.45f + ((hash >>> 16) & 0xFF) / 255f * 0.5f;
		return Color.HSBtoRGB(hue, saturation, 0.85f) & 0xFFFFFF;
	}

	// *************************************************************************
	// * AdPay classifieds feed: category filter, keyword search, count/start paging
	// *************************************************************************
	void adPay(HttpExchange ex, Map<String, String> q) throws IOException {
		String base = base(ex);
		String cat = trim(q.get("cat"));
		String keywords = trim(q.get("q"));
		int count = intParam(q, "count", 50);
		int start = intParam(q, "start", 0);

		// the app joins the search terms with " near "; every term must occur in the ad
		List<String> terms = new ArrayList<String>();
		for (String term : keywords.toLowerCase(Locale.US).split("\\s+near\\s+|\\s+")) {
			if (term.length() > 0)
				terms.add(term);
		}

		List<Element> found = new ArrayList<Element>();
		for (Element ad : children(loadXml("content/adpay.xml").getDocumentElement(), "ad")) {
			if (cat.length() > 0 && !cat.equalsIgnoreCase(ad.getAttribute("category")))
				continue;
			String searchable = (text(ad, "title") + " " + text(ad, "tease") + " " + text(ad, "content").replaceAll("<.*?>", " ")
					+ " " + ad.getAttribute("category") + " " + ad.getAttribute("city")).toLowerCase(Locale.US);
			boolean match = true;
			for (String term : terms) {
				if (!searchable.contains(term))
					match = false;
			}
			if (match)
				found.add(ad);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<feed paper=\"").append(esc(trim(q.get("paper")))).append("\" category=\"").append(esc(cat))
			.append("\" start=\"").append(start).append("\" count=\"").append(count)
			.append("\" total=\"").append(found.size()).append("\">\n");
		for (int i = Math.max(0, start); i < found.size() && i < start + count; i++)
			ad(sb, base, found.get(i));
		sb.append("</feed>\n");

		StubServer.send(ex, 200, "text/xml; charset=utf-8", sb.toString());
	}

	void ad(StringBuilder sb, String base, Element ad) {
		String id = ad.getAttribute("id");
		sb.append("<ad>\n");
		sb.append("<AdTitle>").append(esc(text(ad, "title"))).append("</AdTitle>\n");
		sb.append("<AdTease>").append(esc(text(ad, "tease"))).append("</AdTease>\n");
		sb.append("<AdContent>").append(cdata(text(ad, "content"))).append("</AdContent>\n");
		if (ad.hasAttribute("image"))
			sb.append("<ImageUrl>").append(esc(imageUrl(base, ad.getAttribute("image"), AD_IMAGE_W, AD_IMAGE_H))).append("</ImageUrl>\n");
		if (ad.hasAttribute("phone"))
			sb.append("<UserPhone>").append(esc(ad.getAttribute("phone"))).append("</UserPhone>\n");
		if (ad.hasAttribute("email"))
			sb.append("<UserEmail>").append(esc(ad.getAttribute("email"))).append("</UserEmail>\n");
		if (ad.hasAttribute("lat") && ad.hasAttribute("lon")) {
			sb.append("<ItemLatitude>").append(esc(ad.getAttribute("lat"))).append("</ItemLatitude>\n");
			sb.append("<ItemLongitude>").append(esc(ad.getAttribute("lon"))).append("</ItemLongitude>\n");
		}
		sb.append("<Link>").append(esc(base + "/web/ad-" + id + ".html")).append("</Link>\n");
		sb.append("</ad>\n");
	}

	// *************************************************************************
	// * Deals: an RSS channel whose categories are the locations and whose items are the deals,
	// * each with its location as its category
	// *************************************************************************
	void deals(HttpExchange ex) throws IOException {
		Element deals = loadXml("content/deals.xml").getDocumentElement();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rss version=\"2.0\">\n<channel>\n");
		sb.append("<title>Deals</title>\n");
		sb.append("<link>").append(esc(base(ex) + "/deals/locations.ashx")).append("</link>\n");
		sb.append("<description>Deals and their locations</description>\n");
		sb.append("<lastBuildDate>").append(format(new Date())).append("</lastBuildDate>\n");
		for (Element location : children(deals, "location"))
			sb.append("<category>").append(esc(location.getTextContent().trim())).append("</category>\n");
		for (Element deal : children(deals, "deal")) {
			sb.append("<item>\n");
			sb.append("<title>").append(esc(text(deal, "title"))).append("</title>\n");
			sb.append("<description>").append(esc(text(deal, "description"))).append("</description>\n");
			sb.append("<category>").append(esc(deal.getAttribute("location"))).append("</category>\n");
			sb.append("<guid isPermaLink=\"false\">").append(esc(deal.getAttribute("id"))).append("</guid>\n");
			sb.append("</item>\n");
		}
		sb.append("</channel>\n</rss>\n");
		StubServer.send(ex, 200, "application/rss+xml; charset=utf-8", sb.toString());
	}

	// *************************************************************************
	// * Web pages: a data file, or a page made from a story (story-<guid>) or an ad (ad-<id>)
	// *************************************************************************
	void web(HttpExchange ex, String page) throws IOException {
		if (!NAME.matcher(page).matches()) {
			notFound(ex);
			return;
		}
		File file = StubServer.data("content/web/" + page + ".html");
		if (file.isFile()) {
			StubServer.send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
			return;
		}
		String base = base(ex);
		if (page.startsWith("story-")) {
			String guid = page.substring(6);
			for (Element channel : children(loadXml("content/stories.xml").getDocumentElement(), "channel")) {
				for (Element story : children(channel, "story")) {
					if (guid.equals(story.getAttribute("guid"))) {
						String byline = story.hasAttribute("author") ? "<p><i>" + esc(story.getAttribute("author")) + "</i> - " + esc(pubDate(story)) + "</p>\n" : "";
						sendPage(ex, text(story, "title"), byline + body(story, base));
						return;
					}
				}
			}
		}
		else if (page.startsWith("ad-")) {
			String id = page.substring(3);
			for (Element ad : children(loadXml("content/adpay.xml").getDocumentElement(), "ad")) {
				if (id.equals(ad.getAttribute("id"))) {
					sendPage(ex, text(ad, "title"), "<p><b>" + esc(text(ad, "tease")) + "</b></p>\n" + text(ad, "content"));
					return;
				}
			}
		}
		notFound(ex);
	}

	void sendPage(HttpExchange ex, String title, String bodyHtml) throws IOException {
		StubServer.send(ex, 200, "text/html; charset=utf-8", "<html>\n<head><title>" + esc(title)
				+ "</title><meta name=\"viewport\" content=\"width=device-width\"></head>\n<body>\n<h1>" + esc(title)
				+ "</h1>\n" + bodyHtml + "\n</body>\n</html>\n");
	}

	// *************************************************************************
	// * Media: a few bytes with the type's header (players do not decode them in tests)
	// *************************************************************************
	void media(HttpExchange ex, String file) throws IOException {
		int dot = file.lastIndexOf('.');
		String name = dot < 0 ? "" : file.substring(0, dot);
		String ext = dot < 0 ? "" : file.substring(dot + 1);
		if (!NAME.matcher(name).matches()) {
			notFound(ex);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (ext.equals("mp4")) {
			// ftyp box, then a free box holding the name
			out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
					'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
			byte[] n = name.getBytes("UTF-8");
			int size = 8 + n.length;
			out.write(new byte[] {(byte)(size >>> 24), (byte)(size >>> 16), (byte)(size >>> 8), (byte)size, 'f', 'r', 'e', 'e'});
			out.write(n);
			StubServer.send(ex, 200, "video/mp4", out.toByteArray());
		}
		else if (ext.equals("mp3")) {
			// empty ID3v2.3 tag, then one silent MPEG-1 layer III frame (128 kbit/s, 44.1 kHz: 417 bytes)
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x64;
			out.write(frame);
			StubServer.send(ex, 200, "audio/mpeg", out.toByteArray());
		}
		else
			notFound(ex);
	}

	// *************************************************************************
	// * Helpers
	// *************************************************************************
	static void notFound(HttpExchange ex) throws IOException {
		StubServer.send(ex, 404, "text/plain", "not found: " + ex.getRequestURI());
	}

	// http://<host> as the client asked for it, so feed links point back here
	static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	static Document loadXml(String relativePath) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			return factory.newDocumentBuilder().parse(StubServer.data(relativePath));
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException("bad data file " + relativePath, e);
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name))
				list.add((Element)node);
		}
		return list;
	}

	static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
	}

	static SimpleDateFormat rssDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(RSS_DATE, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(ZONE));
		return format;
	}

	static String format(Date date) {
		return rssDateFormat().format(date);
	}

	static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String cdata(String s) {
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}
