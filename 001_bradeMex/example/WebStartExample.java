// Does the console framework's part for bradeMex.VtWebStart: loads the task's properties, builds
// the console and prints the JNLP it fills. Run with Java's single-file source launcher:
// java -cp stubs/target/classes:001_bradeMex/target/classes 001_bradeMex/example/WebStartExample.java 001_bradeMex/example/vtapp.properties
import bradeMex.VtWebStart;
import com.ibm.usmi.console.lic.framework.ClientConsoleException;
import com.ibm.usmi.console.lic.framework.ExternalTaskCommand;
import com.ibm.usmi.console.lic.framework.WebStartConsole;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class WebStartExample {
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}
		WebStartConsole console = new VtWebStart(new ExternalTaskCommand(properties));
		try (InputStream in = VtWebStart.class.getResourceAsStream(console.getMainJnlpName() + ".jnlp")) {
			String template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			System.out.print(MessageFormat.format(template, console.getJnlpFormatObjects()));
		} catch (ClientConsoleException e) {
			System.err.println("Error: " + e);
			System.exit(1);
		}
	}
}
