// Stand-in for the console framework's base of a Java Web Start console; not the project's code.
package com.ibm.usmi.console.lic.framework;

public abstract class WebStartConsole {
	protected ExternalTaskCommand taskCommand;

	public WebStartConsole(ExternalTaskCommand taskCommand) {
		this.taskCommand = taskCommand;
	}

	// The objects that fill the JNLP template, in the template's index order.
	public abstract Object[] getJnlpFormatObjects() throws ClientConsoleException;

	// The name of the JNLP template the console ships.
	public abstract String getMainJnlpName();

	public abstract String getConsoleName();
}
