/*
 * Checks the exact strings that TextModifier's processLink and processText produce.
 */
package dorrarix.photos.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Captions turned into html: URLs, @ mentions and # tags become links in place.
 */
public class TextModifierTest {

	@Test
	public void everyUrlBecomesALinkInPlace() {
		TextModifier modifier = new TextModifier();
		// The link text of an http URL drops the scheme, while a www URL keeps both its text and
		// its href as written.
		assertEquals("see <a href=\"http://a.com/x\">a.com/x</a> and <a href=\"www.b.org\">www.b.org</a> now",
				modifier.processLink("see http://a.com/x and www.b.org now"));
		assertEquals("<a href=\"http://a.com/x\">a.com/x</a>", modifier.processLink("http://a.com/x"));
	}

	@Test
	public void aMentionWithARegexSymbolIsLinked() {
		// The "[" is kept literally in both the href, appended to the base, and the link text.
		assertTrue(new TextModifier().processText("hi @a[b", "http://t/").contains("<a href=\"http://t/a[b\">a[b</a>"));
	}
}
