/*
 * Holds the task identifier and the three property keys that VtWebStart reads from its task
 * command. Each key names one optional value that becomes a JNLP argument when it is non-empty.
 */
package bradeMex;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.console.lic.framework.ConsoleConstants;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2010, 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class SolveZaConstants extends ConsoleConstants {
       public static final String VTAPP_TASK_ID = "Vt Console Application";
       public static final String VTAPP_CMD_STRING_KEY = "VtAppCommandString";
       public static final String VTAPP_DAEMON_HOST_KEY = "VtAppDaemonHost";
       public static final String VTAPP_TARGET_HOST_KEY = "VtAppTargetHost";
}
