// Stand-in for the push registration server that PushReceiver posts to
// (http://www.push-server.example/app/mcalendar/reg.html), not the original server. It takes the
// posted form, keeps its fields (and the User-Agent header) and answers "ok", as the server does
// when it has stored the device. Runs reach it by name through a hosts file
// (-Djdk.net.hosts.file) mapping www.push-server.example to 127.0.0.1; it listens on loopback only.
// Start: new PushServer(80), or java servers.PushServer [port] (port 80 needs root).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
	public static final String PATH = "/app/mcalendar/reg.html";

	private final HttpServer _server;
	private final List<Map<String, String>> _posts = new CopyOnWriteArrayList<Map<String, String>>();

	public PushServer(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext(PATH, this::handle);
		_server.start();
	}

	/** The registrations posted so far, each as its form fields plus "User-Agent". */
	public List<Map<String, String>> posts() {
		return _posts;
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			body.write(buf, 0, n);
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		fields.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
		_posts.add(fields);

		byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new PushServer(port);
		System.out.println("push registration server on 127.0.0.1:" + port + PATH);
	}
}
