/*
 * Stand-in support, not part of the app: starts the stand-in VCM/CR balance server, the CR
 * playback servers, and the push and cloud services (behind one WebFront, the JVM's HTTP proxy)
 * from the data files in stubs/data, for the launcher and for tests. See README.md.
 */
package com.evvavio.stubs.servers;

import com.evvavio.stubs.cloud.CloudStandIn;
import com.evvavio.stubs.crs.CrPlaybackStandIn;
import com.evvavio.stubs.push.PushStandIn;
import com.evvavio.stubs.vcm.VcmStandIn;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class StandInServers implements Closeable {

	public VcmStandIn vcm;
	public WebFront web;
	public PushStandIn push;
	public CloudStandIn cloud;
	private final List<Closeable> _all = new ArrayList<>();

	private StandInServers() {
	}

	/**
	 * stubsDir is the stubs directory (data/vcm.txt, data/push.txt, data/cloud.txt,
	 * crs-standin.p12); vcmPort and webPort are the VCM/CR balance listener and the HTTP proxy
	 * port (0 picks free ports); dvrHttpPort gives a stand-in DVR's HTTP port by serial number
	 * (e.g. DvrStandIn::port), for the data files' "dvr:<serial>" and "cr:<serial>" ports;
	 * vigilConnectPort is the HTTP port of a stand-in DVR, which answers the Vigil Connect lookups
	 * the app sends to http://vigilconnect.example (0: none).
	 * The app then needs -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<web.getPort()> and
	 * -Djavax.net.ssl.trustStore=<stubsDir>/crs-standin.p12.
	 */
	public static StandInServers startAll(File stubsDir, int vcmPort, int webPort, ToIntFunction<String> dvrHttpPort,
			int vigilConnectPort) throws IOException {
		StandInServers s = new StandInServers();
		try {
			List<CrPlaybackStandIn> crs = new ArrayList<>();
			s.vcm = s.add(VcmStandIn.start(vcmPort, new File(stubsDir, "data/vcm.txt"), ref -> {
				int port = dvrHttpPort.applyAsInt(ref.substring(ref.indexOf(':') + 1));
				if (!ref.startsWith("cr:")) {
					return port;
				}
				try {
					CrPlaybackStandIn cr = s.add(CrPlaybackStandIn.start(0, port, new File(stubsDir, "crs-standin.p12"),
							(user, password) -> s.vcm.dvrAccount(user, password)));
					crs.add(cr);
					return cr.getPort();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}));
			for (CrPlaybackStandIn cr : crs) {
				s.vcm.addCrServer("127.0.0.1", cr.getPort());
			}
			s.web = s.add(WebFront.start(webPort));
			if (vigilConnectPort != 0) {
				s.web.mount("vigilconnect.example", WebFront.forwardTo(vigilConnectPort));
			}
			s.push = s.add(PushStandIn.start(s.web, new File(stubsDir, "data/push.txt")));
			s.cloud = s.add(CloudStandIn.start(s.web, new File(stubsDir, "data/cloud.txt"),
					ref -> dvrHttpPort.applyAsInt(ref.substring(ref.indexOf(':') + 1))));
		} catch (IOException | RuntimeException e) {
			s.close();
			throw e;
		}
		return s;
	}

	/** startAll without the Vigil Connect lookups. */
	public static StandInServers startAll(File stubsDir, int vcmPort, int webPort, ToIntFunction<String> dvrHttpPort) throws IOException {
		return startAll(stubsDir, vcmPort, webPort, dvrHttpPort, 0);
	}

	private <T extends Closeable> T add(T server) {
		_all.add(server);
		return server;
	}

	@Override
	public void close() {
		for (Closeable c : _all) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
