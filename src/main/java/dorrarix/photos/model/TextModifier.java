/*
 * Turns post text into HTML for display. Special characters are escaped, words holding @ or #
 * become anchors that join a caller-given URL prefix with the cleaned word, and URLs become
 * anchors whose visible text drops the http or https scheme. processText escapes before adding
 * anchors, so the generated tags stay intact.
 */
package dorrarix.photos.model;

import dorrarix.util.ExceptionLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextModifier {
	
	public TextModifier() {
		
	}

	/**
	 * Text over 2000 characters comes back unescaped and unwrapped; shorter text is escaped, given
	 * a trailing space and wrapped.
	 */
	public String processInstagramText(String text) {
		String processedText = text;
		if (text != null && text.length() > 2000) {
			return processedText;
		}
		processedText = escapeHtml(processedText) + " ";
		return "<html><body>" + processedText + "</body></html>";
	}
	
	public String processText(String text, String urlPre) {
		String processedText = escapeHtml(text);
		processedText = processTextAsHtml(processedText, '@', urlPre);
		processedText = processTextAsHtml(processedText, '#', urlPre);
		
		return "<html><body>" + processedText + "</body></html>";
	}
	
	/**
	 * Each URL becomes an anchor in place; the boundary character before it and the rest of the
	 * text are kept. With no match, the text is returned unchanged.
	 */
	public String processLink(String text) {
		StringBuffer processedText = new StringBuffer();
		String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher m = p.matcher(text);
		while (m.find()) {
			String url = text.substring(m.start(1), m.end());
			// The match begins at the boundary character before the URL, so that character is put
			// back first; quoteReplacement stops $ and backslashes in the URL from being read as
			// group references.
			m.appendReplacement(processedText, Matcher.quoteReplacement(
					text.substring(m.start(), m.start(1)) + replaceAsHtml(url)));
		}
		m.appendTail(processedText);
		return processedText.toString();
	}
	
	/**
	 * Splits on each whitespace character and rejoins with single spaces plus a trailing one, so
	 * newlines become spaces. On any exception the error is logged and the input comes back
	 * unchanged.
	 */
	public String processTextAsHtml(String text, 
			char prefix, 
			String urlPre) {
		
		String resultString = text;
		StringBuffer processedText = new StringBuffer();
		try {
			String[] items = text.split("\\s");
			for(int i = 0; i < items.length; i++) {
			     String item = items[i];
			     if (item.contains(Character.toString(prefix))) {
						String regExpString = replaceRegExp(item);
						String replaceString = regExpString;
						replaceString = replaceAsHtml(regExpString, urlPre);
						replaceString = regExpString.replace(regExpString, replaceString);
						processedText.append(replaceString);
				} else {
					processedText.append(item);
				}
			     processedText.append(" ");
			}
			resultString = processedText.toString();
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		
		return resultString;
	}
	
	public String replaceAsHtml(String url) {
		String printUrl = url;
		if (url.startsWith("http://")) {
			printUrl = url.substring(7);
		} else if (url.startsWith("https://")) {
			printUrl = url.substring(8);
		}
		return "<a href=\"" + 
				url + "\">" + 
				printUrl + "</a>";
	}
	
	public String replaceAsHtml(String item,
			String urlPre) {
		String url = urlPre + item;
		return "<a href=\"" + 
				url + "\">" + 
				item + "</a>";
	}	
	
	public String replaceRegExp(String item) {
		String regExpItem = item;
		regExpItem = regExpItem.replaceAll("[[()]@#:[+]]", "");
		return regExpItem;
	}

	/**
	 * Escapes character by character, so an existing entity such as "&amp;" becomes "&amp;amp;".
	 * Single quotes are left as is.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
