// Stand-in for the console framework's Copyright annotation; not the project's code.
package com.ibm.sysmgmt.utils;

public @interface Copyright {
	String value();
}
