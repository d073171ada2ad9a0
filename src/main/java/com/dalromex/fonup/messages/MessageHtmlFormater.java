/*
 * Turns message text into HTML in a single regex pass, with each match replaced by its markup.
 */
package com.dalromex.fonup.messages;

import com.dalromex.fonup.util.VersionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageHtmlFormater {
	/**
	 * Group 1 is a link, 2 an emoticon code, 3 a character to escape and 4 a new line. Links are
	 * tried first, so an "&" inside a URL is handled by group 1.
	 */
	private static final Pattern TOKENS = Pattern.compile("((?:https?://|www\\.)[^\\s<>\"]+)|(:\\)|:\\(|;\\))|([&<>\"])|(\n)");

	/**
	 * Plain text to HTML: &amp;, &lt;, &gt; and &quot; escaped, new lines as &lt;br/&gt;, links
	 * (http://, https://, www.) as anchors, and emoticon codes as images when
	 * VersionManager.EMOT_ICONS is set. "a<b :)" gives "a&lt;b <img src=":)"/>".
	 */
	public static String formatAsHtml(String plainText) {
		Matcher m = TOKENS.matcher(plainText);
		StringBuffer html = new StringBuffer();
		while (m.find()) {
			String replacement;
			if (m.group(1) != null) {
				// Only & needs escaping in a URL, because the link pattern stops at <, > and
				// quotes.
				String url = m.group(1).replace("&", "&amp;");
				replacement = "<a href=\"" + (url.startsWith("www.") ? "http://" : "") + url + "\">" + url + "</a>";
			} else if (m.group(2) != null) {
				replacement = VersionManager.EMOT_ICONS ? "<img src=\"" + m.group(2) + "\"/>" : m.group(2);
			} else if (m.group(3) != null) {
				replacement = "&".equals(m.group(3)) ? "&amp;" : "<".equals(m.group(3)) ? "&lt;" : ">".equals(m.group(3)) ? "&gt;" : "&quot;";
			} else {
				replacement = "<br/>";
			}
			// quoteReplacement stops $ and backslashes in the text from being read as group
			// references.
			m.appendReplacement(html, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(html);
		return html.toString();
	}
}
