package com.bralatix.util;

public class StringUtil {
	private static final String[][] ENTITIES = {
		{ "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" }, { "&nbsp;", " " }, { "&amp;", "&" },
	};

	/**
	 * Replaces the named HTML entities above with their characters; &amp;amp; goes last so
	 * "&amp;amp;lt;" becomes "&amp;lt;".
	 */
	public static String unescapeHTML(String text) {
		if (text == null)
			return null;
		for (String[] e : ENTITIES)
			text = text.replace(e[0], e[1]);
		return text;
	}
}
