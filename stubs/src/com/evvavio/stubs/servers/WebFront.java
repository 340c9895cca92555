/*
 * Stand-in support, not part of the app: the HTTP listener on 127.0.0.1 that the app's JVM proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) points at. The fixed server URLs in
 * the app (http://pushservice.example, http://cloud.example) arrive here as absolute URLs, and each
 * request goes to the stand-in mounted for its host name. A plain HTTP/1.1 reader (one request per
 * connection) rather than com.sun.net.httpserver, which refuses request lines with characters such
 * as '|' that the app sends unencoded (the push history filter "dvrSerialNos=A|B").
 */
package com.evvavio.stubs.servers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebFront implements Closeable {

	/**
	 * One request: method, host, path, query (names lower-cased, values decoded; rawQuery as sent),
	 * headers (lower-cased names), body.
	 */
	public static final class Request {
		public String method, host, path, rawQuery;
		public final Map<String, String> query = new HashMap<>();
		public final Map<String, String> headers = new HashMap<>();
		public byte[] body;

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public interface Handler {
		/** Returns {status, content type, body}. */
		String[] handle(Request request) throws Exception;
	}

	private final ServerSocket _server;
	private final Map<String, Handler> _hosts = new ConcurrentHashMap<>();

	private WebFront(int port) throws IOException {
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "WebFront");
		t.setDaemon(true);
		t.start();
	}

	/** Listens on 127.0.0.1:port (0 picks a free port). */
	public static WebFront start(int port) throws IOException {
		return new WebFront(port);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	/** Requests for host (e.g. "pushservice.example") go to handler; null removes the host. */
	public void mount(String host, Handler handler) {
		if (handler == null) {
			_hosts.remove(host);
		} else {
			_hosts.put(host, handler);
		}
	}

	@Override
	public void close() throws IOException {
		_server.close();
	}

	/** A handler that passes each request on to http://127.0.0.1:port (e.g. a stand-in DVR) and returns its reply. */
	public static Handler forwardTo(int port) {
		return r -> {
			String url = "http://127.0.0.1:" + port + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			c.setRequestMethod(r.method);
			if (r.body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(r.body);
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			String type = String.valueOf(c.getContentType()).replaceFirst(";.*", "");
			return new String[] {Integer.toString(status), type, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		};
	}

	private void acceptLoop() {
		while (!_server.isClosed()) {
			try {
				Socket s = _server.accept();
				Thread t = new Thread(() -> serve(s), "WebFront-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			String[] line = readLine(in).split(" ");
			Request r = new Request();
			r.method = line[0];
			String target = line[1];
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			r.body = new byte[Integer.parseInt(r.headers.getOrDefault("content-length", "0"))];
			in.readFully(r.body);
			if (target.startsWith("http://")) {
				int slash = target.indexOf('/', 7);
				r.host = target.substring(7, slash < 0 ? target.length() : slash);
				target = slash < 0 ? "/" : target.substring(slash);
			} else {
				r.host = r.headers.getOrDefault("host", "");
			}
			r.host = r.host.replaceFirst(":\\d+$", "");
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				r.rawQuery = target.substring(q + 1);
				for (String pair : target.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						r.query.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
					}
				}
			}
			Handler handler = _hosts.get(r.host);
			String[] reply;
			try {
				reply = handler == null ? new String[] {"502", "text/plain", "no stand-in for " + r.host} : handler.handle(r);
			} catch (Exception e) {
				reply = new String[] {"500", "text/plain", e.toString()};
			}
			byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + reply[0] + " " + (reply[0].equals("200") ? "OK" : "Error") + "\r\nContent-Type: " + reply[1]
					+ "; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("end of stream");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
