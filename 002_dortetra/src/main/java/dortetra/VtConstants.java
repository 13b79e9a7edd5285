package dortetra;

import com.ibm.sysmgmt.utils.Copyright;

@Copyright("\n\n"+
"Licensed Materials - Property of Northwind\n\n" +
"(C) Copyright Northwind 2010, 2012 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"Northwind.\n\n\n")
public interface VtConstants
{
  /**
   * Control codes that the terminal interprets and the key listener sends.
   */
  static final char LF = 0x0a;
  static final char CR = 0x0d;
  static final char ESC = 0x1b;
}
