/*
 * Opens one console terminal window per target named in a semicolon-separated command-line
 * argument, each window talking to a console daemon over its own socket. main first opens a
 * separate keep-alive socket to the daemon host, then builds and starts one VtApplet per entry.
 * start sends the entry's command string and reads a one-byte status; on success it builds the AWT
 * frame, menus and scrollbar around the DorteTra display and starts a DataListener thread that
 * feeds received bytes into the terminal, while keystrokes and pasted text go back out through
 * VtKeyListener on the same socket. Daemon error messages from all targets collect in a shared
 * static string that main shows once at the end, and closeGui tears down the frame, reader thread,
 * socket and key listener.
 */
package dortetra;

import com.ibm.sysmgmt.utils.Copyright;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JOptionPane;

@Copyright("\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp. 2010, 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n\n")




//------------------------------------------------------------------------------
public class VtApplet implements VtConstants, ClipboardOwner, AdjustmentListener, ActionListener, RConsoleConstants
//------------------------------------------------------------------------------
{

   // ------------------------------------------------------------------
   // constants used to establish connection
   // ------------------------------------------------------------------
   private final int sock_timeout = 5000;

   // ------------------------------------------------------------------
   // used to establish connection
   // ------------------------------------------------------------------
   private String dest_ip;

   // ------------------------------------------------------------------
   // objects used during processing
   // ------------------------------------------------------------------
   private DataListener listener;
   /**
    * Terminal emulator for this target; it is created only after the daemon reports a good status,
    * so it stays null for a target whose setup failed.
    */
   private DorteTra term;
   private Frame frame;  // frame on which info will be displayed...
   /**
    * Component returned by term.getDisplay(); it receives the key listener and every font change.
    */
   private Component termDisplay;
   private String title;
   /**
    * Kept as a field so the encoding item listener can walk its items and leave only the chosen
    * one checked.
    */
   private Menu encodingMenu;
   private CheckboxMenuItem insertModeItem;
   private CheckboxMenuItem newlineModeItem;
   /**
    * System clipboard used by Copy and Paste; if fetching it throws, the Edit menu is not built.
    */
   private Clipboard clip;
   /**
    * Wraps vterm_out; both typed keys and Paste write to the daemon through this one object.
    */
   private VtKeyListener m_KeyListener;
   /**
    * Localized strings; main sets this before any instance is built, and start and the dialogs
    * read it.
    */
   private static Messages m_Msgs;
   /**
    * Localized title shared by every error dialog.
    */
   private static String error;


   // ------------------------------------------------------------------
   // used to establish connection to the daemon
   // ------------------------------------------------------------------
   private DataInputStream vterm_in;
   private DataOutputStream vterm_out;
   /**
    * Per-target connection to the daemon; start closes it on a bad status, and closeGui closes it
    * otherwise.
    */
   private Socket sock;


    private String dest_string;
    private String dest_host;
    private String connect_string;

    // ------------------------------------------------
    // used to hold error messages for multiple RConsole launches
    // ------------------------------------------------
    private static String full_error_message = "";

    // ------------------------------------------------------------------
    // the keep-alive connection to the daemon, open while the program runs;
    // a static field, since an unreachable socket is closed when collected
    // ------------------------------------------------------------------
    private static Socket keepAliveSocket;

    // ------------------------------------------------------------------
    // used to display the last data read in the read Buffer in the event of error
    // ------------------------------------------------------------------
    private String lastReadBufferData = null;

    // ------------------------------------------------------------------
    // long and short forms of the target keys in the command string
    // ------------------------------------------------------------------
    private static final String TARGET_HW_TYPE_MODEL = "TargetHWTypeModel=";
    /**
     * The constructor expands each short key to its long form with a literal String.replace on
     * every occurrence, so "s_N=123" becomes "TargetHWSerialNum=123".
     */
    private static final String TARGET_HW_TYPE_MODEL_SHORT = "s_M=";
    private static final String TARGET_HW_SERIAL_NUM = "TargetHWSerialNum=";
    private static final String TARGET_HW_SERIAL_NUM_SHORT = "s_N=";
    private static final String TARGET_LPARID = "TargetLPARID=";
    private static final String TARGET_LPARID_SHORT = "s_D=";
    private static final String TARGET_NAME = "TargetName=";
    private static final String TARGET_NAME_SHORT = "s_A=";

    URL serverURL;

    // ------------------------------------------------------------------
    // NEW STUFF FOR DAEMON/MULTIPLE INSTANCES
    // ------------------------------------------------------------------
    
    private String commandString;
    /**
     * The daemon host from args[1], the same for every instance.
     */
    private String daemonHost;
    /**
     * Text between the first and last apostrophe of the command string; it goes into the window
     * title.
     */
    private String targetHost;
    
 // ===========================================================================
 //
 // main - builds the virtual terminals
 //
 // ===========================================================================
 public static void main(String[] args) {
		// args[0] holds the command strings and args[1] the daemon host; with fewer than two
		// arguments the process exits with status 1.
		if (args.length < 2) {
			System.err.println("Missing command line arguments.");
			System.exit(1);
		}
    // ----------------------------------------------------------------------
    // localize strings
    // ----------------------------------------------------------------------
    Locale defLocale = Locale.getDefault();
    // Must be loaded before any instance exists, because start, the menus and the dialogs all read
    // the static messages.
    m_Msgs = new Messages(defLocale);
    error = m_Msgs.getString("VtApplet.Error");

      VtApplet vt = null;
      // Each ';'-separated entry is either one target's command string or a FAILED list, so "A;B"
      // yields two windows. String.split drops trailing empty entries.
      String[] connectStrings = args[0].split(";");

      // Create simple socket connection to daemon for the keep-alive checks
      try{
         // A failure on this keep-alive connection is only logged; the targets are still launched.
         // The 5000 ms timeout matches sock_timeout.
         InetAddress addr = InetAddress.getByName(args[1]);
         SocketAddress sock_addr = new InetSocketAddress(addr, RCONSOLED_PORT);
         keepAliveSocket = new Socket();
         System.out.println("VtApplet: Keep Alive Socket connection attempted.");
         keepAliveSocket.connect(sock_addr, 5000);
         System.out.println("VtApplet: Keep Alive Socket connection completed");
      } catch (IOException e) {
         System.out.println("VtApplet: IOException from keepAlive: " + e.getMessage());
      }
      
      for(int i = 0; i < connectStrings.length; i++){
         // substring(7) drops the six letters "FAILED" and the one character after them. Commas in
         // the rest become newlines, so each failed target shows on its own line in the dialog.
         if(connectStrings[i].startsWith("FAILED")){
            System.out.println("$$$--> Failed targets were passed: ");
            String failedTargetsList = connectStrings[i].substring(7,connectStrings[i].length());
            System.out.println("$$$-->      " + failedTargetsList);
            String failed_message = m_Msgs.getString("VtApplet.Error_Failed");
            failedTargetsList = failedTargetsList.replace(',', '\n');
            JOptionPane.showMessageDialog(null, failed_message + "\n" + failedTargetsList, error, JOptionPane.ERROR_MESSAGE);
         }
         else{
            System.out.println("$$$--> About to start VtApplet " + i);
            // start runs synchronously. It returns once the window is shown and its reader thread
            // is running, or once setup has failed, so targets are set up one at a time in entry
            // order.
            vt = new VtApplet(connectStrings[i], args[1], i);
            vt.start();
            System.out.println("$$$--> Started VtApplet " + i);
         }
      }
      
      // Each start that hits a daemon error appends "title:\nmessage\n", so any length above 1
      // means at least one target failed. All such errors are shown together after every entry has
      // been tried.
      if(full_error_message.length() > 1){
         System.out.println("$$$--> Displaying full error message " + full_error_message);
         JOptionPane.showMessageDialog(null, full_error_message, error, JOptionPane.ERROR_MESSAGE);
      }

   } // end of main



 /**
  * Only rewrites and stores the command string and hosts; no network work happens until start.
  */
 public VtApplet(String commandString, String daemonHost, int i)
  {
    System.out.println("-------------> Initializing VtApplet " + i + " <-------------");

    System.out.println("                commandStringShort - " + commandString);
    System.out.println("                daemonHost         - " + daemonHost);
    // The four short keys are expanded before anything else reads the string, so the daemon and
    // the target-name lookup both see the long forms.
    commandString = commandString.replace(TARGET_HW_TYPE_MODEL_SHORT,TARGET_HW_TYPE_MODEL);
    commandString = commandString.replace(TARGET_HW_SERIAL_NUM_SHORT,TARGET_HW_SERIAL_NUM);
    commandString = commandString.replace(TARGET_LPARID_SHORT,TARGET_LPARID);
    commandString = commandString.replace(TARGET_NAME_SHORT,TARGET_NAME);
    System.out.println("                commandStringLong  - " + commandString);

    // The command string must contain the target name in single quotes; for example
    // "TargetName='lpar1'" yields "lpar1".
    int targetNameStart = commandString.indexOf("'");
    int targetNameEnd = commandString.lastIndexOf("'");
    String targetHost = commandString.substring(targetNameStart+1, targetNameEnd);
    
    this.commandString = commandString;
    this.daemonHost = daemonHost;
    this.targetHost = targetHost;
    }


  // ================================================================
  //
  // used to start the applet
  //
  // ================================================================
  public void start()
  {
    try {
      // The title also serves as the key that keeps the same target's error from being added twice
      // to full_error_message.
      title = MessageFormat.format(m_Msgs.getString("VtApplet.Title"), targetHost);
      
      System.out.println("VtApplet: Command string: " + commandString);
      // Any IOException from here through setup is logged and the socket closed. No window is
      // created for this target, and main goes on to the next one.
      InetAddress addr = InetAddress.getByName(daemonHost);
      SocketAddress sock_addr = new InetSocketAddress(addr, RCONSOLED_PORT);
      
      // Create the socket connection to daemon
      sock = new Socket();
      System.out.println("VtApplet: Socket connection attempted.");
      sock.connect(sock_addr, sock_timeout);
      System.out.println("VtApplet: Socket connection completed");
      vterm_out = new DataOutputStream(sock.getOutputStream());
      vterm_in = new DataInputStream(sock.getInputStream());
      
      // Send the socket a command string. Should receive bytes indicating good connection.
      vterm_out.writeBytes(commandString);
      vterm_out.flush();

      byte[] status = new byte[1];
      // At most one byte is read. read returns -1 if the daemon closed the stream first, so len >
      // 0 means a status byte arrived.
      int len = vterm_in.read(status, 0, 1);
      System.out.println("VtApplet: Read status len: " + len);
      
      if(len > 0){
         System.out.println("VtApplet: Read status buf[0]: " + status[0]);
         // Value of 1 indicates an error. Message will be in the following bytes.
         if(status[0] == 1){
            System.out.println("VtApplet: Read first byte as error");
            // sockBufSize comes from the implemented constant interfaces. Only the bytes returned
            // by this single read call are kept as the message.
            byte[] errorMessage = new byte[sockBufSize];
            int errorMessageLen = vterm_in.read(errorMessage, 0, sockBufSize);
            System.out.println("VtApplet: Read error len: " + errorMessageLen);
            
            if(errorMessageLen > 0){
               String errorMessageTrimmed = new String(errorMessage, 0, errorMessageLen);
               System.out.println("VtApplet: Read error buff " + errorMessageTrimmed);
               // If this title already appears in the collected text, the new message is skipped,
               // so a target launched twice reports once.
               if(full_error_message.indexOf(title) < 0){
                  full_error_message += title + ":\n" + errorMessageTrimmed + "\n";
               }
            }
            // No window is built for an error status; the socket is closed here, and the error
            // waits for main to show it.
            sock.close();
         }
         else{
            System.out.println("VtApplet: Read first byte as good");
            // The key listener must exist before DorteTra, which takes it in its constructor; the
            // back link to term is set right after, so the two refer to each other.
            m_KeyListener = new VtKeyListener(vterm_out);
            // 80 columns by 25 rows.
            term = new DorteTra(80, 25, m_KeyListener);
            m_KeyListener.term = term;
            
            termDisplay = term.getDisplay();
            termDisplay.addKeyListener(m_KeyListener);
            
            frame = new Frame(title);
            frame.setLayout(new BorderLayout());
            frame.add(termDisplay, BorderLayout.CENTER);
            frame.setResizable(false);

            // Closing the window runs the full teardown in closeGui; activation makes the display
            // visible again.
            frame.addWindowListener (new WindowAdapter () { public void windowClosing (WindowEvent we) { closeGui(); }public void windowActivated(WindowEvent we) { termDisplay.setVisible(true); } });

            MenuBar mbar = new MenuBar();
            Menu menu = new Menu(m_Msgs.getString("VtApplet.File"));
            mbar.add(menu);

            MenuItem item = new MenuItem(m_Msgs.getString("VtApplet.Exit"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                { closeGui(); }
              });
            menu.add(item);



            try {

              // If this throws, the empty catch below skips the whole Edit menu, while the Font,
              // Encoding and Options menus are still built.
              clip = Toolkit.getDefaultToolkit().getSystemClipboard();


              menu = new Menu(m_Msgs.getString("VtApplet.Edit"));
              mbar.add(menu);

              item = new MenuItem(m_Msgs.getString("VtApplet.Copy"));
              item.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                    // Copy places the terminal's whole contents on the clipboard as plain text,
                    // with this instance registered as owner.
                    String contents = term.getTerminalContents();
                    clip.setContents(new StringSelection(contents), VtApplet.this);
                  }
                });
              menu.add(item);

              item = new MenuItem(m_Msgs.getString("VtApplet.Paste"));
              item.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                    try {

                      // Paste reads the clipboard as a string and encodes it with the terminal's
                      // current encoding. If that encoding name is unknown it falls back to the
                      // platform default, then sends the bytes to the daemon as though typed. Any
                      // other failure, such as non-text clipboard data, goes to debugPrint, whose
                      // body is empty, so nothing is sent.
                      Transferable t = clip.getContents(VtApplet.this);
                      String contents = (String)
                      t.getTransferData(DataFlavor.stringFlavor);
                      byte[] tmpBuf = null;
                      try
                      {
                        tmpBuf = contents.getBytes(term.getCharacterEncoding());
                      } catch (UnsupportedEncodingException exc) {
                        tmpBuf = contents.getBytes();  //Fallback
                      }
                      m_KeyListener.sendOutput(tmpBuf, 0, tmpBuf.length);
                    }
                    catch (Exception exc) {
                      debugPrint(exc);
                    }
                  }
                });
              menu.add(item);

            } catch (Exception e) { }

            // Handles only the "choose" command. FontSelectionDialog is modal, so this call blocks
            // until that dialog closes.
            ActionListener al = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  String cmd = e.getActionCommand();

                  if ("choose".equals(cmd)) {
                    new FontSelectionDialog(frame);
                  }
                }
              };
            menu = new Menu(m_Msgs.getString("VtApplet.Font"));
            mbar.add(menu); item = new MenuItem(m_Msgs.getString("VtApplet.Choose"));
            item.setActionCommand("choose");
            item.addActionListener(al);
            menu.add(item);





            // ----------------------------------------------------------------------
            // Multi-Lingual encoding menu..
            // ----------------------------------------------------------------------
            ItemListener il = new ItemListener()
              {
                // Gives the encoding items radio-button behaviour. On a selection, each item is
                // checked only if its label equals the chosen label, then the terminal switches
                // encoding.
                public void itemStateChanged(ItemEvent evt)
                {
                  if (evt.getStateChange() == ItemEvent.SELECTED)
                  {
                    // For a CheckboxMenuItem the event item is its label, so the localized label
                    // text itself is passed to the terminal as the encoding name.
                    String encoding = (String) evt.getItem();
                    for (int i = 0; i < encodingMenu.getItemCount(); i++)
                    {
                      CheckboxMenuItem item = (CheckboxMenuItem) encodingMenu.getItem(i);
                      if (item.getLabel().equals(encoding)) {
                        item.setState(true);
                      } else {
                        item.setState(false);
                      }
                    }
                    term.setCharacterEncoding(encoding);
                  }
                }
              };
            encodingMenu = new Menu(m_Msgs.getString("VtApplet.Encoding"));
            mbar.add(encodingMenu);
            // Only the check mark is set here; term.setCharacterEncoding is not called until the
            // user picks an item.
            CheckboxMenuItem mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.UTF-8"));
            mitem.setState(true);
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.ISO8559-1"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.ISO8559-2"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.ISO8559-5"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.EUC-JP"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.EUC-KR"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.GB2312"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);
            mitem = new CheckboxMenuItem(m_Msgs.getString("VtApplet.BIG5"));
            mitem.addItemListener(il);
            encodingMenu.add(mitem);




            // ======================================================================
            //
            // Options menu
            //
            // ======================================================================
            menu = new Menu(m_Msgs.getString("VtApplet.Options"));
            mbar.add(menu);
            item = new MenuItem(m_Msgs.getString("VtApplet.EditElipses"));
            item.setActionCommand("edit_options");
            // Routed to this class's actionPerformed through the "edit_options" command.
            item.addActionListener(this);
            menu.add(item);



            frame.setMenuBar(mbar);

            // Values run from 0 to scrollbackScreens, since the maximum is scrollbackScreens+1 and
            // the visible amount is 1. Starting at scrollbackScreens, the bottom, shows the live
            // screen.
            Scrollbar scrollbar = new Scrollbar(Scrollbar.VERTICAL,
                                                0, 1, 0, term.scrollbackScreens+1);
            frame.add(scrollbar, BorderLayout.EAST);
            // Keeps keyboard focus on the terminal display, so keystrokes are never swallowed by
            // the scrollbar.
            scrollbar.setFocusable(false);
            scrollbar.setValue(term.scrollbackScreens);
            scrollbar.addAdjustmentListener(this);

            // Must come after the frame exists, because setFont packs the frame.
            setFontSize(12);

            frame.pack();
            frame.setVisible(true);

            // Reading starts only after the status byte has been consumed and the window is
            // showing.
            listener = new DataListener();
            listener.start();

            frame.getLocationOnScreen();


         }
      } else{   
         // len here is -1 or 0, meaning the daemon gave no status byte. This error is shown at
         // once rather than added to full_error_message.
         sock.close();
         JOptionPane.showMessageDialog(null, title + "\n" +
                                       "Can not read status byte from daemon", error, JOptionPane.ERROR_MESSAGE);
      }
   }
   catch (IOException e) { System.out.println("VtApplet: IOException: " + e.getMessage()); closeGui(); }
 }


   // ================================================================
   //
   // used to stop the applet
   //
   // ================================================================
 public void stop()
  {
    // Same teardown as closing the window.
    closeGui();
  }


  public void adjustmentValueChanged(AdjustmentEvent evt) {
    int val = term.scrollbackScreens - evt.getValue();
    term.scrollbackLevel = val;
    termDisplay.repaint();
  }

 /**
  * Handles the Options menu item only; OptionsDialog is modal and blocks until it closes.
  */
 public void actionPerformed(ActionEvent evt)
  {
    String cmd = evt.getActionCommand();
    if ("edit_options".equals(cmd)) {
      new OptionsDialog(frame);
    }
  }

   // ================================================================
   //
   // used to process data from the network and insert it into
   // the VT window
   //
   // ================================================================
   class DataListener extends Thread
   //===========================================================
   {
      /**
       * Volatile so that a stop requested by closeGui on the GUI thread is seen by this reader
       * thread.
       */
      private volatile boolean listening = true;

      /**
       * Only clears the flag. The blocked read ends when closeGui closes the socket, and the
       * cleared flag keeps the finally block from calling closeGui again.
       */
      public void stopListening() {
        listening = false;
      }

      public void run(){
         try {
            byte buf[] = new byte[4096];
            while (listening) {
               // Blocks until bytes arrive. read returns -1 at end of stream.
               int len = vterm_in.read(buf);
               if (len == -1) { //If server closes socket, read will return -1


                  // If the last chunk before the close contained the "[dconsoled]" marker, that
                  // text is shown as an error; otherwise an informational close notice is shown.
                  if (lastReadBufferData != null && lastReadBufferData.contains("[dconsoled]")) {
                     JOptionPane.showMessageDialog(null, title + ":\n" + lastReadBufferData, error, JOptionPane.ERROR_MESSAGE);
                  } else {
                     JOptionPane.showMessageDialog(null, title + ":\n" + "Closing serial console", title, JOptionPane.INFORMATION_MESSAGE);
                     System.out.println(title + ":" + "Console daemon closed socket connection");
                  }
                  // Leaves the loop through the EOFException handler. Since listening is still
                  // true, the finally block then tears the window down.
                  throw new EOFException();
               }
               
               // The chunk is decoded with the platform default charset, only for the close-time
               // message above. A message split across two reads keeps only its last part.
               lastReadBufferData = new String(buf, 0, len);
               
               // Raw bytes and their count go to the terminal, which does its own decoding and
               // screen updates.
               term.parseIncomingData(buf, len);

            }//end of while
         }
         catch (EOFException eof){
         }
         catch (IOException ioe) {
            if (listening)
               {
            }
         }
         finally {
            // Calls closeGui only when the loop ended on its own, from a server close or a read
            // error. A stop requested through stopListening has already been handled by closeGui.
            if (listening)
               closeGui();
         }
      }//end of run
   }


   // ================================================================
   //
   // used for debug only.
   //
   // ================================================================
   public void debugPrint(Object o) {
   }


   // ================================================================
   //
   // used to set the font size for the virtual terminal.
   //
   // ================================================================
   public void setFontSize(int fontSize)
   { //===========================================================
      // Uses the logical Monospaced family so that all columns have the same width.
      setFont(new Font("Monospaced", Font.PLAIN, fontSize));
   }


   // ================================================================
   //
   // used to set the font family for the virtual terminal.
   //
   // ================================================================
   public void setFont(Font font)
   {
      // Needs term and frame to exist, so it is only usable after start has built the window. pack
      // resizes the non-resizable frame to fit the new character size.
      term.getDisplay().setFont(font);
      frame.pack();
   }


   // ================================================================
   //
   // used to CLOSE the window down.
   //
   // ================================================================
   public void closeGui()
   {
      // Each step is null-guarded, so closeGui can run from start's catch before anything was
      // built; the isDisplayable check skips a frame that is already disposed.
      if (frame != null && frame.isDisplayable()) {
         frame.dispose();
      }

      // The flag is cleared before the socket is closed, so the reader's resulting read failure is
      // not treated as an unexpected close.
      if (listener != null) {
         listener.stopListening();
      }

      // Closing the socket also unblocks the reader thread's pending read.
      if (sock != null) {
         try {
            sock.close();
         } catch (IOException e) { e.printStackTrace(); }
      }

      if (m_KeyListener != null) {
         m_KeyListener.close();
      }
   }

   /**
    * Nothing needs to happen when another program takes over the clipboard.
    */
   public void lostOwnership(Clipboard clipboard, Transferable contents)
   {
   }

   // ================================================
   //
   // inner class - the font selection dialog.
   //
   // ================================================
   class FontSelectionDialog extends Dialog
         implements ActionListener
         //===========================================================
   {
      /**
       * Filled with every installed font family name; the current family is preselected when
       * found.
       */
      List familyList;
      List sizeList;

      /**
       * Modal: setVisible(true) at the end of this constructor blocks until the dialog is
       * disposed.
       */
      FontSelectionDialog(Frame parent)
      {
         super(parent, m_Msgs.getString("VtApplet.FontSelection"), true);
         setLayout(new BorderLayout());

         Panel p = new Panel(new BorderLayout());
         Label label = new Label(m_Msgs.getString("VtApplet.FontName"));
         p.add(label, BorderLayout.NORTH);
         familyList = new List(8);
         p.add(familyList, BorderLayout.CENTER);
         add(p, BorderLayout.CENTER);

         p = new Panel(new BorderLayout());
         label = new Label(m_Msgs.getString("VtApplet.FontSize"));
         p.add(label, BorderLayout.NORTH);
         sizeList = new List(8);
         p.add(sizeList, BorderLayout.CENTER);
         add(p, BorderLayout.EAST);

         p = new Panel();
         Button button = new Button(m_Msgs.getString("VtApplet.OK"));
         button.setActionCommand("ok");
         button.addActionListener(this);
         p.add(button);
         button = new Button(m_Msgs.getString("VtApplet.Cancel"));
         button.setActionCommand("cancel");
         button.addActionListener(this);
         p.add(button);
         add(p, BorderLayout.SOUTH);

         // The display's current font sets which family and size start out selected.
         Font currentFont = termDisplay.getFont();
         String currentFamily = currentFont.getFamily();
         int currentSize = currentFont.getSize();

         GraphicsEnvironment ge =
               GraphicsEnvironment.getLocalGraphicsEnvironment();
         String families[] = ge.getAvailableFontFamilyNames();

         // index keeps the last matching position; it stays -1 when the current family is not
         // listed, and then nothing is preselected.
         int index = -1;
         for (int i = 0; i < families.length; i++)
         {
            familyList.add(families[i]);
            if (families[i].equals(currentFamily))
            {
              index = i;
            }
         }
         if (index != -1)
         {
             familyList.select(index);
             familyList.makeVisible(index);
         }

         // A fixed set of sizes; a current size not in it, such as 15, leaves no size preselected.
         sizeList.add("9");
         sizeList.add("10");
         sizeList.add("11");
         sizeList.add("12");
         sizeList.add("13");
         sizeList.add("14");
         sizeList.add("16");
         sizeList.add("18");
         sizeList.add("20");
         sizeList.add("22");
         sizeList.add("24");
         sizeList.add("26");
         sizeList.add("28");
         String sizeStr = String.valueOf(currentSize);

         for (int i = 0; i < sizeList.getItemCount(); i++)
         {
            if (sizeStr.equals(sizeList.getItem(i)))
            {
              sizeList.select(i);
              sizeList.makeVisible(i);
              break;
            }
         }

         addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { dispose(); } });
         pack();
         setVisible(true);
      }

      public void actionPerformed(ActionEvent evt)
      { //===========================================================
         String cmd = evt.getActionCommand();
         // Disposing first closes the dialog for both OK and Cancel; only OK then applies a font.
         dispose();

         if ("ok".equals(cmd))
         {
            String fontFamily = familyList.getSelectedItem();
            // Both a family and a size must be selected; otherwise the font stays unchanged.
            if (fontFamily == null || fontFamily.equals("")) {
              return;
            }

            String sizeStr = sizeList.getSelectedItem();
            if (sizeStr == null || sizeStr.equals("")) {
              return;
            }

            // Parsing succeeds because every size entry is a digit string added above.
            int size = Integer.parseInt(sizeList.getSelectedItem());
            // Qualified with VtApplet.this because Dialog has its own setFont, which would
            // otherwise be called.
            VtApplet.this.setFont(new Font(fontFamily, Font.PLAIN, size));
         }
      }
   }


   // ================================================================
   //
   // inner class - "options" dialog
   // used to show the insert mode, and newline mode options
   //
   // ================================================================
   class OptionsDialog extends Dialog implements ActionListener
   //===========================================================
   {
      /**
       * Both checkboxes start from the terminal's current insertMode and newLineMode values.
       */
      Checkbox insertModeCheckbox;
      Checkbox newLineModeCheckbox;

      OptionsDialog(Frame owner) {
         // Untitled and modal, with three grid rows: two checkboxes and the OK button.
         super(owner, true);
         setLayout(new GridLayout(3, 1));
         insertModeCheckbox =
         new Checkbox(m_Msgs.getString("VtApplet.InsertMode"), term.insertMode);
         add(insertModeCheckbox);
         newLineModeCheckbox =
         new Checkbox(m_Msgs.getString("VtApplet.NewlineMode"), term.newLineMode);
         add(newLineModeCheckbox);
         Button button = new Button(m_Msgs.getString("VtApplet.OK"));
         button.setActionCommand("ok");
         button.addActionListener(this);
         add(button);

         addWindowListener(new WindowAdapter() { public void windowClosing (WindowEvent e) { dispose(); } });
         pack();
         setVisible(true);
      }

      /**
       * Only OK copies the checkbox states into the terminal; closing the window discards changes.
       */
      public void actionPerformed(ActionEvent evt) {
         String cmd = evt.getActionCommand();
         if ("ok".equals(cmd)) {
            term.insertMode = insertModeCheckbox.getState();
            term.newLineMode = newLineModeCheckbox.getState();
         }

         dispose();
      }



      // ================================================================
      //
      // inner class - shows the insert mode and newline mode options.
      //
      // ================================================================
      class MessageDialog extends Dialog implements ActionListener
      //===========================================================
      {
         Checkbox insertModeCheckbox;
         Checkbox newLineModeCheckbox;

         /**
          * Builds the same modal three-row layout as OptionsDialog, seeded from the terminal's
          * current insert and newline modes.
          */
         MessageDialog(Frame owner) {
            super(owner, true);
            setLayout(new GridLayout(3, 1));
            insertModeCheckbox =
            new Checkbox(m_Msgs.getString("VtApplet.InsertMode"), term.insertMode);
            add(insertModeCheckbox);
            newLineModeCheckbox =
            new Checkbox(m_Msgs.getString("VtApplet.NewlineMode"), term.newLineMode);
            add(newLineModeCheckbox);
            Button button = new Button(m_Msgs.getString("VtApplet.OK"));
            button.setActionCommand("ok");
            button.addActionListener(this);
            add(button);



            addWindowListener(new WindowAdapter() { public void windowClosing (WindowEvent e) { dispose(); } });
            pack();
            setVisible(true);
         }

         /**
          * As in OptionsDialog, OK copies both checkbox states into the terminal before the dialog
          * is disposed.
          */
         public void actionPerformed(ActionEvent evt) {
            String cmd = evt.getActionCommand();
            if ("ok".equals(cmd)) {
               term.insertMode = insertModeCheckbox.getState();
               term.newLineMode = newLineModeCheckbox.getState();
            }

            dispose();
         }
      }
   }
}
