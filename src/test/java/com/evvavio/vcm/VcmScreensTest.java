/*
 * Runs the VCM screens under Robolectric against the servers that AppWithStandIns starts. Groups
 * are added in both login modes, renamed, edited and deleted, and each result is checked in
 * Settings after a restart reloads what was stored. Other tests use VCMTreeActivity to log in to a
 * DVR, to refresh through the unencrypted fallback behind a relay that refuses encrypted requests,
 * and to play a cloud-recording DVR. The last two open raw loopback sockets to read the request
 * that CRSocket sends.
 */
package com.evvavio.vcm;

import static com.evvavio.AppWithStandIns.await;
import static com.evvavio.AppWithStandIns.awaitDialogWith;
import static com.evvavio.AppWithStandIns.awaitToast;
import static com.evvavio.AppWithStandIns.next;
import static com.evvavio.AppWithStandIns.pause;
import static com.evvavio.AppWithStandIns.tapInDialog;
import static com.evvavio.AppWithStandIns.tapNode;
import static com.evvavio.AppWithStandIns.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.AppWithStandIns;
import com.evvavio.common.ConfigVCMCloudActivity;
import com.evvavio.library.crs.CRSocket;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/** VCM groups added, edited and deleted through the screens, their tree browsed and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class VcmScreensTest {
	/**
	 * The app and its servers are started anew for each test; the tests read the VCM port from
	 * servers.vcm.
	 */
	private AppWithStandIns _app;
	/**
	 * Listening socket of the relay from startPlainOnlyVcm; it is null unless that test ran, and
	 * closing it ends the relay's accept loop.
	 */
	private ServerSocket _plainVcm;

	@Before
	public void start() throws IOException {
		_app = AppWithStandIns.start();
	}

	@After
	public void stop() throws IOException {
		if (_plainVcm != null) {
			_plainVcm.close();
		}
		_app.close();
	}

	private static ConfigVCMCloudActivity vcmList() {
		// setup runs the list activity through its creation lifecycle with the extra isVCM set to
		// true before returning it.
		return Robolectric.buildActivity(ConfigVCMCloudActivity.class, new Intent().putExtra("isVCM", true)).setup().get();
	}

	/** Fills the add/edit screen and saves it. */
	private static void save(AddEditVCMActivity screen, String name, int port, String group, String user, String password) {
		type(screen, R.id.et_name, name);
		type(screen, R.id.et_host, "127.0.0.1");
		type(screen, R.id.et_port, "" + port);
		((Switch) screen.findViewById(R.id.cb_vcmLogin)).setChecked(group.isEmpty());
		type(screen, R.id.et_group, group);
		type(screen, R.id.et_userName, user);
		type(screen, R.id.et_password, password);
		screen.findViewById(R.id.btn_save).performClick();
	}

	private static List<VCMGroup> vcms() {
		return Settings.getInstance().getVCMGroup();
	}

	private static List<VigilDvr> dvrs(int vcmIndex) {
		return Settings.getInstance().getDvrList(vcmIndex, true);
	}

	@Test
	public void vcmGroupsAreAddedInBothModesEditedAndDeleted() {
		int port = _app.servers.vcm.getPort();
		ConfigVCMCloudActivity list = vcmList();
		list.findViewById(R.id.btn_right1).performClick();
		AddEditVCMActivity add = next(list, AddEditVCMActivity.class);

		// A wrong password leaves the stored VCM groups empty, and the same screen is used again
		// for the next attempt.
		save(add, "Head office", port, "", "manager", "wrong");
		awaitToast("Wrong user name or password.");
		assertTrue(vcms().isEmpty());

		// VCM user login: the VCM hands out the DVRs of the groups HQ and Yard with their account
		save(add, "Head office", port, "", "manager", "vcm123");
		awaitToast("VCM added.");
		// A successful add finishes the screen, so the next add is opened from the list again.
		assertTrue(add.isFinishing());

		// DVR group login; the name of the first is taken
		list.findViewById(R.id.btn_right1).performClick();
		add = next(list, AddEditVCMActivity.class);
		save(add, "Head office", port, "Yard", "admin", "yard");
		assertEquals("A VCM named Head office already exists. Enter another name?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
		// Saving under a name that is already taken shows a question dialog; yes returns to the
		// form, which is then saved under another name.
		tapInDialog(R.id.btn_yes);
		save(add, "Yard group", port, "Yard", "admin", "yard");
		awaitToast("VCM added.");

		// restart reloads the app, so the checks below read what was stored, not what is still in
		// memory.
		AppWithStandIns.restart();
		assertEquals(2, vcms().size());
		assertTrue(vcms().get(0).isUseVCMLogin());
		// The VCM login stored both DVRs with the account the VCM handed out, admin123, not the
		// manager password typed in.
		assertEquals(2, dvrs(0).size());
		assertEquals("admin123", dvrs(0).get(0).getPassword());
		assertEquals("Yard", vcms().get(1).getVcmGroup());
		assertEquals("Back Yard", dvrs(1).get(0).getDvrName());

		// edit the second: the same account for the group HQ
		list = vcmList();
		ListView rows = list.findViewById(R.id.listView);
		// getView is called for row 1 directly, without a layout pass, to read its caption.
		assertEquals("Yard group(1)", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.tv)).getText().toString());
		rows.performItemClick(null, 1, 1);
		AddEditVCMActivity edit = next(list, AddEditVCMActivity.class);
		assertEquals("Yard", ((TextView) edit.findViewById(R.id.et_group)).getText().toString());
		// Saving keeps the group at index 1 under its new name and replaces its DVR list with the
		// DVRs of group HQ.
		save(edit, "HQ group", port, "HQ", "admin", "admin123");
		awaitToast("VCM saved.");

		AppWithStandIns.restart();
		assertEquals("HQ group", vcms().get(1).getName());
		assertEquals("HQ", vcms().get(1).getVcmGroup());
		assertEquals(1, dvrs(1).size());
		assertEquals("Front Store", dvrs(1).get(0).getDvrName());

		// delete the first; the second moves up
		list = vcmList();
		// btn_right2 is tapped first; the row's btn then asks for confirmation, and the yes tap
		// deletes the group.
		list.findViewById(R.id.btn_right2).performClick();
		rows = list.findViewById(R.id.listView);
		pause();
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn).performClick();
		tapInDialog(R.id.btn_yes);
		awaitToast("VCM deleted.");

		AppWithStandIns.restart();
		assertEquals(1, vcms().size());
		assertEquals("HQ group", vcms().get(0).getName());
		// The group that moved up to index 0 has its DVRs' cloud index renumbered to 0 as well.
		assertEquals(0, dvrs(0).get(0).getCloudIndex());
	}

	/**
	 * A VCM of the older kind that knows no encryption: it hangs up on an encrypted request and
	 * passes plain ones on to the stand-in VCM.
	 */
	private int startPlainOnlyVcm() throws IOException {
		// Bound to the loopback on a free port with a backlog of 50; the port is returned to the
		// caller.
		_plainVcm = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		int vcmPort = _app.servers.vcm.getPort();
		Thread thread = new Thread(() -> {
			// Serves one connection at a time until the socket is closed; closing it makes accept
			// throw, the catch swallows that, and the loop test then ends the thread.
			while (!_plainVcm.isClosed()) {
				try (Socket client = _plainVcm.accept()) {
					DataInputStream in = new DataInputStream(client.getInputStream());
					byte[] header = new byte[14];
					in.readFully(header);
					// The 14-byte header is two brackets, ten digits and two brackets; removing
					// every non-digit leaves the length, so [[0000000038]] gives 38.
					byte[] body = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).replaceAll("\\D", ""))];
					in.readFully(body);
					// A body with this prefix counts as an encrypted request: continue leaves the
					// try block, which closes the client socket without an answer.
					if (new String(body, StandardCharsets.UTF_8).startsWith("CSIB640")) {
						continue;
					}
					// Any other request goes unchanged, header then body, to the app's VCM on a
					// new connection, and its whole answer is copied back until the VCM closes its
					// side.
					try (Socket vcm = new Socket(InetAddress.getLoopbackAddress(), vcmPort)) {
						vcm.getOutputStream().write(header);
						vcm.getOutputStream().write(body);
						vcm.getInputStream().transferTo(client.getOutputStream());
					}
				} catch (IOException e) {
					// closed, or a connection without a request
				}
			}
		});
		// As a daemon the thread cannot keep the test JVM alive while accept is still waiting.
		thread.setDaemon(true);
		thread.start();
		return _plainVcm.getLocalPort();
	}

	@Test
	public void aPlainVcmIsAddedAfterTheUnencryptedRetryAndItsTreeRefreshesThroughTheFallback() throws IOException {
		int port = startPlainOnlyVcm();
		AddEditVCMActivity add = Robolectric.setupActivity(AddEditVCMActivity.class);
		save(add, "Old VCM", port, "", "manager", "vcm123");
		// The encrypted attempt fails because the relay hangs up, so the screen offers a retry
		// without encryption.
		assertEquals("The VCM login failed. Try again without encryption?",
				((TextView) awaitDialogWith(R.id.tv_content).findViewById(R.id.tv_content)).getText().toString());
		tapInDialog(R.id.btn_yes);
		awaitToast("VCM added.");
		// getBoolean returns false even with a default of true, which shows that plain mode was
		// recorded under the VCM's name.
		assertFalse(SPUtils.getInstance().getBoolean("Old VCM", true));
		assertEquals(2, dvrs(0).size());

		// the tree's refresh starts encrypted when nothing is known, and falls back to plain
		SPUtils.getInstance().remove("Old VCM");
		VCMTreeActivity tree = Robolectric.buildActivity(VCMTreeActivity.class,
				new Intent().putExtra("isForPush", false).putExtra("VCMIndex", 0)).setup().get();
		tree.findViewById(R.id.btn_right2).performClick();
		awaitToast("VCM refreshed.");
		assertFalse(SPUtils.getInstance().getBoolean("Old VCM", true));
		assertEquals(2, dvrs(0).size());

		// once plain is known and the VCM is gone, the refresh fails
		_plainVcm.close();
		tree.findViewById(R.id.btn_right2).performClick();
		awaitToast("VCM login failed.");

		// adding it fails in plain too, with the code; a later try starts encrypted again
		add = Robolectric.setupActivity(AddEditVCMActivity.class);
		save(add, "Gone VCM", port, "", "manager", "vcm123");
		awaitDialogWith(R.id.tv_content);
		tapInDialog(R.id.btn_yes);
		// The plain retry fails too, and the toast carries its code, here -7.
		awaitToast("VCM login failed (-7).");
		// A failed add stores neither a mode for the name nor a group; the count is still the one
		// VCM added above.
		assertFalse(SPUtils.getInstance().contains("Gone VCM"));
		assertEquals(1, vcms().size());
	}

	@Test
	public void theTreeOpensADvrAfterItsLogin() {
		AddEditVCMActivity add = Robolectric.setupActivity(AddEditVCMActivity.class);
		save(add, "Head office", _app.servers.vcm.getPort(), "", "manager", "vcm123");
		awaitToast("VCM added.");

		VCMTreeActivity tree = Robolectric.buildActivity(VCMTreeActivity.class,
				new Intent().putExtra("isForPush", false).putExtra("VCMIndex", 0)).setup().get();
		// The title is the group name followed by 2 in parentheses, which matches the two DVRs
		// this login stores.
		assertEquals("Head office(2)", ((TextView) tree.findViewById(R.id.tv_title)).getText().toString());
		ListView nodes = tree.findViewById(R.id.lv_tree);
		// tapNode expands Servers and then HQ; a tap on the leaf Front Store opens its login
		// dialog.
		tapNode(nodes, "Servers");
		tapNode(nodes, "HQ");
		tapNode(nodes, "Front Store");
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("Log in to Front Store", ((TextView) login.findViewById(R.id.tv_title)).getText().toString());
		pause();
		// btn_save in the login dialog logs in; success shows the dialog with btn_refresh instead
		// of starting an activity.
		tapInDialog(R.id.btn_save);
		awaitDialogWith(R.id.btn_refresh);
		assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tree).getNextStartedActivity());
		VigilDvr front = dvrs(0).get(0);
		assertTrue(front.isLoggedIn());
		// The login filled the stored DVR with its four cameras.
		assertEquals(4, front.getCameraList().size());
	}

	@Test
	public void aTreeRowOfADvrGoneFromTheListIsDrawnAndItsTapIgnored() {
		AddEditVCMActivity add = Robolectric.setupActivity(AddEditVCMActivity.class);
		save(add, "Head office", _app.servers.vcm.getPort(), "", "manager", "vcm123");
		awaitToast("VCM added.");
		Intent open = new Intent().putExtra("isForPush", false).putExtra("VCMIndex", 0);
		VCMTreeActivity tree = Robolectric.buildActivity(VCMTreeActivity.class, open).setup().get();
		tapNode(tree.findViewById(R.id.lv_tree), "Servers");
		tapNode(tree.findViewById(R.id.lv_tree), "Yard");
		// Servers and Yard are left expanded when the activity finishes.
		tree.finish();
		// the list shrinks; the tree kept for the next opening still holds Back Yard
		dvrs(0).remove(1);
		tree = Robolectric.buildActivity(VCMTreeActivity.class, open).setup().get();
		ListView nodes = tree.findViewById(R.id.lv_tree);
		nodes.measure(0, 0);
		// Measuring and laying out the ListView makes it create its row views, so the row of the
		// missing DVR is actually drawn.
		nodes.layout(0, 0, 320, 470);
		int shown = ShadowDialog.getShownDialogs().size();
		tapNode(nodes, "Back Yard");
		// An unchanged count of shown dialogs means the tap opened no login dialog.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * The DVR menu's Playback of a cloud-recording DVR asks the VCM's CR balance server, then
	 * plays the DVR's address over https:// with the VCM account the drawer handed on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDvrMenuPlaysACloudRecordingDvrFromTheCloud() {
		AddEditVCMActivity add = Robolectric.setupActivity(AddEditVCMActivity.class);
		save(add, "Head office", _app.servers.vcm.getPort(), "", "manager", "vcm123");
		awaitToast("VCM added.");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Intents queued while the main screen starts are dropped, so next below finds the tree
		// activity.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.rl_vcm).performClick();
		// idle runs the pending main-looper work so that the drawer's RecyclerView has bound its
		// rows before row 0 is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView vcmRows = main.findViewById(R.id.lv_vcm);
		vcmRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_item).performClick();
		VCMTreeActivity tree = next(main, VCMTreeActivity.class);
		ListView nodes = tree.findViewById(R.id.lv_tree);
		tapNode(nodes, "Servers");
		tapNode(nodes, "HQ");
		tapNode(nodes, "Front Store");
		pause();
		tapInDialog(R.id.btn_save);
		awaitDialogWith(R.id.btn_play_back);
		pause();
		tapInDialog(R.id.btn_play_back);

		AlertDialog period = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) period.findViewById(com.evvavio.library.R.id.et_period_from)).setText("2024-01-15 10:00:00");
		((EditText) period.findViewById(com.evvavio.library.R.id.et_period_to)).setText("2024-01-15 10:00:09");
		period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the playback", () -> shadowOf(tree).peekNextStartedActivity() != null);
		Intent intent = shadowOf(tree).getNextStartedActivity();
		Camera camera = (Camera) intent.getSerializableExtra("Camera");
		assertEquals("https://", camera.getDvr().getHttpHeader());
		assertEquals("manager", camera.getDvr().getUserName());
		// the DVR itself keeps its account for live view
		assertEquals("admin", dvrs(0).get(0).getUserName());
		LibraryPlaybackActivity screen = Robolectric.buildActivity(LibraryPlaybackActivity.class, intent).setup().get();
		TextView time = screen.findViewById(com.evvavio.library.R.id.tv_playback_time);
		// The playback screen is built from the same intent; the test waits until its time label
		// shows a time within the period typed above.
		await("a frame", () -> time.getText().toString().startsWith("2024-01-15 10:00:0"));
	}

	@Test
	public void anEmptyCrBalanceAnswerClosesTheConnection() throws IOException {
		// A backlog of 1 is enough because CRSocket makes only the one connection.
		try (ServerSocket cr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			askBalances(cr.getLocalPort());
			try (Socket s = cr.accept()) {
				// A header of ten zero digits announces an empty answer body.
				s.getOutputStream().write("[[0000000000]]".getBytes(StandardCharsets.US_ASCII));
				// The read loop below reaches end of stream only if the client closes the
				// connection; if the connection stays open, the read times out after 5 s and the
				// test fails with that exception.
				s.setSoTimeout(5000);
				// the request, then the end of the connection
				while (s.getInputStream().read() >= 0) ;
			}
		}
	}

	@Test
	public void theCrBalanceRequestLengthIsInAsciiDigitsInAPersianLocale() throws IOException {
		Locale locale = Locale.getDefault();
		// In the fa locale, String.format with the default locale prints Persian digits, so a
		// length formatted that way would not be ASCII.
		Locale.setDefault(new Locale("fa"));
		try (ServerSocket cr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			askBalances(cr.getLocalPort());
			try (Socket s = cr.accept()) {
				byte[] header = new byte[14];
				new DataInputStream(s.getInputStream()).readFully(header);
				// The header is 14 bytes, with the body length 38 in ten ASCII digits.
				assertEquals("[[0000000038]]", new String(header, StandardCharsets.UTF_8));
			}
		} finally {
			// The default locale is restored even if the assertion fails, so later tests keep
			// their own.
			Locale.setDefault(locale);
		}
	}

	private static void askBalances(int port) {
		// The callback ignores the balances; the tests only look at what reaches the server
		// socket.
		CRSocket socket = new CRSocket((balances, result) -> { });
		socket.setParams("127.0.0.1", port);
		// getBalances connects to the port set above and sends the request; the test accepts that
		// connection itself.
		socket.getBalances();
	}
}
