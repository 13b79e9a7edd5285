package dortetra;

import com.ibm.sysmgmt.utils.Copyright;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

@Copyright("\n\n"+
"Licensed Materials - Property of Northwind\n\n" +
"(C) Copyright Northwind 2010, 2012 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"Northwind.\n\n\n")

//------------------------------------------------------------------------------
public class VtKeyListener implements KeyListener, VtConstants
//------------------------------------------------------------------------------
{
   // The terminal whose modes and encoding decide what a key sends. Set after the terminal is
   // built around this listener.
   public DorteTra term;

   private DataOutputStream out;
   private boolean closed;

   public VtKeyListener(DataOutputStream out)
   {
      this.out = out;
   }

   // ================================================================
   //
   // keys that type no character: cursor keys and F1-F4
   //
   // ================================================================
   public void keyPressed(KeyEvent e)
   {
      String seq;
      switch (e.getKeyCode()) {
         case KeyEvent.VK_UP:    seq = cursorKey('A'); break;
         case KeyEvent.VK_DOWN:  seq = cursorKey('B'); break;
         case KeyEvent.VK_RIGHT: seq = cursorKey('C'); break;
         case KeyEvent.VK_LEFT:  seq = cursorKey('D'); break;
         case KeyEvent.VK_F1:    seq = ESC + "OP"; break;
         case KeyEvent.VK_F2:    seq = ESC + "OQ"; break;
         case KeyEvent.VK_F3:    seq = ESC + "OR"; break;
         case KeyEvent.VK_F4:    seq = ESC + "OS"; break;
         default: return;
      }
      byte[] buf = seq.getBytes();
      sendOutput(buf, 0, buf.length);
      e.consume();
   }

   // In cursor keys mode the cursor keys send ESC O x, otherwise ESC [ x.
   private String cursorKey(char c)
   {
      return "" + ESC + (term.cursorKeysMode ? 'O' : '[') + c;
   }

   // ================================================================
   //
   // typed characters, encoded with the terminal's current encoding
   //
   // ================================================================
   public void keyTyped(KeyEvent e)
   {
      char c = e.getKeyChar();
      byte[] buf;
      if (c == KeyEvent.CHAR_UNDEFINED) {
         return;
      } else if (c == '\n' || c == CR) {
         buf = term.newLineMode ? new byte[] { CR, LF } : new byte[] { CR };
      } else if (c < ' ' || c == 0x7f) {
         // Ctrl+letter, Backspace, Tab and Esc go as the control byte they are.
         buf = new byte[] { (byte) c };
      } else {
         buf = String.valueOf(c).getBytes(Charset.forName(term.getCharacterEncoding()));
      }
      sendOutput(buf, 0, buf.length);
   }

   public void keyReleased(KeyEvent e)
   {
   }

   // ================================================================
   //
   // sends bytes to the daemon; after close they are dropped.
   //
   // ================================================================
   public synchronized void sendOutput(byte[] buf, int off, int len)
   {
      if (closed) {
         return;
      }
      try {
         out.write(buf, off, len);
         out.flush();
      } catch (IOException e) { }
   }

   public synchronized void close()
   {
      closed = true;
      try {
         out.close();
      } catch (IOException e) { }
   }
}
