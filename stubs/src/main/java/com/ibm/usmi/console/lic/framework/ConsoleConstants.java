// Stand-in for the console framework's ConsoleConstants; not the project's code.
package com.ibm.usmi.console.lic.framework;

public class ConsoleConstants {
}
