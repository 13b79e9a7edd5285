/*
 * Drives a DorteTra by feeding it byte sequences and checks the text it keeps and the bytes its
 * VtKeyListener sends. Answers and key presses are captured in a ByteArrayOutputStream that
 * sentText drains.
 */
package dortetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DorteTraTest {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final VtKeyListener keys = new VtKeyListener(new DataOutputStream(sent));
	private final DorteTra term = new DorteTra(80, 25, keys);
	{
		// The listener reads modes and encoding from the terminal, so the link is made once both
		// exist.
		keys.term = term;
	}

	private void feed(String text) {
		feed(text.getBytes(StandardCharsets.UTF_8));
	}

	private void feed(byte... bytes) {
		term.parseIncomingData(bytes, bytes.length);
	}

	private String[] lines() {
		return term.getTerminalContents().split("\n", -1);
	}

	private String sentText() {
		// ISO-8859-1 maps each byte to one char, so escape bytes compare exactly; reset lets each
		// check see only new output.
		String text = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
		sent.reset();
		return text;
	}

	@Test
	public void textWithCursorMovesAndErases() {
		// X overwrites the 'l' at row 1, col 3, and the erase clears "rld" from row 2, col 3.
		feed("hello\r\nworld\033[1;3HX\033[2;3H\033[K");
		// abcdef starts at col 4; moving back 3 lands on 'd', deleting 2 gives "abcf", and the
		// insert opens a blank before 'f'.
		feed("\033[3;5Habcdef\033[3D\033[2P\033[@");
		// Backspace lets c overwrite b, and the tab moves from col 2 to col 8.
		feed("\033[4;1Hab\bc\td");
		// The 80th x waits at the margin, so y wraps to the next line.
		feed("\033[5;1H" + "x".repeat(80) + "y");
		// Erasing from row 9 to the end removes "gone" on row 10.
		feed("\033[10;1Hgone\033[9;1H\033[J");
		String[] lines = lines();
		assertEquals("heXlo", lines[0]);
		assertEquals("wo", lines[1]);
		assertEquals("    abc f", lines[2]);
		assertEquals("ac      d", lines[3]);
		assertEquals("x".repeat(80), lines[4]);
		assertEquals("y", lines[5]);
		assertEquals("", lines[9]);
	}

	@Test
	public void insertAndNewlineModesByFieldAndBySequence() {
		term.insertMode = true;
		// Insert mode pushes "abc" right to make "Xabc"; with it off, Y then overwrites X.
		feed("abc\rX");
		feed("\033[4l\rY");
		assertFalse(term.insertMode);
		feed("\033[20h\nZ");
		assertTrue(term.newLineMode);
		term.newLineMode = false;
		// With newline mode off, LF keeps column 1, so W lands after a space.
		feed("\nW");
		String[] lines = lines();
		assertEquals("Yabc", lines[0]);
		assertEquals("Z", lines[1]);
		assertEquals(" W", lines[2]);
	}

	@Test
	public void linesScrolledOffAFullScreenGoIntoALimitedHistory() {
		for (int i = 0; i < 30; i++) {
			feed("L" + i + "\r\n");
		}
		String[] lines = lines();
		// 30 line feeds on 25 rows cause 6 scrolls: 6 history lines plus 25 screen rows, the last
		// blank.
		assertEquals(31, lines.length);
		assertEquals("L0", lines[0]);
		assertEquals("L29", lines[29]);

		// A partial scroll region keeps no history.
		feed("\033[5;10r\033[10;1H\n\n");
		assertEquals(31, lines().length);

		feed("\033[r");
		for (int i = 0; i < 200; i++) {
			feed("M" + i + "\r\n");
		}
		lines = lines();
		// History stops at 3 * 25 = 75 lines; the cursor row is last and blank.
		assertEquals(term.scrollbackScreens * 25 + 25, lines.length);
		assertEquals("M199", lines[lines.length - 2]);
	}

	@Test
	public void decodesSplitSequencesInTheCurrentEncoding() {
		// The first byte of é is held until the second arrives.
		feed((byte) 0xc3);
		feed((byte) 0xa9, (byte) '!');
		term.setCharacterEncoding("ISO-8859-1");
		// In ISO-8859-1, 0xE9 alone is é.
		feed((byte) 0xe9);
		assertEquals("\u00e9!\u00e9", lines()[0]);
	}

	@Test
	public void answersDeviceAttributesAndStatusReports() {
		feed("\033[c");
		assertEquals("\033[?6c", sentText());
		feed("\033[5n");
		assertEquals("\033[0n", sentText());
		feed("\033[3;7H\033[6n");
		assertEquals("\033[3;7R", sentText());
	}

	private void press(int keyCode) {
		keys.keyPressed(new KeyEvent(term.getDisplay(), KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private void type(char c) {
		keys.keyTyped(new KeyEvent(term.getDisplay(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	@Test
	public void keysSendTheirSequences() {
		// Up sends ESC [ A before cursor keys mode is set, Left sends ESC O D after it, and F1
		// always sends ESC O P.
		press(KeyEvent.VK_UP);
		feed("\033[?1h");
		press(KeyEvent.VK_LEFT);
		press(KeyEvent.VK_F1);
		assertEquals("\033[A\033OD\033OP", sentText());

		// Enter sends CR, then CR LF in newline mode; Ctrl+C sends byte 3, and é is one Latin-1
		// byte.
		type('\n');
		term.newLineMode = true;
		type('\n');
		type((char) 3);
		term.setCharacterEncoding("ISO-8859-1");
		type('\u00e9');
		assertArrayEquals(new byte[] {'\r', '\r', '\n', 3, (byte) 0xe9}, sent.toByteArray());

		sent.reset();
		keys.close();
		// After close, typed keys are dropped.
		type('a');
		assertEquals(0, sent.size());
	}
}
