package com.evvavio.vcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.stubs.dvr.DvrStandIn;
import com.evvavio.stubs.servers.StandInServers;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

/** Adding a VCM through VCMSocket against the stand-in VCM of stubs/data/vcm.txt. */
@RunWith(RobolectricTestRunner.class)
public class VCMSocketTest {
	private DvrStandIn _dvrs;
	private StandInServers _servers;
	private Message _result;
	private int _vcmPort;

	@Before
	public void startServers() throws Exception {
		_dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true);
		_servers = StandInServers.startAll(new File("stubs"), 0, 0, _dvrs::port);
		_vcmPort = _servers.vcm.getPort();
	}

	@After
	public void stopServers() {
		_servers.close();
		_dvrs.close();
	}

	/** Adds the VCM as AddEditVCMActivity does; returns the result code. */
	private int add(String vcmName, boolean encrypted, String user, String password, String group) {
		SPUtils.getInstance().put(vcmName, encrypted);
		_result = null;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				_result = Message.obtain(msg);
			}
		};
		new VCMSocket((VigilClientApp) RuntimeEnvironment.getApplication(), handler, vcmName, "127.0.0.1",
				_vcmPort, user, password, group).loginVCM();
		// a stalled answer takes VCMSocket's read timeout of 20 s
		for (long end = System.currentTimeMillis() + 30000; _result == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		return _result.what;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void vcmLoginEncryptedAndDvrGroupPlainStoreTheDvrsAndTheBalanceServer() throws Exception {
		// VCM login, encrypted: the XML list of groups HQ and Yard comes compressed
		assertEquals(0, add("Head office", true, "manager", "vcm123", ""));
		int index = Settings.getInstance().getVCMGroup().size() - 1;
		List<VigilDvr> dvrs = (List<VigilDvr>) _result.obj;
		assertEquals(2, dvrs.size());
		assertEquals(dvrs, Settings.getInstance().getDvrList(index, true));
		VigilDvr front = dvrs.get(0).getDvrName().equals("Front Store") ? dvrs.get(0) : dvrs.get(1);
		VigilDvr yard = dvrs.get(0) == front ? dvrs.get(1) : dvrs.get(0);
		assertEquals("127.0.0.1", front.getIP());
		assertTrue(front.isCRSupport());
		assertEquals("VD20240001", front.getSerial());
		assertEquals("Servers\\HQ\\", front.getVcmPath());
		assertEquals("admin", front.getUserName());
		assertEquals("admin123", front.getPassword());
		assertTrue(yard.isVigilConnect());
		assertEquals("BACKYARD", yard.getAlias());
		Vector<BalanceModel> balance = new CommonDatabase(RuntimeEnvironment.getApplication()).getBalanceServers(index);
		assertEquals(String.valueOf(_servers.vcm.getPort()), balance.get(0).getBalancePort());

		// DVR group, plain: the table rows of group HQ, with the account typed in
		assertEquals(0, add("HQ group", false, "admin", "admin123", "HQ"));
		dvrs = (List<VigilDvr>) _result.obj;
		assertEquals(1, dvrs.size());
		assertEquals(front.getPort(), dvrs.get(0).getPort());
		assertEquals("admin123", dvrs.get(0).getPassword());
	}

	@Test
	public void aWrongPasswordIsRefusedInBothModes() {
		assertEquals(-100, add("Head office", true, "manager", "wrong", ""));
		assertEquals(-100, add("HQ group", false, "admin", "yard", "HQ"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aVigilConnectDvrWithoutAPortIsListed() {
		assertEquals(0, add("Side group", false, "admin", "side", "Side"));
		assertEquals("SIDEDOOR", ((List<VigilDvr>) _result.obj).get(0).getAlias());
	}

	@Test
	public void aVcmThatStallsOnItsSecondAnswerEndsTheLoginWithAnError() throws Exception {
		Socket[] held = new Socket[1];
		try (ServerSocket vcm = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				try (Socket first = vcm.accept()) {
					DataInputStream in = new DataInputStream(first.getInputStream());
					byte[] header = new byte[14];
					in.readFully(header);
					in.readFully(new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).replaceAll("\\D", ""))]);
					String body = "Command\u0004ACK\u0004\u0005HMGetServerList\u0004OK\u0004\u0005";
					first.getOutputStream().write(String.format("[[%010d]]%s", body.length(), body).getBytes(StandardCharsets.US_ASCII));
					held[0] = vcm.accept(); // the user info request gets no answer
				} catch (IOException e) {
					// closed
				}
			});
			thread.setDaemon(true);
			thread.start();
			_vcmPort = vcm.getLocalPort();
			assertEquals(-34, add("Stalling VCM", false, "manager", "vcm123", ""));
		} finally {
			if (held[0] != null) {
				held[0].close();
			}
		}
	}
}
