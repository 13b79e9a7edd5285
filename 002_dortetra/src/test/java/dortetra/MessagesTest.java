/*
 * Checks that Messages marks a missing key with exclamation marks, that the title pattern takes
 * one argument, and that each encoding item names a charset setCharacterEncoding accepts.
 */
package dortetra;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void missingKeyShowsAsMarkedKey() {
		Messages messages = new Messages(Locale.ENGLISH);
		assertEquals("!VtApplet.NoSuchKey!", messages.getString("VtApplet.NoSuchKey"));
		assertEquals("VT Terminal - lpar1",
			java.text.MessageFormat.format(messages.getString("VtApplet.Title"), "lpar1"));
	}

	@Test
	public void encodingItemsAreCharsetsTheTerminalAccepts() {
		Messages messages = new Messages(Locale.ENGLISH);
		// No data is parsed, so the terminal needs no key listener.
		DorteTra term = new DorteTra(80, 25, null);
		for (String key : new String[] {"UTF-8", "ISO8559-1", "ISO8559-2", "ISO8559-5", "EUC-JP", "EUC-KR", "GB2312", "BIG5"}) {
			// An unknown charset name throws here and fails the test.
			term.setCharacterEncoding(messages.getString("VtApplet." + key));
		}
	}
}
