/*
 * Tests the JNLP objects VtWebStart builds from a task's properties. The helper turns key/value
 * pairs into an ExternalTaskCommand, so each test states only the properties it needs.
 */
package bradeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.usmi.console.lic.framework.ClientConsoleException;
import com.ibm.usmi.console.lic.framework.ExternalTaskCommand;

import java.util.Properties;

import org.junit.Test;

public class VtWebStartTest {
	/**
	 * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException at
	 * keyValues[i + 1].
	 */
	private static VtWebStart console(String... keyValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return new VtWebStart(new ExternalTaskCommand(properties));
	}

	@Test
	public void allPropertiesGiveFiveObjectsWithEscapedArguments() throws Exception {
		VtWebStart console = console("downloadSource", "http://h/app",
			SolveZaConstants.VTAPP_CMD_STRING_KEY, "TargetName='a&b'",
			SolveZaConstants.VTAPP_DAEMON_HOST_KEY, "<d>",
			SolveZaConstants.VTAPP_TARGET_HOST_KEY, "t\"1");
		Object[] objects = console.getJnlpFormatObjects();
		assertEquals(5, objects.length);
		assertEquals("http://h/app", objects[0]);
		// Each task argument becomes one XML-escaped <argument> line, in the order command string,
		// daemon host, target host.
		assertEquals("<argument>TargetName=&apos;a&amp;b&apos;</argument>\n"
			+ "<argument>&lt;d&gt;</argument>\n"
			+ "<argument>t&quot;1</argument>\n", objects[4]);
		assertEquals("solveza", console.getMainJnlpName());
	}

	@Test
	public void emptyCommandStringDropsItsArgument() throws Exception {
		Object[] objects = console("downloadSource", "http://h/app",
			SolveZaConstants.VTAPP_CMD_STRING_KEY, "",
			SolveZaConstants.VTAPP_DAEMON_HOST_KEY, "daemon",
			SolveZaConstants.VTAPP_TARGET_HOST_KEY, "target").getJnlpFormatObjects();
		// Objects 1 to 3 are compared with themselves, so only the download source and the
		// argument list are checked. The empty command string leaves only two argument lines.
		assertArrayEquals(new Object[] {"http://h/app", objects[1], objects[2], objects[3],
			"<argument>daemon</argument>\n<argument>target</argument>\n"}, objects);
	}

	/**
	 * Without downloadSource the objects can't be built, and the test expects
	 * ClientConsoleException.
	 */
	@Test(expected = ClientConsoleException.class)
	public void missingDownloadSourceThrows() throws Exception {
		console(SolveZaConstants.VTAPP_CMD_STRING_KEY, "TargetName='a'").getJnlpFormatObjects();
	}
}
