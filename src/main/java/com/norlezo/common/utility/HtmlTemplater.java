/*
 * Substitutes map values into a %%key%% HTML template that is fixed when the object is built. Each
 * applyTemplateTo call builds a new result, so one templater can be filled many times.
 */
package com.norlezo.common.utility;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills an HTML template whose placeholders have the form %%key%%.
 */
public class HtmlTemplater {

	/**
	 * \w+ matches only letters, digits and underscores, so "%%my-key%%" stays in the output as
	 * literal text.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("%%(\\w+)%%");

	private String mTemplate;

	public HtmlTemplater(String template) {
		mTemplate = template;
	}

	/**
	 * Returns the template with every %%key%% replaced by the value of key. A key with no value
	 * (absent or null) becomes empty. Values are inserted as they are and not searched again for
	 * placeholders.
	 */
	public String applyTemplateTo(Map<String, String> parameters) {
		Matcher matcher = PLACEHOLDER.matcher(mTemplate);
		StringBuffer html = new StringBuffer();
		while (matcher.find()) {
			String value = parameters.get(matcher.group(1));
			// quoteReplacement keeps "$" and "\" in values literal; without it a value such as
			// "$5" would be read as a group reference.
			matcher.appendReplacement(html, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(html);
		return html.toString();
	}
}
