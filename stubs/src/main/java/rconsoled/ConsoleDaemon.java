// Stand-in for the console daemon that reaches the targets' serial consoles; not the project's
// code. It speaks the daemon's side of the protocol on loopback, and a target's serial console is
// stood in for by a local shell on a pseudo-terminal (util-linux script).
// Start: java -cp stubs/target/classes rconsoled.ConsoleDaemon [port]
package rconsoled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleDaemon {
	private static final Pattern TARGET_NAME = Pattern.compile("TargetName='([^']*)'");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9085;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("ConsoleDaemon: listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void serve(Socket client) {
		String peer = String.valueOf(client.getRemoteSocketAddress());
		System.out.println("ConsoleDaemon: connection from " + peer);
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// The command string is what arrives until the client pauses (it may come a byte a
			// write); a keep-alive connection sends nothing and is held here until it closes.
			byte[] buf = new byte[4096];
			int len = in.read(buf);
			if (len < 0) {
				return;
			}
			socket.setSoTimeout(200);
			try {
				for (int more; len < buf.length && (more = in.read(buf, len, buf.length - len)) > 0; ) {
					len += more;
				}
			} catch (SocketTimeoutException e) {
				// The command string is complete.
			}
			socket.setSoTimeout(0);
			String command = new String(buf, 0, len, StandardCharsets.UTF_8);
			System.out.println("ConsoleDaemon: " + peer + " command string: " + command);
			Matcher matcher = TARGET_NAME.matcher(command);
			if (!matcher.find()) {
				fail(out, "no TargetName in command string " + command);
				return;
			}
			String target = matcher.group(1);
			Process shell;
			try {
				ProcessBuilder builder = new ProcessBuilder("script", "-qefc",
					"stty rows 25 cols 80 erase ^H; exec sh -i", "/dev/null");
				builder.environment().put("TERM", "vt102");
				builder.redirectErrorStream(true);
				shell = builder.start();
			} catch (IOException e) {
				fail(out, "can not start the console of " + target + ": " + e.getMessage());
				return;
			}
			out.write(0);
			out.flush();
			// Closing the client's socket ends its shell.
			Thread toShell = new Thread(() -> {
				relay(in, shell.getOutputStream());
				shell.descendants().forEach(ProcessHandle::destroyForcibly);
				shell.destroyForcibly();
			});
			toShell.setDaemon(true);
			toShell.start();
			relay(shell.getInputStream(), out);
			int status = shell.waitFor();
			System.out.println("ConsoleDaemon: console of " + target + " ended with status " + status);
			if (status != 0) {
				out.write(("[dconsoled] console of " + target + " ended with status " + status)
					.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("ConsoleDaemon: " + peer + ": " + e);
		} finally {
			System.out.println("ConsoleDaemon: " + peer + " closed");
		}
	}

	// Status byte 1, then the message.
	private static void fail(OutputStream out, String message) throws IOException {
		System.out.println("ConsoleDaemon: " + message);
		out.write(1);
		out.write(("[dconsoled] " + message).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// Copies until either side ends.
	private static void relay(InputStream from, OutputStream to) {
		byte[] buf = new byte[4096];
		try {
			for (int len; (len = from.read(buf)) >= 0; ) {
				to.write(buf, 0, len);
				to.flush();
			}
		} catch (IOException e) {
			// The other side closed.
		}
	}
}
