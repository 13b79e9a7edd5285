// Stand-in for the console framework's ExternalTaskCommand, the task handed to a console;
// not the project's code.
package com.ibm.usmi.console.lic.framework;

import java.util.Properties;

public class ExternalTaskCommand {
	private final Properties properties;

	public ExternalTaskCommand(Properties properties) {
		this.properties = properties;
	}

	// The value of a property the task must have.
	public String getProperty(String key) throws ClientConsoleException {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new ClientConsoleException("Task property " + key + " is not set");
		}
		return value;
	}

	// The value of a property, or "" when the task does not have it.
	public String getPropertyIfExists(String key) {
		return properties.getProperty(key, "");
	}
}
