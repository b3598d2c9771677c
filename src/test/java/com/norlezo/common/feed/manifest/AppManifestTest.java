/*
 * Robolectric tests that wrap given Settings and AdStrategyItem contents in a small AppManifest
 * document and parse it. One test reads the display's name, its xsi:type, and the default title
 * bar colour when Settings has no Branding. The other shows that a non-numeric MaxRefreshes makes
 * the whole parse return null rather than a partial manifest.
 */
package com.norlezo.common.feed.manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The app manifest read from XML: display types given as xsi:type, settings without branding, and
 * a section that cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {

	/**
	 * Only the two arguments vary; every manifest has the same single StoryListDisplay, declared
	 * with the xsi namespace.
	 */
	private static AppManifest parse(String settings, String adStrategyItem) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<AppManifest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
				+ "<Settings>" + settings + "</Settings>\n"
				+ "<AdStrategy><AdStrategyItem type=\"mOceanAds\">" + adStrategyItem + "</AdStrategyItem></AdStrategy>\n"
				+ "<Displays><ManifestDisplay xsi:type=\"StoryListDisplay\" DisplayID=\"news\" DisplayType=\"StoryList\">"
				+ "<Name>News</Name></ManifestDisplay></Displays>\n"
				+ "</AppManifest>\n";
		return AppManifest.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void displayTypeAndDefaultBrandingColourAreRead() throws Exception {
		AppManifest manifest = parse("<Misc><NavStyle>FixedTabBar</NavStyle></Misc>", "<MaxRefreshes>2</MaxRefreshes>");
		assertNotNull(manifest);
		ManifestDisplay display = manifest.getDisplays().get(0);
		assertEquals("News", display.getName());
		// getType gives the xsi:type attribute, not the DisplayType attribute, which here is
		// StoryList.
		assertEquals("StoryListDisplay", display.getType());
		// no Branding section: the default dark grey
		assertEquals(0xFF444444, manifest.getSettings().getBrandingColorOfType(AppSettings.TITLE_BAR_COLOR));
	}

	@Test
	public void aSectionThatCannotBeReadGivesNoManifest() throws Exception {
		assertNull(parse("<Misc><NavStyle>FixedTabBar</NavStyle></Misc>", "<MaxRefreshes>two</MaxRefreshes>"));
	}
}
