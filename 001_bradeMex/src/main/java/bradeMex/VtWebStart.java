/*
 * Supplies the web-start console framework with the values that fill a JNLP launch file for the VT
 * application. getJnlpFormatObjects reads the download source and three optional task properties.
 * It wraps each non-empty property in an argument element after XML escaping, and returns a
 * five-element array. The array is built on the first call and cached in m_formatObjects, so later
 * property changes are not seen by the same instance.
 */
package bradeMex;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.console.lic.framework.ClientConsoleException;
import com.ibm.usmi.console.lic.framework.ExternalTaskCommand;
import com.ibm.usmi.console.lic.framework.WebStartConsole;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2010, 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class VtWebStart extends WebStartConsole {
	private Object[] m_formatObjects;  

	public VtWebStart(ExternalTaskCommand taskCommand) {
		super(taskCommand);
	}
	
	public Object[] getJnlpFormatObjects() throws ClientConsoleException {
		if(m_formatObjects != null) return m_formatObjects;

		// Get this from the property file.
		String codebase = taskCommand.getProperty("downloadSource");
		
		// These should probably be constant values.
		String title = "IBM" + '\u00ae' + " VT Application";
		String vendor = "IBM" + '\u00ae' + " Corporation";
		String descr =  "IBM" + '\u00ae' + " VT Application";
		
		// One <argument> element per non-empty property.
		String arguments = "";
		String value = null;

		value = taskCommand.getPropertyIfExists(SolveZaConstants.VTAPP_CMD_STRING_KEY);
		if (value.length() > 0)
		{
			// Arguments appear in the order command string, daemon host, target host. A skipped
			// empty value moves the later ones forward, so their positions depend on which
			// properties are set.
			arguments += "<argument>"+escapeXml(value)+"</argument>\n";
		}
		value = taskCommand.getPropertyIfExists(SolveZaConstants.VTAPP_DAEMON_HOST_KEY);
		if (value.length() > 0)
		{
			arguments += "<argument>"+escapeXml(value)+"</argument>\n";
		}
		value = taskCommand.getPropertyIfExists(SolveZaConstants.VTAPP_TARGET_HOST_KEY);
		if (value.length() > 0)
		{
			arguments += "<argument>"+escapeXml(value)+"</argument>\n";
		}
		m_formatObjects = new Object[] {  
			  codebase,
			  title, 
			  vendor, 
			  descr,
			  arguments
		};  		
		
		return(m_formatObjects);
	}
	
	// Escapes XML special characters so a value cannot alter the JNLP markup.
	private static String escapeXml(String text) {
		// Output is at least as long as the input, for example a&b<c becomes a&amp;b&lt;c.
		StringBuilder sb = new StringBuilder(text.length());
		// Each character is copied or replaced on its own, so already-escaped input such as &amp;
		// is escaped again to &amp;amp;.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String getMainJnlpName() {
		return("solveza");
	}
	
	public String getConsoleName() {
		return("VT Terminal Emulation Application");
	}
}
