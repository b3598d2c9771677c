package com.norlezo.common.feed.rss;

import android.util.Log;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.utility.MimeTypeUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Feed item built by the XML pull parser; the getters derive links, titles and media URLs from the
 * parsed fields.
 */
public class RssChannelItem implements NorleZoApp.IShareableItem {

	private static final String TAG = "RssChannelItem";

	private String mBaseURL;

	private String mTitle = "";
	private ArrayList mCategory;
	private String mPubDate;
	private String mDescription = "";
	private String mGuid;
	private String mLink;
	private String mCreator;
	private String mDcCreator;

	private RssItemEnclosure mEnclosure;

	private MediaGroup mMediaGroup;
	private MediaContent mMediaContent;
	private MediaThumbnail mMediaThumbnail;
	private MediaPlayer mMediaPlayer;
	private String mFlashLink;
	private String mFlashLinkText;

	private TreeMap<String, String> clickParams;

	public String getBaseURL() {
		return mBaseURL;
	}

	public TreeMap<String, String> getClickParams() {
		return clickParams;
	}

	public void setClickParams(TreeMap<String, String> clickParams) {
		this.clickParams = clickParams;
	}

	public String getmFlashLink() {
		return mFlashLink;
	}

	public String getCreator() {
		return mCreator;
	}

	public void setmFlashLink(String mFlashLink) {
		this.mFlashLink = mFlashLink;
	}

	@Override
	public String getTitle() {
		if (mTitle == null) {
			return "";
		}
		// Entities are decoded before tags are stripped, so escaped markup such as &lt;b&gt; turns
		// into a tag and is removed too.
		String title = StringEscapeUtils.unescapeHtml4(mTitle);
		title = StringEscapeUtils.unescapeXml(title);

		//strip html trash
		title = title.replaceAll("\\<.*?>", "");
		title = StringUtils.strip(title); //Strip leading and trailing whitespace
		return title;
	}

	public String getPubDate() {
		return mPubDate;
	}

	public String getGuid() {
		return mGuid;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	public Node parseHtml(String html) {

		Node retNode = null;
		try {
			// TagSoup feeds its SAX events into a transformer that builds a DOM
			SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
			TransformerHandler th = stf.newTransformerHandler();
			DOMResult dr = new DOMResult();
			th.setResult(dr);

			Parser parser = new Parser();

			parser.setContentHandler(th);

			// Encoded with the platform default charset. On failure the error is logged and null
			// is returned.
			InputStream stream = new ByteArrayInputStream(html.getBytes());
			parser.parse(new InputSource(stream));
			retNode = dr.getNode();
		} catch (Exception e) {
			Log.i(TAG, "error parsing html: " + e.getMessage());
		}

		return retNode;
	}

	/**
	 * @param type
	 *            the mime-type of the media element
	 * @return a string that will correspond to the media type and is user
	 *         friendly
	 */
	public String getFlashTextValue(String type) {
		// A null type gives null and leaves the link text unset; an unknown non-null type gives
		// the default message.
		String returnVal = null;

		if (type != null) {
			// default message
			returnVal = "View Rich Media";

			// one group for audio
			if ("audio/mp4".equalsIgnoreCase(type) || "audio/basic".equalsIgnoreCase(type)
					|| "audio/x-midi".equalsIgnoreCase(type) || "audio/mpeg".equalsIgnoreCase(type)
					|| "audio/wav".equalsIgnoreCase(type) || "audio/x-wav".equalsIgnoreCase(type)) {
				returnVal = "Listen to Audio";
				// one group for video
			} else if ("video/3gpp".equalsIgnoreCase(type) || "video/mp4".equalsIgnoreCase(type)
					|| "video/msvideo".equalsIgnoreCase(type) || "video/avi".equalsIgnoreCase(type)
					|| "video/x-msvideo".equalsIgnoreCase(type) || "video/mpeg".equalsIgnoreCase(type)) {
				returnVal = "Play Movie";
				// one group for image files
			} else if ("image/bmp".equalsIgnoreCase(type) || "image/gif".equalsIgnoreCase(type)
					|| "image/jpeg".equalsIgnoreCase(type) || "image/png".equalsIgnoreCase(type)) {
				returnVal = "View Image";
				// quick time video
			} else if ("video/quicktime".equalsIgnoreCase(type)) {
				returnVal = "Play QuickTime Video";

			} else if ("application/x-shockwave-flash".equalsIgnoreCase(type)) {
				returnVal = "View Flash Movie";
			}
		}
		return returnVal;
	}

	public void stripFlashLinkFromDescription() {

		String tempDesc = mDescription;
		// The description gets a link whose text is %%RICH_MEDIA_MSG%%; it is replaced with
		// mFlashLinkText at the end, or the whole description is restored.
		String flashTag = "RICH_MEDIA_MSG";

		String embedString = null;
		boolean parseForFlash = false;

		String temp = mDescription.toUpperCase();

		if (temp.indexOf("<EMBED") != -1) {
			// find the first EMBED entry
			int strt = temp.indexOf("<EMBED");
			int addVal = 0;
			int stp = 0;
			if (temp.indexOf("</EMBED>") != -1) {
				// the closing embed tag is present
				stp = temp.indexOf("</EMBED>");
				// 8 is the length of "</EMBED>", so the cut takes in the closing tag.
				addVal = 8;
			} else {
				// no closing tag... so the embed ends at the ">" of its own tag, whether or not
				// it is written "/>"
				stp = temp.indexOf(">", strt);
				// 1 is the length of ">".
				addVal = 1;
			}

			embedString = mDescription.substring(strt, stp + addVal);

			String tempStart = mDescription.substring(0, strt);
			String tempEnd = mDescription.substring(stp + addVal);
			// Only the first embed is replaced, from its start up to the first closing tag
			// anywhere in the text, or up to its own ">" when there is none.
			mDescription = tempStart + "<br/>" + makePlaceholderLink("RICH_MEDIA", flashTag) + "<br/>" + tempEnd;

			if (embedString.indexOf("src=\"") != -1) {
				// we should have the flash link
				strt = embedString.indexOf("src=\"") + 5;
				stp = embedString.indexOf("\"", strt);
				mFlashLink = embedString.substring(strt, stp);

				if (mFlashLink.indexOf("&amp;") != -1) {
					mFlashLink = StringEscapeUtils.unescapeXml(mFlashLink);
				}
			}

			if (embedString.indexOf("type=\"") != -1) {
				// we should have the flash text
				strt = embedString.indexOf("type=\"") + 6;
				stp = embedString.indexOf("\"", strt);
				mFlashLinkText = getFlashTextValue(embedString.substring(strt, stp));
			}

			if (mFlashLink == null || mFlashLinkText == null) {
				parseForFlash = true;
			}
		} else {
			// there was nothing embedded
			parseForFlash = true;
		}

		// do another check - this time being for the Object tag
		temp = mDescription.toUpperCase();

		// The object is cut out of the description even when the embed already gave link and text;
		// its markup is only parsed when parseForFlash is set.
		if (mDescription.toUpperCase().indexOf("<OBJECT") != -1) {
			// find the first OBJECT entry
			int strt = temp.indexOf("<OBJECT");

			int stp = 0;
			int addVal = 0;
			if (temp.indexOf("</OBJECT>") != -1) {
				// the closing object tag is present
				stp = temp.indexOf("</OBJECT>");
				// 9 is the length of "</OBJECT>".
				addVal = 9;
			} else {
				// no closing tag... so we need to find the terminating "/>" after strt, or else the
				// ">" that ends the object's own tag
				stp = temp.indexOf("/>", strt);
				addVal = 2;
				if (stp == -1) {
					stp = temp.indexOf(">", strt);
					addVal = 1;
				}
			}

			// the object is only needed when the embed entry didn't give us everything
			if (parseForFlash) {
				embedString = mDescription.substring(strt, stp + addVal);
			}

			String tempStart = mDescription.substring(0, strt);
			String tempEnd = mDescription.substring(stp + addVal);
			mDescription = tempStart + "<br/>" + makePlaceholderLink("RICH_MEDIA", flashTag) + "<br/>"
					+ tempEnd;

			// if we made it here... and we don't have a media item.. then
			// we have to manually parse
			if (StringUtils.isNotEmpty(embedString) && parseForFlash) {
				manualParseForFlashObject(embedString);
			}

		}

		// a link without a known type gets the default text
		if (mFlashLink != null && mFlashLinkText == null) {
			mFlashLinkText = "View Rich Media";
		}

		// Both a link and a text are needed to keep the rewritten description; otherwise every
		// change above is undone.
		if (mFlashLink == null || mFlashLinkText == null) {
			// set the desc back to the original
			mDescription = tempDesc;
		} else {
			// we should replace the flashtag with the flashlinktext
			mDescription = StringUtils.replace(mDescription, "%%" + flashTag + "%%", mFlashLinkText);
		}
	}

	/**
	 * Builds an anchor whose text is the placeholder %%tag%%, which stripFlashLinkFromDescription
	 * replaces later.
	 */
	private String makePlaceholderLink(String href, String tag) {
		return "<a href='" + href + "'>%%" + tag + "%%</a>";
	}

	/**
	 * We will manually find the movie and the type in the param nodes... this is if we can't find the embed entry
	 * 
	 * @param flashLink
	 */
	public void manualParseForFlashObject(String flashLink) {
		// Each piece after the first starts inside one param tag; the first piece is the object
		// markup before any param.
		String[] nodes = flashLink.split("<param");

		if (nodes != null && nodes.length > 1) {
			String name;
			String value;

			for (int ctr = 0; ctr < nodes.length; ctr++) {
				if (nodes[ctr].toUpperCase().indexOf("</PARAM>") != -1) {
					int endIdx = nodes[ctr].toUpperCase().indexOf("</PARAM");
					nodes[ctr].substring(0, endIdx);
				} else if (nodes[ctr].indexOf("/>") != -1) {
					int endIdx = nodes[ctr].indexOf("/>");
					nodes[ctr].substring(0, endIdx);
				} else if (nodes[ctr].indexOf(">") != -1) {
					int endIdx = nodes[ctr].indexOf(">");
					nodes[ctr].substring(0, endIdx);
				} else {
					// when we can't be sure of anything
					String temp = nodes[ctr];
				}

				name = getAttributeValue(nodes[ctr], "name");
				value = getAttributeValue(nodes[ctr], "value");

				if (name != null && value != null) {
					if ("movie".equalsIgnoreCase(name)) {
						// some type of flash object
						try {
							// if the mFlashLink is null, we'll set it
							if (mFlashLink == null) {
								// The embed's src, if one was found, takes precedence over the
								// movie param.
								mFlashLink = StringEscapeUtils.unescapeXml(value);
							}
						} catch (Exception ex) {
							// unable to unescape it
						}
					} else if ("type".equalsIgnoreCase(name)) {
						try {
							// if the text is still null then we'll go ahead and set it
							if (mFlashLinkText == null) {
								mFlashLinkText = getFlashTextValue(value);
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the text between the quote that follows '=' and the next copy of that quote, or an
	 * unquoted value up to the next space or '>', keeping the original case; null when no '='
	 * follows the name. For name="movie", the rest after "name" is ="movie", the delimiter is the
	 * quote, stop is 7 and the value is movie.
	 */
	public String getAttributeValue(String paramNode, String attributeName) {
		String retVal = null;

		String temp = paramNode.toUpperCase();
		// The match is case-insensitive and takes the first occurrence, which can sit inside
		// another attribute's name or value.
		if (temp.indexOf(attributeName.toUpperCase()) != -1) {
			int idx = temp.indexOf(attributeName.toUpperCase());
			int strt = idx + attributeName.length();

			// we now have to figure out if we have quotes ... or if the value is just a value
			// where we don't have any space... so we now need to trim the remainder
			String tempCpy = temp.substring(strt);
			tempCpy = StringUtils.trimToEmpty(tempCpy);
			if (!tempCpy.startsWith("=")) {
				// the name is not followed by a value
				return null;
			}
			String delimeter = tempCpy.length() > 1 ? tempCpy.substring(1, 2) : "";
			boolean quoted = delimeter.equals("\"") || delimeter.equals("'");

			// a quoted value ends at its closing quote, an unquoted one at the next space or ">"
			int stop = quoted ? tempCpy.indexOf(delimeter, 2) : StringUtils.indexOfAny(tempCpy, " >");
			if (stop == -1) {
				stop = tempCpy.length();
			}

			// take the value from the original text to keep its case
			String origCpy = StringUtils.trimToEmpty(paramNode.substring(strt));
			strt = quoted ? 2 : 1;
			retVal = origCpy.substring(strt, stop);
		}
		return retVal;
	}

	/**
	 * Parse through a well formatted description str looking for the movie param of a flash object
	 * 
	 * @param parseString
	 */
	public void parseDescriptionStr(String parseString) {
		InputStreamReader ins = null;
		BufferedReader reader = null;

		InputStream inputStream = new ByteArrayInputStream(parseString.getBytes());
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			ins = new InputStreamReader(inputStream);
			reader = new BufferedReader(ins, 8192);

			xpp.setInput(reader);

			// boolean for give up
			boolean giveUp = false;

			// next section is most of the parse activity
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !giveUp) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equalsIgnoreCase("param")) {
						// in this one we should have the url for the flash object
						boolean foundFlashUrl = false;

						// we should know from here.. but need a temp url
						String valueUrl = null;
						// The value attribute may come before or after name="movie"; both orders
						// set mFlashLink.
						for (int ctr = 0; ctr < xpp.getAttributeCount(); ctr++) {
							if (xpp.getAttributeName(ctr).equalsIgnoreCase("name") && xpp.getAttributeValue(ctr).equalsIgnoreCase("movie")) {
								// must be the value
								if (valueUrl != null) {
									// we should set the mFlashUrl
									mFlashLink = valueUrl;
								}
								foundFlashUrl = true;
							}
							if (xpp.getAttributeName(ctr).equalsIgnoreCase("value")) {
								valueUrl = xpp.getAttributeValue(ctr);
								if (foundFlashUrl) {
									// we have our link
									mFlashLink = valueUrl;
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:

					break;
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			// close the readers
			try {
				// If setup failed before the readers were made they are null, and the resulting
				// exception is swallowed here.
				reader.close();
			} catch (Exception ex) {
			}
			try {
				ins.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String getLink() {
		// With no link element, the item links to the video chosen for a WIFI network.
		return (mLink == null) ? getVideoUrl("WIFI") : mLink;
	}

	@Override
	public String getImageURL() {
		return getImageUrl();
	}

	@Override
	public String getMediaURL() {
		String url = null;

		if (mMediaGroup != null) {
			// There is no break, so the last video in the group wins, unlike getImageUrl, which
			// takes the first.
			for (MediaContent mediaContent : mMediaGroup) {

				if (MimeTypeUtility.isVideo(mediaContent.getType())) {
					url = mediaContent.getUrl();
				}
			}
		}

		return url;
	}

	public ArrayList getCategory() {
		return mCategory;
	}

	public RssItemEnclosure getEnclosure() {
		return mEnclosure;
	}

	public String getDcCreator() {
		return mDcCreator;
	}

	public MediaGroup getMediaGroup() {
		return mMediaGroup;
	}

	public MediaContent getMediaContent() {
		return mMediaContent;
	}

	public MediaThumbnail getMediaThumbnail() {
		return mMediaThumbnail;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public String getTease() {

		if (mDescription == null) {
			return "";
		}

		String tease = StringEscapeUtils.unescapeHtml4(mDescription);
		tease = StringEscapeUtils.unescapeXml(tease);

		// The cut happens before tags and newlines are removed, so the returned tease can be much
		// shorter than 250 characters.
		if (tease.length() > 250) {
			tease = tease.substring(0, 250);
		}

		tease = tease.replaceAll("\n", " ");
		//strip html trash
		tease = tease.replaceAll("\\<.*?>", "");
		tease = tease.trim();
		return tease;
	}

	public String getImageUrl(String profile) {
		if (mMediaGroup != null) {
			for (MediaContent mediaContent : mMediaGroup) {

				String nsProfile = mediaContent.getNSProfile();
				if (nsProfile == null)
					continue;

				if (nsProfile.equals(profile)) {
					return mediaContent.getUrl();
				}
			}
		}

		return null;
	}

	/**
	 * Sources in priority order: group images, standalone content, enclosure, link, description,
	 * thumbnail. The first non-null one wins.
	 */
	public String getImageUrl() {
		String url = null;

		if (mMediaGroup != null) {
			for (MediaContent mediaContent : mMediaGroup) {

				if (MimeTypeUtility.isImage(mediaContent.getType())) {
					url = mediaContent.getUrl();
					break;
				}
			}
		}

		if (url == null && mMediaContent != null) {
			if (MimeTypeUtility.isImage(mMediaContent.getType())) {
				url = mMediaContent.getUrl();
			}
		}

		if (url == null && mEnclosure != null) {
			if (MimeTypeUtility.isImage(mEnclosure.getType())) {
				url = mEnclosure.getUrl();
			}
		}

		if (null == url && mLink != null && MimeTypeUtility.isImageUrl(mLink)) {
			url = mLink;
		}

		if (null == url && mDescription != null && MimeTypeUtility.isImageUrl(mDescription)) {
			url = mDescription;
		}

		if (url == null && mMediaThumbnail != null && MimeTypeUtility.isImageUrl(mMediaThumbnail.getUrl())) {
			url = mMediaThumbnail.getUrl();
		}

		return url;
	}

	private boolean isAcceptableVideo(String networkType, MediaContent mediaContent) {
		if (networkType == null)
			return false;

		// MOBILE networks get the VideoLow profile; WIFI and WIMAX get VideoHigh; any other
		// network type, or content without a profile, gets no video.
		if (networkType.toUpperCase().startsWith("MOBILE")) {
			return "VideoLow".equalsIgnoreCase(mediaContent.getNSProfile());

		} else if (networkType.toUpperCase().startsWith("WIFI") || networkType.toUpperCase().startsWith("WIMAX")) {
			return "VideoHigh".equalsIgnoreCase(mediaContent.getNSProfile());
		}

		return false;
	}

	private boolean isAcceptableAudio(MediaContent mediaContent) {
		// Exact, case-sensitive match, so only audio/mpeg entries in the group qualify.
		return mediaContent.getType().equals("audio/mpeg");
	}

	private String getBackupVideoUrl(String networkType) {
		String url = null;

		if (mMediaGroup != null) {
			for (MediaContent mediaContent : mMediaGroup) {
				if (MimeTypeUtility.isVideo(mediaContent.getType())) {
					if (isAcceptableVideo(networkType, mediaContent)) {
						url = mediaContent.getUrl();
						break;
					}
				}
			}
		}

		if (url == null && mMediaContent != null) {
			if (MimeTypeUtility.isVideo(mMediaContent.getType())) {
				url = mMediaContent.getUrl();
			}
		}

		return url;
	}

	/**
	 * Group videos must have a profile that starts with "Video" and fits the network type; after
	 * that comes the standalone content, then the backup search.
	 */
	public String getVideoUrl(String networkType) {
		String url = null;

		if (mMediaGroup != null) {
			for (MediaContent mediaContent : mMediaGroup) {
				if (MimeTypeUtility.isVideo(mediaContent.getType())) {
					String profile = mediaContent.getNSProfile();
					if (profile == null)
						continue;
					if (!profile.startsWith("Video"))
						continue;

					if (isAcceptableVideo(networkType, mediaContent)) {
						url = mediaContent.getUrl();
						break;
					}
				}
			}
		}

		if (url == null && mMediaContent != null) {
			if (MimeTypeUtility.isVideo(mMediaContent.getType())) {
				url = mMediaContent.getUrl();
			}
		}

		if (url == null) {
			// The backup search drops the profile prefix check, so a profile that only matches
			// ignoring case, such as videohigh, is found here.
			url = getBackupVideoUrl(networkType);
		}

		return url;
	}

	public String getAudioUrl() {
		String url = null;

		if (mMediaGroup != null) {
			for (MediaContent mediaContent : mMediaGroup) {
				if (MimeTypeUtility.isAudio(mediaContent.getType())) {
					if (isAcceptableAudio(mediaContent)) {
						url = mediaContent.getUrl();
						break;
					}
				}
			}
		}

		if (url == null && mMediaContent != null) {
			// The standalone content is taken for any audio type, not only audio/mpeg.
			if (MimeTypeUtility.isAudio(mMediaContent.getType())) {
				url = mMediaContent.getUrl();
			}
		}

		return url;
	}

	RssChannelItem() {

	}

	/**
	 * Reads children until the END_TAG with the same name as the element the parser is on at
	 * entry; returns false if an exception ends the read.
	 */
	boolean parse(XmlPullParser xpp) {
		boolean ok = true;

		try {
			// Reset on every call, so categories from an earlier parse are dropped.
			mCategory = new ArrayList();

			String base = xpp.getName();

			// Only a "base" attribute with no namespace is read.
			mBaseURL = xpp.getAttributeValue(null, "base");

			xpp.next();

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equals("title")) {
						mTitle = xpp.nextText();
					} else if (name.equals("pubDate")) {
						mPubDate = xpp.nextText();
					} else if ("dc".equals(xpp.getPrefix()) && name.equals("creator")) {
						mCreator = xpp.nextText();
					} else if (name.equals("guid")) {
						mGuid = xpp.nextText();
					} else if (name.equals("description")) {
						mDescription = xpp.nextText();
					} else if (name.equals("link")) {
						mLink = xpp.nextText();
					} else if (name.equals("category")) {
						mCategory.add(xpp.nextText());
					} else if (name.equals("enclosure")) {
						mEnclosure = new RssItemEnclosure();
						mEnclosure.parse(xpp);
					} else if (name.equals("creator")) {
						mDcCreator = xpp.nextText();
					} else if (name.equals("group")) {
						// Repeated group elements all go to the same MediaGroup instance.
						if (mMediaGroup == null) {
							mMediaGroup = new MediaGroup();
						}
						mMediaGroup.parse(xpp);
					} else if (name.equals("content")) {
						mMediaContent = new MediaContent();
						mMediaContent.parse(xpp);
					} else if (name.equals("thumbnail")) {
						mMediaThumbnail = new MediaThumbnail();
						mMediaThumbnail.parse(xpp);
					} else if (name.equals("player")) {
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.parse(xpp);
					} else {
						// Unknown elements are only logged; the loop carries on with the next
						// event.
						Log.e(TAG, "*** unsupported element: " + xpp.getName());
					}
					break;

				case XmlPullParser.END_TAG:
					if (xpp.getName().equals(base)) {
						return true;
					}
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			ok = false;
		}

		return ok;
	}

	/**
	 * Returns the first item that parses to its end tag, or null when there is no item or an
	 * exception occurs.
	 */
	public static RssChannelItem parse(InputStream inStream) {
		RssChannelItem channelItem = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// decoded with the encoding declared in the XML prolog, or UTF-8 when none is declared
			xpp.setInput(inStream, null);

			// next section is most of the parse activity
			boolean done = false;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("item")) {
						channelItem = new RssChannelItem();
						// A failed item parse leaves done false, so a later item replaces this
						// one.
						done = channelItem.parse(xpp);
					}
					break;

				case XmlPullParser.END_TAG:;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			channelItem = null;
		} finally {
			// close the stream
			try {
				inStream.close();
			} catch (Exception ex) {
			}

		}

		return channelItem;
	}
}
