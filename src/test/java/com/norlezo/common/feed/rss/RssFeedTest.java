/*
 * Robolectric tests that parse RSS XML held in memory: a whole feed encoded in ISO-8859-1, and
 * single items read with RssChannelItem.parse. Descriptions go through
 * stripFlashLinkFromDescription, which the assertions show replacing an embed or object with a
 * RICH_MEDIA link and keeping its movie URL in getmFlashLink. An object with no end is left
 * untouched. The last test shows that an item with no link takes the URL of its media:content
 * marked videohigh.
 */
package com.norlezo.common.feed.rss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * RSS feeds and story items read from XML: the channel's own fields, the declared encoding, rich
 * media cut from descriptions and the video an item links to.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

	private static RssChannelItem item(String children) throws Exception {
		// The media namespace is declared on the item itself, so media:group children parse when
		// an item is read alone.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<item xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ children + "</item>";
		return RssChannelItem.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static RssChannelItem described(String description) throws Exception {
		// CDATA keeps the description's markup as text for the stripping step.
		RssChannelItem item = item("<title>Clip</title><description><![CDATA[" + description + "]]></description>");
		item.stripFlashLinkFromDescription();
		return item;
	}

	@Test
	public void channelKeepsItsTitleAndLinkAndTheDeclaredEncodingIsRead() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>Caf\u00e9 news</title><link>http://feeds.example/news</link>"
				+ "<image><url>http://feeds.example/logo.png</url><title>Logo</title><link>http://feeds.example/</link></image>"
				+ "<item><title>Cr\u00e8me br\u00fbl\u00e9e</title></item></channel></rss>";
		// The bytes are ISO-8859-1, as the declaration says; reading them as UTF-8 would garble
		// the accented titles compared below.
		RssFeed feed = RssFeed.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
		RssChannel channel = feed.getRssChannels().get(0);
		assertEquals("Caf\u00e9 news", channel.getTitle());
		assertEquals("http://feeds.example/news", channel.getLink());
		assertEquals("Cr\u00e8me br\u00fbl\u00e9e", channel.getItems().get(0).getTitle());
	}

	@Test
	public void richMediaIsCutFromDescriptions() throws Exception {
		// an embed closed by a plain ">"; the text after it stays
		RssChannelItem item = described("<p>Watch:</p><embed src=\"http://feeds.example/clip.swf\" "
				+ "type=\"application/x-shockwave-flash\"><p>More text<br/>end</p>");
		assertEquals("http://feeds.example/clip.swf", item.getmFlashLink());
		assertEquals("<p>Watch:</p><br/><a href='RICH_MEDIA'>View Flash Movie</a><br/><p>More text<br/>end</p>",
				item.getDescription());

		// an object whose movie param has an unquoted value
		item = described("<p>Clip</p><object width=\"400\"><param name=movie value=http://feeds.example/m.swf>"
				+ "<param name=\"type\" value=\"application/x-shockwave-flash\"></object>");
		assertEquals("http://feeds.example/m.swf", item.getmFlashLink());
		// The object and both params are removed together; nothing follows them, so the
		// description ends with the inserted link.
		assertEquals("<p>Clip</p><br/><a href='RICH_MEDIA'>View Flash Movie</a><br/>", item.getDescription());

		// an object with no closing tag and no "/>": nothing to link, the description stays
		String unclosed = "<p>Clip</p><object data=\"http://feeds.example/m.swf\"><p>text</p>";
		item = described(unclosed);
		assertNull(item.getmFlashLink());
		assertEquals(unclosed, item.getDescription());
	}

	@Test
	public void anItemWithoutALinkLinksToItsVideo() throws Exception {
		RssChannelItem item = item("<title>Clip</title><media:group>"
				+ "<media:content url=\"http://feeds.example/any.mp4\" type=\"video/mp4\"/>"
				+ "<media:content url=\"http://feeds.example/high.mp4\" type=\"video/mp4\" profile=\"videohigh\"/>"
				+ "</media:group>");
		// The videohigh entry wins even though a plain MP4 comes first.
		assertEquals("http://feeds.example/high.mp4", item.getLink());
	}
}
