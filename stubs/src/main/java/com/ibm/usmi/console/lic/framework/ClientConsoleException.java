// Stand-in for the console framework's ClientConsoleException; not the project's code.
package com.ibm.usmi.console.lic.framework;

public class ClientConsoleException extends Exception {
	public ClientConsoleException(String message) {
		super(message);
	}
}
