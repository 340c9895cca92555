/*
 * Stand-in for the cloud account service that com.evvavio.library.common.LoginCloudThread calls at
 * http://cloud.example (reached through the JVM proxy, see WebFront). Accounts, their clouds and
 * each cloud's DVRs come from the data file (stubs/data/cloud.txt). Protocol (see README.md):
 * POST /cloud/login with the form body email=...&password=...; 200 answers one line per cloud
 * ("CLOUD<TAB>name") followed by one line per DVR of it ("DVR<TAB>name<TAB>ip<TAB>port<TAB>
 * vigilConnect<TAB>alias<TAB>serial<TAB>user<TAB>password"); a wrong e-mail or password gets 401.
 */
package com.evvavio.stubs.cloud;

import com.evvavio.stubs.servers.DataFile;
import com.evvavio.stubs.servers.WebFront;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

public final class CloudStandIn implements WebFront.Handler, Closeable {

	public static final String HOST = "cloud.example";

	private final WebFront _front;
	/** e-mail → {password, reply lines}. */
	private final Map<String, String[]> _accounts = new HashMap<>();

	private CloudStandIn(WebFront front, File dataFile, ToIntFunction<String> httpPorts) throws IOException {
		_front = front;
		String email = null;
		StringBuilder lines = new StringBuilder();
		String password = null;
		for (String[] r : DataFile.read(dataFile)) {
			switch (r[0]) {
				case "account":
					if (email != null) {
						_accounts.put(email, new String[] {password, lines.toString()});
					}
					email = r[1];
					password = r[2];
					lines.setLength(0);
					break;
				case "cloud":
					lines.append("CLOUD\t").append(r[1]).append('\n');
					break;
				case "dvr":
					lines.append("DVR");
					for (int i = 1; i <= 8; i++) {
						String value = DataFile.field(r, i);
						// a port given as a reference ("dvr:<serial>") to a stand-in DVR's HTTP port
						lines.append('\t').append(i == 3 && value.contains(":") ? Integer.toString(httpPorts.applyAsInt(value)) : value);
					}
					lines.append('\n');
					break;
				default:
					throw new IOException("unknown record " + r[0] + " in " + dataFile);
			}
		}
		if (email != null) {
			_accounts.put(email, new String[] {password, lines.toString()});
		}
		front.mount(HOST, this);
	}

	/**
	 * Serves cloud.example on front with the accounts of dataFile; httpPorts gives the HTTP port of
	 * a DVR whose port in the file is a reference ("dvr:<serial>").
	 */
	public static CloudStandIn start(WebFront front, File dataFile, ToIntFunction<String> httpPorts) throws IOException {
		return new CloudStandIn(front, dataFile, httpPorts);
	}

	@Override
	public void close() {
		_front.mount(HOST, null);
	}

	@Override
	public String[] handle(WebFront.Request r) {
		if (!"POST".equals(r.method) || !"/cloud/login".equals(r.path)) {
			return new String[] {"404", "text/plain", "unknown request"};
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : r.bodyText().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String[] account = _accounts.get(form.get("email"));
		if (account == null || !account[0].equals(form.get("password"))) {
			return new String[] {"401", "text/plain", "wrong e-mail or password"};
		}
		return new String[] {"200", "text/plain", account[1]};
	}
}
