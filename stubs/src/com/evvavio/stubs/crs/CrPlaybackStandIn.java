/*
 * Stand-in for the cloud-recording (CR) playback server: the DVR playback API over https://.
 * For cloud playback the app keeps the DVR's own ip:port and only switches the scheme to https://
 * (push/DialogAlarmMenu.goToCrPlayBack), so this listener stands at the address the VCM gives for
 * a CR DVR and serves both: a connection that opens with a TLS handshake is decrypted with the key
 * in stubs/crs-standin.p12, any other is passed through as it is; either way the bytes go on to the
 * stand-in DVR's own HTTP port, whose handler (login, /playback, ...) answers. The cloud (TLS)
 * requests carry the VCM account the app stored (VCM_USER_NAME, VCM_PASSWORD), for which the CR
 * server asks the DVR with the DVR account behind it. The app trusts the certificate through the JVM
 * setting -Djavax.net.ssl.trustStore=stubs/crs-standin.p12.
 */
package com.evvavio.stubs.crs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CrPlaybackStandIn implements Closeable {

	public static final String KEY_STORE_PASSWORD = "standin";

	private final ServerSocket _server;
	/** Where TLS connections are passed on to be decrypted. */
	private final ServerSocket _tlsServer;
	private final int _dvrPort;
	/** (user, password) of a VCM account → {DVR user, DVR password}, null for an unknown account. */
	private final BiFunction<String, String, String[]> _accounts;

	private CrPlaybackStandIn(int port, int dvrPort, File keyStore, BiFunction<String, String, String[]> accounts) throws IOException {
		try (InputStream in = new FileInputStream(keyStore)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEY_STORE_PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			_tlsServer = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		_dvrPort = dvrPort;
		_accounts = accounts;
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> acceptLoop(_server, false)).start();
		daemon(() -> acceptLoop(_tlsServer, true)).start();
	}

	/**
	 * Listens on 127.0.0.1:port (0 picks a free port) for the stand-in DVR whose HTTP port is
	 * dvrPort, with the key of keyStore (stubs/crs-standin.p12); accounts gives the DVR account
	 * behind a VCM account (e.g. VcmStandIn::dvrAccount).
	 */
	public static CrPlaybackStandIn start(int port, int dvrPort, File keyStore, BiFunction<String, String, String[]> accounts)
			throws IOException {
		return new CrPlaybackStandIn(port, dvrPort, keyStore, accounts);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		_server.close();
		_tlsServer.close();
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "CrPlaybackStandIn");
		t.setDaemon(true);
		return t;
	}

	private void acceptLoop(ServerSocket server, boolean decrypted) {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				daemon(() -> serve(s, decrypted)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * A connection to the public port that opens with a TLS handshake record (0x16) goes to the
	 * TLS server socket, which decrypts it; everything else goes to the DVR as it is.
	 */
	private void serve(Socket client, boolean decrypted) {
		try {
			PushbackInputStream in = new PushbackInputStream(client.getInputStream());
			int first = in.read();
			if (first < 0) {
				client.close();
				return;
			}
			in.unread(first);
			Socket to = new Socket(InetAddress.getLoopbackAddress(), first == 0x16 && !decrypted ? _tlsServer.getLocalPort() : _dvrPort);
			daemon(() -> {
				if (decrypted) {
					forwardRequests(in, to, client);
				} else {
					pump(in, to, client, to);
				}
			}).start();
			pump(to.getInputStream(), client, client, to);
		} catch (IOException e) {
			closeQuietly(client);
		}
	}

	/** Copies from in to to's output until either side ends, then closes both sockets. */
	private static void pump(InputStream in, Socket to, Socket a, Socket b) {
		try {
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side went away
		} finally {
			closeQuietly(a);
			closeQuietly(b);
		}
	}

	/**
	 * As pump, for the HTTP requests of a cloud connection: each request's Basic account, a VCM
	 * account, is replaced by the DVR account behind it, or dropped when the VCM does not know it.
	 */
	private void forwardRequests(InputStream in, Socket to, Socket client) {
		try {
			OutputStream out = to.getOutputStream();
			while (true) {
				StringBuilder head = new StringBuilder();
				int body = 0;
				for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
					int colon = line.indexOf(':');
					String name = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
					if (name.equals("authorization")) {
						line = dvrAuthorization(line.substring(colon + 1).trim());
						if (line == null) {
							continue;
						}
					} else if (name.equals("content-length")) {
						body = Integer.parseInt(line.substring(colon + 1).trim());
					}
					head.append(line).append("\r\n");
				}
				out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
				out.write(in.readNBytes(body));
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			// one side went away
		} finally {
			closeQuietly(client);
			closeQuietly(to);
		}
	}

	/** The header line with the DVR account for a Basic VCM account, or null. */
	private String dvrAuthorization(String value) {
		if (!value.startsWith("Basic ")) {
			return null;
		}
		String account = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = account.indexOf(':');
		String[] dvr = colon < 0 ? null : _accounts.apply(account.substring(0, colon), account.substring(colon + 1));
		return dvr == null ? null : "Authorization: Basic "
				+ Base64.getEncoder().encodeToString((dvr[0] + ":" + dvr[1]).getBytes(StandardCharsets.UTF_8));
	}

	/** One header line without its CRLF; the end of the stream throws. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				throw new IOException("end of stream");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
