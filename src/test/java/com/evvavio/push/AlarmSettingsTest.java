/*
 * Drives the notification screens end to end under Robolectric, against an app started with its
 * server doubles for each test. A VCM is added, push is switched on, and the VCM list leads
 * through the VCM tree and a login dialog to one DVR's alarm settings. Two of the DVR's three
 * settings are ticked and handed back to the tree as an activity result, and reopening the screen
 * shows them read back. Then a cloud account is added, and its row in the cloud list opens a DVR
 * list started in notification mode.
 */
package com.evvavio.push;

import static com.evvavio.AppWithStandIns.await;
import static com.evvavio.AppWithStandIns.awaitToast;
import static com.evvavio.AppWithStandIns.next;
import static com.evvavio.AppWithStandIns.pause;
import static com.evvavio.AppWithStandIns.tapInDialog;
import static com.evvavio.AppWithStandIns.tapNode;
import static com.evvavio.AppWithStandIns.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavio.AppWithStandIns;
import com.evvavio.cloud.AddCloudWithAccountActivity;
import com.evvavio.common.DVRListActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.setting.NotificationActivity;
import com.evvavio.setting.VCMCloudListActivity;
import com.evvavio.vcm.AddEditVCMActivity;
import com.evvavio.vcm.VCMTreeActivity;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

/**
 * From the notification settings, the VCM list leads to the tree of a VCM and its DVR to its
 * alarm settings, which are saved on the push server and read back; the cloud list leads to the
 * cloud's DVRs in notification mode.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
	/**
	 * The app with its server doubles, made afresh for every test and closed after it, so no test
	 * sees another's data.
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

	/**
	 * Unchecked cast: the view found under id is taken to be a ListView.
	 */
	private static ListView rows(Activity screen, int id) {
		return screen.findViewById(id);
	}

	/**
	 * Builds the row anew from the adapter with no view to reuse, so the text comes from the
	 * adapter's data at call time and not from whatever row is drawn on screen.
	 */
	private static String text(ListView rows, int position, int id) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	/**
	 * Reads the row's cb_checked box from a freshly built row view, so it reflects the adapter's
	 * current state.
	 */
	private static boolean checked(ListView rows, int position) {
		return ((CheckBox) rows.getAdapter().getView(position, null, rows).findViewById(R.id.cb_checked)).isChecked();
	}

	/** The alarm settings screen started from caller, once its settings are loaded. */
	private static AlarmSettingsActivity openAlarmSettings(Activity caller) {
		AlarmSettingsActivity screen = next(caller, AlarmSettingsActivity.class);
		// The settings arrive asynchronously after the screen starts, so the test polls until the
		// list holds the three settings this DVR has.
		await("the alarm settings", () -> rows(screen, R.id.listView).getAdapter().getCount() == 3);
		return screen;
	}

	@Test
	public void alarmSettingsOfAVcmDvrAreSavedAndReadBackAndTheCloudListLeadsToItsDvrs() {
		AddEditVCMActivity add = Robolectric.setupActivity(AddEditVCMActivity.class);
		type(add, R.id.et_name, "Head office");
		type(add, R.id.et_host, "127.0.0.1");
		// The VCM is reached on the port of the VCM server double that the app started.
		type(add, R.id.et_port, "" + _app.servers.vcm.getPort());
		type(add, R.id.et_userName, "manager");
		type(add, R.id.et_password, "vcm123");
		add.findViewById(R.id.btn_save).performClick();
		awaitToast("VCM added.");

		NotificationActivity notification = Robolectric.setupActivity(NotificationActivity.class);
		// Spaces this tap from the previous one before the push switch is pressed.
		pause();
		notification.findViewById(R.id.cb_switch).performClick();
		// Turning push on goes through the push server, so the flag is polled rather than read at
		// once.
		await("push on", () -> Settings.getInstance().isPush());

		notification.findViewById(R.id.rl_vcmList).performClick();
		VCMCloudListActivity vcms = next(notification, VCMCloudListActivity.class);
		// The VCM row shows its name with a count in parentheses.
		assertEquals("Head office(2)", text(rows(vcms, R.id.listView), 0, R.id.tv));
		rows(vcms, R.id.listView).performItemClick(null, 0, 0);
		VCMTreeActivity tree = next(vcms, VCMTreeActivity.class);
		ListView nodes = rows(tree, R.id.lv_tree);
		tapNode(nodes, "Servers");
		tapNode(nodes, "HQ");
		tapNode(nodes, "Front Store");
		pause();
		// The first tap on Front Store brings up a login dialog; saving it logs in, and only the
		// second tap on the node opens the alarm settings.
		tapInDialog(R.id.btn_save);
		awaitToast("Logged in.");
		tapNode(nodes, "Front Store");

		AlarmSettingsActivity settings = openAlarmSettings(tree);
		// Read from the static field while the settings screen is still open, so the same DVR
		// object can be checked after Done.
		VigilDvr front = AlarmSettingsActivity._currentDvr;
		assertEquals("Front Store", ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
		ListView alarms = rows(settings, R.id.listView);
		assertEquals("Entrance, Till", text(alarms, 0, R.id.tv));
		assertEquals("Door contact", text(alarms, 1, R.id.tv));
		assertEquals("Line crossing Tripwire(Car Park)", text(alarms, 2, R.id.tv));
		// A DVR not yet subscribed starts with all three settings unticked.
		assertFalse(checked(alarms, 0) || checked(alarms, 1) || checked(alarms, 2));
		alarms.performItemClick(null, 0, 0);
		alarms.performItemClick(null, 2, 2);
		settings.findViewById(R.id.btn_done).performClick();
		ShadowActivity result = shadowOf(settings);
		// Done finishes the screen, but nothing has been saved at this point; the DVR only
		// registers once the tree gets the result.
		assertTrue(settings.isFinishing());
		// subscribed only when the push server accepts it
		assertFalse(front.hasRegisteredForPush());
		// Robolectric does not route a finished activity's result to its caller by itself, so the
		// result code and intent are handed to the tree by hand, which starts the save.
		shadowOf(tree).receiveResult(settings.getIntent(), result.getResultCode(), result.getResultIntent());
		awaitToast("Alarm settings saved.");
		assertTrue(front.isPush() && front.hasRegisteredForPush());

		tapNode(nodes, "Front Store");
		// Reopening the screen loads the settings again, so the ticks below show what was saved
		// and read back, not what stayed in memory.
		alarms = rows(openAlarmSettings(tree), R.id.listView);
		assertTrue(checked(alarms, 0) && checked(alarms, 2));
		assertFalse(checked(alarms, 1));

		// the cloud list opens a cloud's DVRs for their alarm settings
		AddCloudWithAccountActivity addCloud = Robolectric.setupActivity(AddCloudWithAccountActivity.class);
		type(addCloud, R.id.et_email, "owner@example.com");
		type(addCloud, R.id.et_password, "cloud123");
		addCloud.findViewById(R.id.btn_save).performClick();
		awaitToast("Cloud account added.");
		notification.findViewById(R.id.rl_cloudList).performClick();
		VCMCloudListActivity clouds = next(notification, VCMCloudListActivity.class);
		// The cloud account is expected in row 1 of the cloud list.
		assertEquals("owner@example.com", text(rows(clouds, R.id.listView), 1, R.id.tv_label));
		rows(clouds, R.id.listView).performItemClick(null, 1, 1);
		DVRListActivity harbour = next(clouds, DVRListActivity.class);
		// -1 is the default for a missing extra, so the assertion fails if ComeFrom was never set.
		assertEquals(DVRListActivity.FOR_NOTIFICATION, harbour.getIntent().getIntExtra("ComeFrom", -1));
		assertEquals("Harbour", ((TextView) harbour.findViewById(R.id.tv_title)).getText().toString());
	}
}
