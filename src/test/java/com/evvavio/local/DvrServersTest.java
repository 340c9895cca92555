/*
 * Runs the screens that manage DVR servers, from the server form to the drawer, against DVRs the
 * harness serves by serial on the loopback host. AppWithStandIns.start, called before each test,
 * provides those DVRs; close ends them after the test. Screens are built with Robolectric, and
 * results between them are passed on by hand with giveResult. Checks read toasts, texts of views
 * and bound list rows, and the local server list kept in Settings. Several tests call
 * AppWithStandIns.restart and then read that list again, which checks what was saved rather than
 * what was only held in memory.
 */
package com.evvavio.local;

import static com.evvavio.AppWithStandIns.await;
import static com.evvavio.AppWithStandIns.awaitDialogWith;
import static com.evvavio.AppWithStandIns.awaitToast;
import static com.evvavio.AppWithStandIns.next;
import static com.evvavio.AppWithStandIns.pause;
import static com.evvavio.AppWithStandIns.tapInDialog;
import static com.evvavio.AppWithStandIns.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.AppWithStandIns;
import com.evvavio.cloud.AddCloudWithAccountActivity;
import com.evvavio.common.DVRListActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.ServerConfigurationActivity;
import com.evvavio.vigilclientview2.R;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DVR servers added (by host and port, by Vigil Connect alias, by a scanned QR
 * code), listed, sorted, searched, edited, deleted, logged in and refreshed through the app's
 * screens, against the stand-in DVRs.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrServersTest {
	/**
	 * Holds the served DVRs and the application; it is started before each test and closed after
	 * it.
	 */
	private AppWithStandIns _app;

	@Before
	public void start() throws IOException {
		_app = AppWithStandIns.start();
	}

	@After
	public void stop() {
		_app.close();
	}

	private String port(String serial) {
		// The form takes the port as text, so the served DVR's port number is turned into a
		// String.
		return String.valueOf(_app.dvrs.port(serial));
	}

	private static List<VigilDvr> local() {
		// Server list 0 is the local servers; the tests below look up their servers by position in
		// it.
		return Settings.getInstance().getDvrList(0, false);
	}

	private static String toast() {
		// Only the latest toast is returned, so a check must come before any later toast replaces
		// it.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the server form with host 127.0.0.1 and saves it; a null description takes the site name. */
	private static void save(AddEditVigilServerActivity form, String description, String port, String user, String password) {
		((Switch) form.findViewById(R.id.cb_site_name)).setChecked(description == null);
		if (description != null)
			type(form, R.id.et_description, description);
		type(form, R.id.et_host, "127.0.0.1");
		type(form, R.id.et_port, port);
		type(form, R.id.et_userName, user);
		type(form, R.id.et_password, password);
		// Saving can finish in the background; callers either check a toast at once for form
		// errors or wait for the result.
		form.findViewById(R.id.btn_save).performClick();
	}

	private void add(String description, String serial, String user, String password) {
		// Each server gets a new form; add returns only once the form finishes, after the server
		// has been added.
		AddEditVigilServerActivity form = Robolectric.setupActivity(AddEditVigilServerActivity.class);
		save(form, description, port(serial), user, password);
		await("the server added", form::isFinishing);
	}

	/** The screen caller started for a result, shown. */
	private static <T extends Activity> T opened(ShadowActivity.IntentForResult asked, Class<T> type) {
		// Builds the screen from the intent recorded for it, so it gets the extras the caller
		// sent.
		return Robolectric.buildActivity(type, asked.intent).setup().get();
	}

	/** Hands the result of screen to caller, which asked with asked. */
	private static void giveResult(Activity caller, ShadowActivity.IntentForResult asked, Activity screen) {
		// Robolectric does not return results itself; this passes the screen's result code and
		// intent back on the caller's request.
		shadowOf(caller).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Row i of a list, as its adapter makes it. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static View row(RecyclerView list, int i) {
		// Binding a fresh view holder for position i gives the row as the adapter makes it, with
		// no need to measure or lay out the RecyclerView; it is a copy, not the row on screen.
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
		adapter.bindViewHolder(holder, i);
		return holder.itemView;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static MainActivity mainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A page label with text is taken as the sign that the grid was drawn.
		await("the grid drawn", () -> text(main, R.id.tv_page_on_bar).length() > 0);
		return main;
	}

	@Test
	public void aServerIsAddedFromTheConfigurationOnceTheFormPassesItsChecks() {
		ServerConfigurationActivity hub = Robolectric.setupActivity(ServerConfigurationActivity.class);
		hub.findViewById(R.id.rl_vigilServer).performClick();
		DVRListActivity list = next(hub, DVRListActivity.class);
		list.findViewById(R.id.btn_right1).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		AddEditVigilServerActivity form = opened(asked, AddEditVigilServerActivity.class);

		// Each form check is tried in turn, and the toasts show them: an empty user name first,
		// then port 70000, which is above 65535.
		save(form, null, port("VD20240001"), "", "admin123");
		assertEquals("Enter a user name.", toast());
		save(form, null, "70000", "admin", "admin123");
		assertEquals("The port must be 1 to 65535.", toast());
		// A valid save reaches the DVR in the background, so the success toast is awaited; the row
		// then shows the site name Front Store taken from the DVR.
		save(form, null, port("VD20240001"), "admin", "admin123");
		awaitToast("Server added.");
		giveResult(list, asked, form);
		assertEquals("Front Store", text(row(list.findViewById(R.id.listView), 0), R.id.tv));

		form = Robolectric.setupActivity(AddEditVigilServerActivity.class);
		// A different DVR under the existing name is refused by name; then the same host and port
		// under a new name is refused as a duplicate server.
		save(form, "Front Store", port("VD20240002"), "admin", "yard");
		assertEquals("A server with this name already exists.", toast());
		save(form, "Shop", port("VD20240001"), "admin", "admin123");
		assertEquals("This server already exists.", toast());
		// a server without a site name needs a description
		save(form, null, port("VD20240002"), "admin", "yard");
		awaitToast("The server has no site name.");
		assertFalse(((Switch) form.findViewById(R.id.cb_site_name)).isChecked());
		type(form, R.id.et_description, "Back Gate");
		form.findViewById(R.id.btn_save).performClick();
		awaitToast("Server added.");

		hub = Robolectric.setupActivity(ServerConfigurationActivity.class);
		assertEquals("Vigil servers (2)", text(hub, R.id.tv_vigilServer));
		assertEquals("Clouds (0)", text(hub, R.id.tv_cloud));
		assertEquals("VCM servers (0)", text(hub, R.id.tv_vcm));
		AppWithStandIns.restart();
		// Read back after the restart: the second server kept its typed name and its two cameras.
		assertEquals("Back Gate", local().get(1).getDvrName());
		assertEquals(2, local().get(1).getCameraList().size());
	}

	@Test
	public void theListSortedAToZEditsAndDeletesTheServerOfTheRowChosen() {
		add("Zeta", "VD20240001", "admin", "admin123");
		add("Alpha", "VD20240002", "admin", "yard");
		DVRListActivity list = Robolectric.buildActivity(DVRListActivity.class,
				new Intent().putExtra("ComeFrom", DVRListActivity.FOR_SETTINGS)).setup().get();
		RecyclerView rows = list.findViewById(R.id.listView);
		// Before sorting, rows keep the order the servers were added in, and a name with a site
		// name shows it in brackets, as in Zeta(Front Store).
		assertEquals("Zeta(Front Store)", text(row(rows, 0), R.id.tv));
		list.findViewById(R.id.sortAZ).performClick();
		assertEquals("Alpha", text(row(rows, 0), R.id.tv));
		// The chosen sort is stored under SORT_TYPE, so it outlasts the screen.
		assertEquals("AZ", SPUtils.getInstance().getString("SORT_TYPE"));

		row(rows, 0).findViewById(R.id.rl_vigilServer).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		AddEditVigilServerActivity form = opened(asked, AddEditVigilServerActivity.class);
		assertEquals("Alpha", text(form, R.id.tv_title));
		type(form, R.id.et_description, "Back Gate");
		form.findViewById(R.id.btn_save).performClick();
		awaitToast("Server saved.");
		giveResult(list, asked, form);
		assertEquals("Back Gate", text(row(rows, 0), R.id.tv));
		// The first row edited is the sorted Alpha, yet in the local list it is still at index 1,
		// its place in the order of adding.
		assertEquals("Back Gate", local().get(1).getDvrName());

		// delete the second row, Zeta, the first server
		list.findViewById(R.id.btn_right2).performClick();
		pause();
		// After the rename the sorted order is Back Gate then Zeta, so row 1 is Zeta.
		row(rows, 1).findViewById(R.id.btn).performClick();
		tapInDialog(R.id.btn_yes);
		awaitToast("Server deleted.");
		assertEquals(1, rows.getAdapter().getItemCount());
		AppWithStandIns.restart();
		assertEquals(1, local().size());
		assertEquals("Back Gate", local().get(0).getDvrName());
		// After the delete the remaining server's index drops from 1 to 0.
		assertEquals(0, local().get(0).getDvrIndex());
	}

	/** Scans read (null: Back in the scanner) from the form's scan button. */
	private static void scan(AddEditVigilServerActivity form, String read) {
		form.findViewById(R.id.btn_right2).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		CaptureActivity scanner = opened(asked, CaptureActivity.class);
		// The scanner's content holds a view group whose first child is an EditText for the text
		// read, and whose second child submits it.
		ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		if (read == null) {
			scanner.onBackPressed();
		} else {
			((EditText) screen.getChildAt(0)).setText(read);
			screen.getChildAt(1).performClick();
		}
		// Both a scan and Back must close the scanner before its result is passed back to the
		// form.
		assertTrue(scanner.isFinishing());
		giveResult(form, asked, scanner);
	}

	@Test
	public void aScannedQrCodeFillsTheVigilConnectId() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AddEditVigilServerActivity form = Robolectric.setupActivity(AddEditVigilServerActivity.class);
		EditText alias = form.findViewById(R.id.et_alias);
		// A code like SN:FRONTSTORE gives FRONTSTORE and turns on Vigil Connect; a link gives the
		// first part of its host, BACKYARD; OLDSHOP-0000-1111 keeps its first two dash-separated
		// parts, OLDSHOP-0000.
		scan(form, "SN:FRONTSTORE");
		assertEquals("FRONTSTORE", alias.getText().toString());
		assertTrue(((Switch) form.findViewById(R.id.cb_vigilConnect)).isChecked());
		scan(form, "http://BACKYARD.example.com/site");
		assertEquals("BACKYARD", alias.getText().toString());
		scan(form, "OLDSHOP-0000-1111");
		assertEquals("OLDSHOP-0000", alias.getText().toString());
		scan(form, "12345");
		assertEquals("Not Vigil Connect Server.", toast());
		// Back in the scanner leaves the alias as the last scan set it.
		scan(form, null);
		assertEquals("OLDSHOP-0000", alias.getText().toString());
	}

	@Test
	public void aScannedAddressWithoutADotAfterItsSlashesIsRejected() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AddEditVigilServerActivity form = Robolectric.setupActivity(AddEditVigilServerActivity.class);
		// The host after the slashes has no dot, so no alias can be taken and the scan is refused.
		scan(form, "http://BACKYARD/site");
		assertEquals("Not Vigil Connect Server.", toast());
	}

	@Test
	public void aSaveOnAFormOpenedBeforeTheServersWereReadReadsThem() throws InterruptedException {
		add("Zeta", "VD20240001", "admin", "admin123");
		// as when the app comes back on this form: no server read yet
		Settings.getInstance().getDvrGroup(false).clear();
		// a save that waits for them is let go after 5 s
		Thread letGo = new Thread(() -> {
			try {
				Thread.sleep(5000);
				Settings.getInstance().getDvrGroup(false).add(new ArrayList<>());
			} catch (InterruptedException e) {
				// the save did not wait
			}
		});
		letGo.start();
		AddEditVigilServerActivity form = Robolectric.setupActivity(AddEditVigilServerActivity.class);
		save(form, "Zeta", port("VD20240002"), "admin", "yard");
		letGo.interrupt();
		// Joining makes sure the thread has stopped before the toast is checked, whichever way it
		// ended.
		letGo.join();
		// The duplicate-name refusal can only come from the server added before the clear, so the
		// save must have read the servers again.
		assertEquals("A server with this name already exists.", toast());
	}

	@Test
	public void atFirstStartADvrAddedByAliasOpensItsMenuWhoseRefreshRenewsIt() {
		MainActivity main = mainScreen();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		// Implicit intents have no component and are skipped until the server form's request turns
		// up.
		while (asked.intent.getComponent() == null) // the system's questions, e.g. to allow notifications
			asked = shadowOf(main).getNextStartedActivityForResult();
		AddEditVigilServerActivity form = opened(asked, AddEditVigilServerActivity.class);
		((Switch) form.findViewById(R.id.cb_vigilConnect)).setChecked(true);
		type(form, R.id.et_alias, "frontstore");
		type(form, R.id.et_userName, "admin");
		type(form, R.id.et_password, "admin123");
		form.findViewById(R.id.btn_save).performClick();
		// A dialog after the save must be confirmed with its OK button before the server is added.
		tapInDialog(R.id.btn_ok);
		awaitToast("Server added.");
		VigilDvr front = local().get(0);
		// The alias was looked up and gave the port of VD20240001, which the saved server now
		// holds.
		assertEquals(port("VD20240001"), front.getPort());

		giveResult(main, asked, form);
		Dialog menu = awaitDialogWith(R.id.btn_refresh);
		for (int id : new int[] {R.id.btn_displayAll, R.id.btn_cameraSelect, R.id.btn_relay, R.id.btn_pos})
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		// In this DVR's menu the playback entry is hidden while live, relay and POS are shown.
		assertEquals(View.GONE, menu.findViewById(R.id.btn_play_back).getVisibility());

		// the DVR has moved since, and the grid holds a camera of it and one it has lost
		front.setPort("1");
		front.setRegisteredForPush(true);
		Map<Integer, Camera> grid = Settings.getInstance().getLiveViewNetInfoMap();
		for (String number : new String[] {"2", "9"}) {
			Camera camera = new Camera();
			camera.setNumber(number);
			camera.setName("Old name");
			camera.setDvr(front);
			grid.put(Integer.valueOf(number), camera);
		}
		pause();
		menu.findViewById(R.id.btn_refresh).performClick();
		// refreshing until its answer comes, which stops a second refresh
		assertEquals(1, _app.app.getLibraryApp()._refreshingDvrCount);
		// The refresh closes the menu and shows a new one, so the wait is for a different dialog
		// that is showing and has a refresh button.
		await("the menu again", () -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_refresh) != null);
		assertEquals(port("VD20240001"), front.getPort());
		assertEquals("Till", grid.get(2).getName());
		// Camera 2 takes the name the DVR now gives; camera 9 is dropped, because the DVR has no
		// such camera.
		assertFalse(grid.containsKey(9));
		assertEquals(0, _app.app.getLibraryApp()._refreshingDvrCount);
		// the new address goes to the push server, which has no subscription of this DVR
		awaitToast("Updating the server failed.");
	}

	@Test
	public void theDrawerListsSortsAndSearchesTheServers() {
		add("Zeta", "VD20240001", "admin", "admin123");
		add("Alpha", "VD20240002", "admin", "yard");
		// Marks the first start as done, so the main screen does not open the add-server form.
		_app.app.getSharedPreferences("3EVVAVIOViewStudio_FirstTime_Or_Not", 0).edit().putBoolean("FIRST", false).commit();
		MainActivity main = mainScreen();
		View drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		RecyclerView servers = drawer.findViewById(R.id.lv_vigilServer);
		drawer.findViewById(R.id.rl_vigilServer).performClick();
		assertEquals(View.VISIBLE, servers.getVisibility());
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.sortLL).getVisibility());
		assertEquals("Vigil servers (2)", text(drawer, R.id.tv_vigilServer));
		// The drawer's row uses the same naming as the server list, and the same AZ sort reorders
		// it.
		assertEquals("Zeta(Front Store)", text(row(servers, 0), R.id.tv_name));
		drawer.findViewById(R.id.sortAZ).performClick();
		assertEquals("Alpha", text(row(servers, 0), R.id.tv_name));
		drawer.findViewById(R.id.rl_cloud).performClick();
		// With no cloud account or VCM, their drawer entries show a toast instead of a list.
		assertEquals("No cloud account.", toast());
		drawer.findViewById(R.id.rl_vcm).performClick();
		assertEquals("No VCM.", toast());

		type(main, R.id.et_vigilSearch, "front");
		drawer.findViewById(R.id.img_search).performClick();
		RecyclerView found = drawer.findViewById(R.id.lv_vigilSearch);
		// The search for front matches only the server with site name Front Store; its result row
		// adds (4) and (Local) to the name.
		assertEquals("Search results (1)", text(drawer, R.id.tv_vigilSearch));
		assertEquals(View.VISIBLE, found.getVisibility());
		// While the results are shown, the server list is hidden.
		assertEquals(View.GONE, servers.getVisibility());
		assertEquals("Zeta(Front Store)(4) (Local)", text(row(found, 0), R.id.tv_name));
		row(found, 0).findViewById(R.id.rl_item).performClick();
		awaitDialogWith(R.id.btn_refresh);
	}

	/** Types the password in the login dialog shown last and saves it. */
	private static void logIn(String password) {
		// Waits for the latest dialog that has a password field, since it may not be shown yet.
		EditText field = awaitDialogWith(R.id.et_add_vigil_pass).findViewById(R.id.et_add_vigil_pass);
		field.setText(password);
		pause();
		tapInDialog(R.id.btn_save);
	}

	@Test
	public void aCloudDvrLogsInWithTheTypedPasswordAndAPasswordRefusedOnRefreshAsksAgain() {
		AddCloudWithAccountActivity cloud = Robolectric.setupActivity(AddCloudWithAccountActivity.class);
		type(cloud, R.id.et_email, "owner@example.com");
		type(cloud, R.id.et_password, "cloud123");
		cloud.findViewById(R.id.btn_save).performClick();
		awaitToast("Cloud account added.");
		DVRListActivity list = Robolectric.buildActivity(DVRListActivity.class, new Intent()
				.putExtra("ComeFrom", DVRListActivity.FOR_CHOOSE_CLOUD).putExtra("CloudIndex", 1)).setup().get();
		RecyclerView rows = list.findViewById(R.id.listView);
		VigilDvr front = Settings.getInstance().getDvrList(1, false).get(0);

		row(rows, 0).findViewById(R.id.rl_vigilServer).performClick();
		// Clicking a cloud DVR that is not logged in opens a login dialog titled with its name.
		assertEquals("Log in to Front Store", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title));
		logIn("admin123");
		// A successful login opens the DVR menu; it is dismissed so that the next click starts
		// from the list.
		awaitDialogWith(R.id.btn_refresh).dismiss();
		assertEquals("Logged in.", toast());
		assertTrue(front.isLoggedIn());

		// the DVR's password has changed since
		front.setPassword("former");
		pause();
		row(rows, 0).findViewById(R.id.rl_vigilServer).performClick();
		pause();
		tapInDialog(R.id.btn_refresh);
		awaitDialogWith(R.id.et_add_vigil_pass);
		// A refused refresh logs the DVR out and shows the login dialog again.
		assertEquals("Wrong user name or password.", toast());
		assertFalse(front.isLoggedIn());
		logIn("admin123");
		awaitDialogWith(R.id.btn_refresh);
		assertEquals("Logged in.", toast());
		// The password typed at the second login replaces the stored one.
		assertEquals("admin123", front.getPassword());
	}
}
