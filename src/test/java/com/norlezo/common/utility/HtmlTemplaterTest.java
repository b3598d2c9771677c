/*
 * Runs HtmlTemplater over short templates and compares the whole output, so any extra or missing
 * character fails.
 */
package com.norlezo.common.utility;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Filling %%key%% placeholders of the HTML assets.
 */
public class HtmlTemplaterTest {

	@Test
	public void placeholdersAreFilledAndThoseWithoutValueEmptied() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("story_title", "Storm warning");
		// A null value and a key missing from the map (story_pubdate) both empty their
		// placeholder, and a repeated placeholder is filled each time it appears.
		values.put("story_byline", null);
		String html = new HtmlTemplater("<h1>%%story_title%%</h1><p>%%story_byline%%</p><i>%%story_pubdate%%</i>%%story_title%%")
				.applyTemplateTo(values);
		assertEquals("<h1>Storm warning</h1><p></p><i></i>Storm warning", html);
	}

	@Test
	public void valuesAreInsertedLiterally() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// feed text may itself hold a placeholder form or replacement syntax
		values.put("story_text", "Costs $5 \\ 100%%story_title%%");
		values.put("story_title", "X");
		assertEquals("<div>Costs $5 \\ 100%%story_title%%</div>",
				new HtmlTemplater("<div>%%story_text%%</div>").applyTemplateTo(values));
	}

	@Test
	public void percentSignsThatAreNoPlaceholderStay() throws Exception {
		assertEquals("width:100%; 50%% off", new HtmlTemplater("width:100%; 50%% off").applyTemplateTo(new HashMap<String, String>()));
	}
}
