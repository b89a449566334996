// Stand-in for the live presence server that com.evvevia.util.LiveClient connects to
// (live.example, port 9090), not the original server. It keeps each connection open until the
// client ends it, and records the categories that entered (<category name='...' action='enter'/>).
// Runs reach it by name through a hosts file (-Djdk.net.hosts.file) mapping live.example to
// 127.0.0.1; it listens on loopback only.
// Start: new LiveServer(9090), or java servers.LiveServer [port].
package servers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveServer {
	private static final Pattern TAG = Pattern.compile("<category name='([^']*)' action='([^']*)'/>");

	private final ServerSocket _server;
	private final List<Socket> _connections = new CopyOnWriteArrayList<Socket>();
	private final List<String> _entered = new CopyOnWriteArrayList<String>();

	public LiveServer(int port) throws IOException {
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!_server.isClosed()) {
					try {
						final Socket s = _server.accept();
						_connections.add(s);
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "live-connection").start();
					} catch (IOException e) {
					}
				}
			}
		}, "live-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** The connections still open. */
	public List<Socket> connections() {
		return _connections;
	}

	/** The categories that entered, in order. */
	public List<String> entered() {
		return _entered;
	}

	public void stop() throws IOException {
		_server.close();
		for (Socket s : _connections)
			s.close();
	}

	private void serve(Socket s) {
		try {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder tag = new StringBuilder();
			for (int c; (c = in.read()) >= 0; ) {
				tag.append((char) c);
				if (tag.toString().endsWith("/>")) {
					Matcher m = TAG.matcher(tag);
					if (m.find() && m.group(2).equals("enter"))
						_entered.add(m.group(1));
					tag.setLength(0);
				}
			}
		} catch (IOException e) {
		} finally {
			_connections.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		new LiveServer(port);
		System.out.println("live presence server on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
