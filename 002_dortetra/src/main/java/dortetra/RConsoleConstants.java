/*
 * Holds shared numeric settings: two port numbers and a socket buffer size.
 */
package dortetra;

import com.ibm.sysmgmt.utils.Copyright;

@Copyright("\n\n"+
"Licensed Materials - Property of Northwind\n\n" +
"(C) Copyright Northwind 2010, 2012 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"Northwind.\n\n\n")
public interface RConsoleConstants
{
  static final int RCONSOLED_PORT = 9085;
  static final int VTERM_PORT =  9735;
  /**
   * Interface fields are implicitly public, static and final, so implementing classes use these
   * names unqualified.
   */
  static final int sockBufSize = 1024;
}
