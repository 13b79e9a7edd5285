/*
 * Interprets a daemon's byte stream as VT102 output and draws it. parseIncomingData decodes the
 * bytes with the current charset, holding back an incomplete multi-byte tail for the next call. It
 * feeds each char to a state machine (NORMAL, ESCAPE, CSI, CHARSET) that either prints into an int
 * grid or runs a control sequence. Lines scrolled off a full-screen region go into a bounded
 * history, which getTerminalContents and the Display canvas read together with the screen. Replies
 * to status queries go out through the VtKeyListener, which in turn reads cursorKeysMode,
 * newLineMode and the encoding from here. Parsing and painting both lock this instance.
 */
package dortetra;

import com.ibm.sysmgmt.utils.Copyright;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;

@Copyright("\n\n"+
"Licensed Materials - Property of Northwind\n\n" +
"(C) Copyright Northwind 2010, 2012 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"Northwind.\n\n\n")

//------------------------------------------------------------------------------
// VT102 terminal emulation: interprets the daemon's output into a character
// grid and draws it.
//------------------------------------------------------------------------------
public class DorteTra implements VtConstants
{
   // ------------------------------------------------------------------
   // a cell holds its character in the low 16 bits, its attributes above
   // ------------------------------------------------------------------
   private static final int BOLD = 1 << 16;
   /**
    * Attribute bits combine with the character, e.g. a bold underlined 'A' is 0x10000 | 0x20000 |
    * 0x41 = 0x30041.
    */
   private static final int UNDERLINE = 2 << 16;
   private static final int REVERSE = 4 << 16;
   /**
    * BLANK carries no attribute bits, so clearing a cell also drops its bold, underline and
    * reverse.
    */
   private static final int BLANK = ' ';

   // ------------------------------------------------------------------
   // modes and scrollback, set by the options dialog and the scrollbar
   // ------------------------------------------------------------------
   public boolean insertMode;
   public boolean newLineMode;
   /**
    * History holds at most scrollbackScreens * rows lines, 75 for 3 screens of 25 rows.
    */
   public int scrollbackScreens = 3;
   /**
    * 0 paints the live screen; see paint for how a level picks the first line.
    */
   public int scrollbackLevel;
   // cursor keys mode (DECCKM), read by the key listener
   boolean cursorKeysMode;
   /**
    * Set by DEC private mode 7 and turned back on by reset.
    */
   private boolean autoWrap;

   private final int cols;
   private final int rows;
   private final VtKeyListener keyListener;
   private final Display display;

   /**
    * Rows are moved by reference when scrolling, and history keeps the very arrays that left the
    * screen.
    */
   private int[][] screen;
   /**
    * Oldest line first; trimmed from the front in scrollUp.
    */
   private final ArrayList<int[]> history = new ArrayList<int[]>();
   /**
    * row and col are zero-based; attr is ORed into every printed character.
    */
   private int row, col, attr;
   private int savedRow, savedCol, savedAttr;
   // the cursor waits at the right margin until the next character wraps it
   private boolean wrapPending;
   private int top, bottom;  // scroll region, inclusive

   private String encoding;
   private CharsetDecoder decoder;
   private byte[] pending = new byte[0];  // an incomplete multi-byte sequence

   // ------------------------------------------------------------------
   // escape sequence parser
   // ------------------------------------------------------------------
   private static final int NORMAL = 0, ESCAPE = 1, CSI = 2, CHARSET = 3;
   /**
    * Only ESC, CSI parameters and one character after ESC ( or ESC ) change this; control
    * characters don't.
    */
   private int state = NORMAL;
   /**
    * Missing parameters read as 0, which execute treats as the default.
    */
   private final int[] params = new int[16];
   /**
    * Can run past params.length; digits for those extra parameters are dropped in csi.
    */
   private int paramIndex;
   /**
    * '?' selects DEC private modes in setMode and makes execute ignore a 'c' request.
    */
   private char privateMarker;

   /**
    * keyListener is used only to send answers, so a terminal that never gets a query can have
    * none.
    */
   public DorteTra(int cols, int rows, VtKeyListener keyListener)
   {
      this.cols = cols;
      this.rows = rows;
      this.keyListener = keyListener;
      setCharacterEncoding("UTF-8");
      reset();
      display = new Display();
   }

   public Component getDisplay()
   {
      return display;
   }

   public String getCharacterEncoding()
   {
      return encoding;
   }

   /**
    * Charset.forName throws for an unknown or unsupported name. Bad or unmappable input becomes
    * the replacement character instead of failing. Any held-back bytes are dropped, because they
    * belong to the old encoding.
    */
   public synchronized void setCharacterEncoding(String encoding)
   {
      decoder = Charset.forName(encoding).newDecoder()
         .onMalformedInput(CodingErrorAction.REPLACE)
         .onUnmappableCharacter(CodingErrorAction.REPLACE);
      this.encoding = encoding;
      pending = new byte[0];
   }

   // ================================================================
   //
   // decodes the daemon's bytes and interprets them
   //
   // ================================================================
   public void parseIncomingData(byte[] buf, int len)
   {
      synchronized (this) {
         // Bytes held back by the last call go in front of the new ones.
         ByteBuffer in = ByteBuffer.allocate(pending.length + len);
         in.put(pending).put(buf, 0, len).flip();
         // Sized from the decoder's maximum chars per byte plus one, so all the input can decode
         // in one call.
         CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
         // endOfInput false leaves a truncated sequence in the buffer instead of replacing it;
         // e.g. a lone 0xC3 waits until 0xA9 arrives to make é.
         decoder.decode(in, out, false);
         pending = new byte[in.remaining()];
         in.get(pending);
         out.flip();
         while (out.hasRemaining()) {
            process(out.get());
         }
      }
      // Called outside the lock; repaint only schedules a paint, which takes the lock itself.
      display.repaint();
   }

   /**
    * ESC always starts a new sequence, even in the middle of one. C0 and C1 control characters act
    * at once without changing state, so a CR inside a CSI sequence runs and the sequence goes on.
    * In CHARSET state the one designator character is consumed and ignored.
    */
   private void process(char c)
   {
      if (c == ESC) {
         state = ESCAPE;
      } else if (c < ' ' || (c >= 0x7f && c < 0xa0)) {
         control(c);
      } else if (state == ESCAPE) {
         escape(c);
      } else if (state == CSI) {
         csi(c);
      } else if (state == CHARSET) {
         state = NORMAL;
      } else {
         print(c);
      }
   }

   private void control(char c)
   {
      switch (c) {
         case '\b': if (col > 0) col--; wrapPending = false; break;
         // Tab stops every 8 columns, capped at the last column: col 5 goes to 8, col 78 to 79.
         case '\t': col = Math.min(cols - 1, (col / 8 + 1) * 8); wrapPending = false; break;
         // LF, VT and FF all feed a line; newLineMode also returns to column 0.
         case LF: case 0x0b: case '\f': lineFeed(); if (newLineMode) col = 0; break;
         case CR: col = 0; wrapPending = false; break;
         default: break;  // other control characters are ignored
      }
   }

   /**
    * Writing into the last column leaves col there and, with autoWrap on, sets wrapPending; the
    * next printable character wraps before it is written. With autoWrap off, later characters
    * overwrite the last column.
    */
   private void print(char c)
   {
      if (wrapPending) {
         col = 0;
         lineFeed();
      }
      int[] line = screen[row];
      if (insertMode) {
         // Insert mode shifts the rest of the line right by one and drops the last cell.
         System.arraycopy(line, col, line, col + 1, cols - col - 1);
      }
      line[col] = attr | c;
      if (col < cols - 1) {
         col++;
      } else {
         wrapPending = autoWrap;
      }
   }

   private void escape(char c)
   {
      // Reset first, so any unrecognised character after ESC just ends the sequence.
      state = NORMAL;
      switch (c) {
         case '[':
            state = CSI;
            // Parameters are cleared here and not at execute, because digits accumulate onto them.
            Arrays.fill(params, 0);
            paramIndex = 0;
            privateMarker = 0;
            break;
         case '(': case ')': state = CHARSET; break;
         // ESC 7 and ESC 8 save and restore cursor position and attributes, but not the scroll
         // region or modes.
         case '7': savedRow = row; savedCol = col; savedAttr = attr; break;
         case '8': row = savedRow; col = savedCol; attr = savedAttr; wrapPending = false; break;
         case 'D': lineFeed(); break;
         case 'M': reverseIndex(); break;
         case 'E': col = 0; lineFeed(); break;
         case 'c': reset(); break;
         default: break;  // ESC =, ESC > and the rest are ignored
      }
   }

   private void csi(char c)
   {
      if (c >= '0' && c <= '9') {
         if (paramIndex < params.length) {
            // Digits build a decimal value, capped at 9999 so long runs can't overflow.
            params[paramIndex] = Math.min(params[paramIndex] * 10 + c - '0', 9999);
         }
      } else if (c == ';') {
         paramIndex++;
      } else if (c >= '<' && c <= '?') {
         privateMarker = c;
      } else if (c >= 0x40 && c <= 0x7e) {
         state = NORMAL;
         execute(c);
      }
   }

   // ================================================================
   //
   // the final byte of a control sequence
   //
   // ================================================================
   private void execute(char c)
   {
      // Number of parameters given, at most 16; "\033[1;4m" gives 2.
      int count = Math.min(paramIndex + 1, params.length);
      // A missing or 0 first parameter counts as 1, e.g. "\033[D" moves one column.
      int n = Math.max(1, params[0]);
      // Only m, h, l, c and n leave a pending wrap in place; every move or edit cancels it.
      if ("mhlcn".indexOf(c) < 0) {
         wrapPending = false;
      }
      switch (c) {
         // Up stops at the top margin, or at row 0 when the cursor is above the scroll region.
         case 'A': row = Math.max(row < top ? 0 : top, row - n); break;
         // Down stops at the bottom margin, or at the last row when the cursor is below the
         // region.
         case 'B': row = Math.min(row > bottom ? rows - 1 : bottom, row + n); break;
         case 'C': col = Math.min(cols - 1, col + n); break;
         case 'D': col = Math.max(0, col - n); break;
         case 'H': case 'f':
            // Positions are 1-based and absolute, ignoring the scroll region: "\033[3;7H" gives
            // row 2, col 6, and a row of 99 on 25 rows is clamped to 24.
            row = Math.min(rows, n) - 1;
            col = Math.min(cols, Math.max(1, params[1])) - 1;
            break;
         // 0 clears from the cursor to the end, 1 from the start through the cursor, 2 everything;
         // other values do nothing, and history is never touched.
         case 'J':
            if (params[0] == 0) {
               clear(row, col, cols);
               for (int r = row + 1; r < rows; r++) clear(r, 0, cols);
            } else if (params[0] == 1) {
               for (int r = 0; r < row; r++) clear(r, 0, cols);
               clear(row, 0, col + 1);
            } else if (params[0] == 2) {
               for (int r = 0; r < rows; r++) clear(r, 0, cols);
            }
            break;
         case 'K':
            if (params[0] == 0) clear(row, col, cols);
            else if (params[0] == 1) clear(row, 0, col + 1);
            else if (params[0] == 2) clear(row, 0, cols);
            break;
         // Insert and delete line act only inside the scroll region; deleted lines don't go to
         // history.
         case 'L': if (row >= top && row <= bottom) scrollDown(row, n); break;
         case 'M': if (row >= top && row <= bottom) scrollUp(row, n, false); break;
         case '@':
            // n is clamped so the copy length can't go negative. At col 10 with n 3, cells 10..76
            // move to 13..79 and 10..12 are blanked.
            n = Math.min(n, cols - col);
            System.arraycopy(screen[row], col, screen[row], col + n, cols - col - n);
            clear(row, col, col + n);
            break;
         case 'P':
            n = Math.min(n, cols - col);
            // Delete shifts the rest left and blanks the n cells freed at the right end.
            System.arraycopy(screen[row], col + n, screen[row], col, cols - col - n);
            clear(row, cols - n, cols);
            break;
         case 'r':
            int t = Math.max(1, params[0]) - 1;
            // A missing bottom means the last row; "\033[5;10r" gives top 4, bottom 9, and
            // "\033[r" restores the full screen.
            int b = Math.min(rows, params[1] > 0 ? params[1] : rows) - 1;
            // A region of fewer than two rows is ignored. A valid one homes the cursor to the
            // absolute top left.
            if (t < b) {
               top = t;
               bottom = b;
               row = 0;
               col = 0;
            }
            break;
         case 'm':
            // "\033[m" has one parameter 0, so it resets the attributes too.
            for (int i = 0; i < count; i++) {
               switch (params[i]) {
                  case 0: attr = 0; break;
                  case 1: attr |= BOLD; break;
                  case 4: attr |= UNDERLINE; break;
                  case 7: attr |= REVERSE; break;
                  case 22: attr &= ~BOLD; break;
                  case 24: attr &= ~UNDERLINE; break;
                  case 27: attr &= ~REVERSE; break;
                  default: break;  // colours and the rest are ignored
               }
            }
            break;
         case 'h': case 'l':
            for (int i = 0; i < count; i++) {
               setMode(params[i], c == 'h');
            }
            break;
         // Only a plain "\033[c" or "\033[0c" is answered, identifying as a VT102.
         case 'c': if (privateMarker == 0 && params[0] == 0) answer(ESC + "[?6c"); break;
         case 'n':
            if (params[0] == 5) answer(ESC + "[0n");
            else if (params[0] == 6) answer(ESC + "[" + (row + 1) + ";" + (col + 1) + "R");
            break;
         default: break;  // any other final byte ends the sequence unheard
      }
   }

   /**
    * With '?' only modes 1 and 7 count, without it only 4 and 20; any other mode is ignored.
    */
   private void setMode(int mode, boolean set)
   {
      if (privateMarker == '?') {
         if (mode == 1) cursorKeysMode = set;
         else if (mode == 7) autoWrap = set;
      } else {
         if (mode == 4) insertMode = set;
         else if (mode == 20) newLineMode = set;
      }
   }

   private void answer(String s)
   {
      // Every answer is ASCII, so the platform charset gives the same bytes.
      byte[] buf = s.getBytes();
      keyListener.sendOutput(buf, 0, buf.length);
   }

   // ================================================================
   //
   // screen operations
   //
   // ================================================================
   private void reset()
   {
      screen = new int[rows][];
      for (int r = 0; r < rows; r++) screen[r] = blankLine();
      row = col = attr = 0;
      savedRow = savedCol = savedAttr = 0;
      top = 0;
      bottom = rows - 1;
      wrapPending = false;
      autoWrap = true;
      insertMode = false;
      newLineMode = false;
      cursorKeysMode = false;
   }

   /**
    * A fresh array each time, because scrolling moves row references and history keeps them;
    * shared rows would change together.
    */
   private int[] blankLine()
   {
      int[] line = new int[cols];
      Arrays.fill(line, BLANK);
      return line;
   }

   /**
    * from is inclusive and to exclusive.
    */
   private void clear(int r, int from, int to)
   {
      Arrays.fill(screen[r], from, to, BLANK);
   }

   // down one line, scrolling at the bottom of the scroll region
   private void lineFeed()
   {
      wrapPending = false;
      if (row == bottom) {
         // Lines are kept in history only when the region is the full screen.
         scrollUp(top, 1, top == 0 && bottom == rows - 1);
      } else if (row < rows - 1) {
         row++;
      }
   }

   private void reverseIndex()
   {
      wrapPending = false;
      if (row == top) {
         scrollDown(top, 1);
      } else if (row > 0) {
         row--;
      }
   }

   // Lines from..bottom move up n; with keep, the lines that leave go into the history.
   private void scrollUp(int from, int n, boolean keep)
   {
      // n is clamped to the rows from from to bottom. Each step shifts the references up by one
      // and puts a new blank line at bottom.
      for (int i = Math.min(n, bottom - from + 1); i > 0; i--) {
         if (keep) {
            history.add(screen[from]);
            while (history.size() > scrollbackScreens * rows) history.remove(0);
         }
         System.arraycopy(screen, from + 1, screen, from, bottom - from);
         screen[bottom] = blankLine();
      }
   }

   private void scrollDown(int from, int n)
   {
      for (int i = Math.min(n, bottom - from + 1); i > 0; i--) {
         System.arraycopy(screen, from, screen, from + 1, bottom - from);
         screen[from] = blankLine();
      }
   }

   // ================================================================
   //
   // the history lines, then the screen lines, trailing blanks trimmed
   //
   // ================================================================
   public synchronized String getTerminalContents()
   {
      ArrayList<String> lines = new ArrayList<String>();
      for (int[] line : history) lines.add(text(line));
      for (int[] line : screen) lines.add(text(line));
      return String.join("\n", lines);
   }

   private static String text(int[] line)
   {
      char[] chars = new char[line.length];
      // The char cast keeps the low 16 bits and drops the attribute bits.
      for (int i = 0; i < line.length; i++) chars[i] = (char) line[i];
      return new String(chars).stripTrailing();
   }

   // ================================================================
   //
   // inner class - draws the grid, one cell the font's character width
   // by its line height.
   //
   // ================================================================
   class Display extends Canvas
   {
      /**
       * Recreated whenever the canvas size changes.
       */
      private Image buffer;

      Display()
      {
         setFont(new Font("Monospaced", Font.PLAIN, 12));
         setBackground(Color.black);
         setFocusable(true);
         // Tab goes to the key listener, not to focus traversal.
         setFocusTraversalKeysEnabled(false);
      }

      public Dimension getPreferredSize()
      {
         FontMetrics fm = getFontMetrics(getFont());
         return new Dimension(cols * fm.charWidth('W'), rows * fm.getHeight());
      }

      /**
       * Skips Canvas's default background clear and paints directly; paint fills the whole buffer
       * anyway, so this avoids flicker.
       */
      public void update(Graphics g)
      {
         paint(g);
      }

      public void paint(Graphics screenGraphics)
      {
         Dimension size = getSize();
         // A component with no size yet has nothing to draw.
         if (size.width <= 0 || size.height <= 0) {
            return;
         }
         if (buffer == null || buffer.getWidth(null) != size.width || buffer.getHeight(null) != size.height) {
            buffer = createImage(size.width, size.height);
         }
         Graphics g = buffer.getGraphics();
         Font plain = getFont();
         Font bold = plain.deriveFont(Font.BOLD);
         FontMetrics fm = getFontMetrics(plain);
         int cw = fm.charWidth('W');
         int ch = fm.getHeight();
         g.setColor(Color.black);
         g.fillRect(0, 0, size.width, size.height);
         // Held while reading history and screen so parseIncomingData can't change them mid-frame.
         synchronized (DorteTra.this) {
            // Level n shows the screen n screens back in the history.
            int first = Math.max(0, history.size() - scrollbackLevel * rows);
            for (int r = 0; r < rows; r++) {
               int index = first + r;
               // Indexes past the history map onto screen rows; since first is at most
               // history.size(), they stay below rows.
               int[] line = index < history.size() ? history.get(index) : screen[index - history.size()];
               int y = r * ch;
               for (int c = 0; c < cols; c++) {
                  int cell = line[c];
                  boolean reverse = (cell & REVERSE) != 0;
                  // The cursor is drawn as an inverted cell, and only when its screen row is in
                  // view.
                  if (index == history.size() + row && c == col) {
                     reverse = !reverse;  // the cursor
                  }
                  Color fg = (cell & BOLD) != 0 ? Color.white : Color.lightGray;
                  int x = c * cw;
                  if (reverse) {
                     g.setColor(fg);
                     g.fillRect(x, y, cw, ch);
                     g.setColor(Color.black);
                  } else {
                     g.setColor(fg);
                  }
                  g.setFont((cell & BOLD) != 0 ? bold : plain);
                  // Characters sit on the baseline, ascent pixels below the cell's top.
                  g.drawChars(new char[] { (char) cell }, 0, 1, x, y + fm.getAscent());
                  if ((cell & UNDERLINE) != 0) {
                     // The underline runs one pixel below the baseline across the cell.
                     g.drawLine(x, y + fm.getAscent() + 1, x + cw - 1, y + fm.getAscent() + 1);
                  }
               }
            }
         }
         g.dispose();
         screenGraphics.drawImage(buffer, 0, 0, null);
      }
   }
}
