/*
 * Exercises push alarms from start to finish: each test starts the app with its server doubles and
 * the launcher, adds the DVR FRONT, switches push on, and subscribes three of its alarm settings.
 * A test makes an alarm on the push server double and delivers it by calling the messaging
 * service's onMessageReceived with the server's message. The app then shows a popup, posts a
 * notification, or lists the alarm in the history screen. The tests cover that screen's
 * acknowledge, suppress and clear actions, paging, the filter, refresh and cancelled loads, as
 * well as live view and playback. Others check token handling, keep-alive expiry, DVR edits and
 * HTTP methods reaching the server. Helpers share the app and launcher controller kept in fields,
 * and later steps depend on what earlier ones subscribed.
 */
package com.evvavio.push;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.AppWithStandIns;
import com.evvavio.common.DVRListActivity;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.ViewLiteUtils;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.live.MainActivity;
import com.evvavio.local.AddEditVigilServerActivity;
import com.evvavio.setting.NotificationActivity;
import com.evvavio.setting.ServerConfigurationActivity;
import com.evvavio.stubs.dvr.DvrStandIn;
import com.evvavio.vcm.AddEditVCMActivity;
import com.evvavio.vcm.VCMTreeActivity;
import com.evvavio.vigilclientview2.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Push alarms against the stand-in push server, on the launcher
 * screen with the stand-in DVR "front" added, push turned on and its alarm settings subscribed.
 * An alarm comes as FCM brings it: the push server's message handed to the app's messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAlarmsTest {
	/**
	 * Serial of the DVR that setUp adds, used to make alarms on it and to look up its subscription
	 * on the server.
	 */
	private static final String FRONT = "VD20240001";
	/**
	 * Values of the "type" argument that tells the history screen's three list fragments apart;
	 * list() matches on it.
	 */
	private static final int CURRENT = 0, HISTORY = 1, SUPPRESS = 2;
	/**
	 * Gives each test its own folder, deleted afterwards, for the extra DVR's properties file.
	 */
	@Rule
	public final TemporaryFolder _folder = new TemporaryFolder();
	private AppWithStandIns _app;
	/**
	 * Kept so tests can pause, stop, restart or send new intents to the same launcher instance
	 * across the app's lifecycle.
	 */
	private ActivityController<MainActivity> _main;

	@Before
	public void start() throws Exception {
		_app = AppWithStandIns.start();
		// The launcher comes first so the FCM token exists before push is switched on; registering
		// with the push server needs it.
		startMain();
		AddEditVigilServerActivity add = Robolectric.setupActivity(AddEditVigilServerActivity.class);
		addDvr(add, _app.dvrs.port(FRONT), "admin123");
		NotificationActivity notification = Robolectric.setupActivity(NotificationActivity.class);
		pause();
		notification.findViewById(R.id.cb_switch).performClick();
		await("push on", () -> Settings.getInstance().isPush());
		// Row 0 is the only DVR so far, and positions 0, 1 and 2 tick every setting it lists.
		subscribe(notification, 0, 0, 1, 2);
		// Clears the activities launched during setup so each test starts from a bare launcher.
		backToMain();
	}

	@After
	public void stop() {
		_app.close();
	}

	/** The launcher screen as the app starts (its first run done), once it has the FCM token. */
	private void startMain() {
		// Marks the first run as done in these preferences before the launcher starts.
		_app.app.getSharedPreferences("3EVVAVIOViewStudio_FirstTime_Or_Not", 0).edit().putBoolean("FIRST", false).commit();
		_main = Robolectric.buildActivity(MainActivity.class).setup();
		// The token arrives asynchronously, so the launcher is only handed back once SPUtils holds
		// a non-empty FCM_TOKEN.
		await("the FCM token", () -> !SPUtils.getInstance().getString("FCM_TOKEN", "").isEmpty());
	}

	/** The launcher screen, after the app's other screens closed, on top again. */
	private void backToMain() {
		// Pausing and resuming makes the launcher the resumed activity again after other screens
		// were set up over it.
		_main.pause().resume();
		// Clears the launcher's record of activities it started, so later lookups on it only find
		// ones started after this point.
		shadowOf(_main.get()).clearNextStartedActivities();
	}

	/** The app ends and starts again. */
	private void restartApp() {
		// Takes the launcher through its whole teardown before the process is renewed, and
		// startMain then waits for a token again.
		_main.pause().stop().destroy();
		AppWithStandIns.freshProcess();
		startMain();
	}

	private String token() {
		// No default here, unlike startMain's check, so this is called only after a token has been
		// stored.
		return SPUtils.getInstance().getString("FCM_TOKEN");
	}

	/** Saves a stand-in DVR on the add-server screen. */
	private static void addDvr(AddEditVigilServerActivity add, int port, String password) {
		type(add, R.id.et_host, "127.0.0.1");
		type(add, R.id.et_port, "" + port);
		type(add, R.id.et_userName, "admin");
		type(add, R.id.et_password, password);
		add.findViewById(R.id.btn_save).performClick();
		awaitToast("Server added.");
	}

	/** From the notification settings, subscribes the DVR of row to its alarm settings at positions. */
	private static void subscribe(NotificationActivity notification, int row, int... positions) {
		// Row positions count only the DVRs added so far: 0 is FRONT, and 1 is the DVR
		// historyFiltersByDvr adds.
		notification.findViewById(R.id.rl_dvrList).performClick();
		DVRListActivity dvrs = next(notification, DVRListActivity.class);
		tapRow(dvrs.findViewById(R.id.listView), row, R.id.rl_vigilServer);
		AlarmSettingsActivity settings = next(dvrs, AlarmSettingsActivity.class);
		android.widget.ListView alarms = settings.findViewById(R.id.listView);
		// The settings load asynchronously; any count above zero shows they arrived, so the
		// positions can then be tapped.
		await("the alarm settings", () -> alarms.getAdapter().getCount() > 0);
		for (int position : positions)
			alarms.performItemClick(null, position, position);
		settings.findViewById(R.id.btn_done).performClick();
		ShadowActivity result = shadowOf(settings);
		// The result is handed back by hand because Robolectric does not deliver it; the list
		// screen's handling of it saves the settings on the push server.
		shadowOf(dvrs).receiveResult(settings.getIntent(), result.getResultCode(), result.getResultIntent());
		awaitToast("Alarm settings saved.");
	}

	/** Taps the view id of the list's row at position, the list laid out as on the screen. */
	private static void tapRow(RecyclerView list, int position, int id) {
		// A RecyclerView makes view holders only after it is measured and laid out, so without
		// this findViewHolderForAdapterPosition finds nothing. The 480 by 800 size stands for a
		// screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
	}

	/** The stand-in push server's FCM message for the alarm, handed to the app as the FCM host does. */
	private void deliver(String alarmGuid) throws Exception {
		// The alarm has to exist on the push server first; the message built for its guid is the
		// body of the "aps" data entry.
		String aps = _app.servers.push.fcmMessage(alarmGuid);
		// Calling onMessageReceived directly takes the place of Firebase delivering the message to
		// the service.
		Robolectric.setupService(MyFirebaseMessagingService.class)
				.onMessageReceived(new RemoteMessage.Builder("app").addData("aps", aps).build());
	}

	/** A new alarm of the front DVR's motion setting on its entrance camera. */
	private void motion(String guid, String start) {
		// Asserts the server accepted the alarm; the end time and the other two trailing fields
		// stay empty.
		assertTrue(_app.servers.push.addAlarm(guid, FRONT, "1", "1", start, "", ""));
	}

	/** The alarm history screen, from the launcher screen's alarm button, with its lists loaded. */
	private AlarmHistoryActivity openHistory() {
		pause();
		_main.get().findViewById(R.id.btn_alarm).performClick();
		AlarmHistoryActivity history = next(_main.get(), AlarmHistoryActivity.class);
		// _isLoading is a static flag on the history activity, polled until both lists and the tab
		// counts are filled.
		await("the alarm lists", () -> !AlarmHistoryActivity._isLoading);
		return history;
	}

	/** The rows of the history screen's list of type. */
	private static LinearLayout list(AlarmHistoryActivity history, int type) {
		// Each of the three list fragments carries its type in its arguments; the first one that
		// matches is used.
		for (Fragment f : history.getSupportFragmentManager().getFragments()) {
			if (f.getArguments().getInt("type") == type)
				return f.getView().findViewById(R.id.ll_list);
		}
		// Reached only when no fragment has that type, for example when the screen was built
		// without all three.
		throw new AssertionError("no list " + type);
	}

	/** The texts of view id in each row of the list. */
	private static List<String> texts(LinearLayout list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	private static String tab(AlarmHistoryActivity history, int id) {
		return ((RadioButton) history.findViewById(id)).getText().toString();
	}

	/** Taps the row of the list; its menu opens. */
	private static Dialog menu(LinearLayout list, int row) {
		pause();
		// The menu dialog is recognised by its live-view row, which the test waits to appear.
		list.getChildAt(row).performClick();
		return awaitDialogWith(R.id.rl_live);
	}

	/** Waits for the tab's label. */
	private static void awaitTab(AlarmHistoryActivity history, int id, String label) {
		// Tab labels carry counts that update after server round trips, so the label is polled
		// rather than read once.
		await(label, () -> label.equals(tab(history, id)));
	}

	/** Taps view id of the dialog shown last, a second after the last tap. */
	private static void tap(int id) {
		pause();
		tapInDialog(id);
	}

	/** Whether the row's text says it expires in minutes from now (the list reckons from when it is drawn). */
	private static boolean expiresIn(String text, int minutes) {
		// Parsing starts after the "Expires " prefix, with a 12-hour clock and an AM or PM marker
		// in the US locale.
		Date at = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US).parse(text, new ParsePosition("Expires ".length()));
		// Allows one minute either way because the row is worked out when it is drawn. For 90
		// minutes the expected offset is 90 × 60000 = 5400000 ms from now, give or take 60000.
		return text.startsWith("Expires ") && Math.abs(at.getTime() - System.currentTimeMillis() - minutes * 60000L) < 60000;
	}

	@Test
	public void anAlarmPopsUpAndRingsInTheForegroundAndInTheBackgroundOpensFromItsNotification() throws Exception {
		Context context = _main.get();
		List<ShadowMediaPlayer> rings = new ArrayList<>();
		// Registers media info for the default notification sound, so the shadow player can load
		// the ring instead of failing on an unknown data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo());
		// Collects the shadow of every player the app creates, so the number of rings can be
		// counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(shadow));

		motion("B0000001-0000-0000-0000-000000000001", "2024-01-16 08:00:00");
		deliver("B0000001-0000-0000-0000-000000000001");
		Dialog popup = awaitDialogWith(R.id.btn_close);
		LinearLayout shown = popup.findViewById(R.id.ll_list);
		assertEquals(Collections.singletonList("Entrance 2024-01-16 08:00:00 AM"), texts(shown, R.id.tv_siteName));
		assertEquals(1, rings.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, rings.get(0).getState());
		// The player moves from STARTED to END once it is released after the ring.
		await("the ring's player released", () -> rings.get(0).getState() == ShadowMediaPlayer.State.END);

		// in the do-not-disturb hours an alarm joins the popup without a ring; one already there is dropped
		Settings.getInstance().setIsOpenDisturb(true);
		Settings.getInstance().setDisturbStartTime("00:00");
		Settings.getInstance().setDisturbEndTime("23:59");
		// The do-not-disturb window covers almost the whole day, and saving it to the database
		// makes the app read it when the next alarm arrives.
		new DatabaseHelper(_app.app).saveSettingInfo();
		motion("B0000001-0000-0000-0000-000000000002", "2024-01-16 08:05:00");
		deliver("B0000001-0000-0000-0000-000000000002");
		// Delivers the first alarm a second time; the popup must not list it again.
		deliver("B0000001-0000-0000-0000-000000000001");
		// Two rows, not three: the repeated alarm is left out, and the new one comes first.
		await("the second alarm", () -> shown.getChildCount() == 2);
		assertEquals("Entrance 2024-01-16 08:05:00 AM", texts(shown, R.id.tv_siteName).get(0));
		// Still one ring: the alarm in the do-not-disturb window was shown without sound.
		assertEquals(1, rings.size());

		// a row opens the history on that alarm's menu
		pause();
		shown.getChildAt(0).performClick();
		AlarmHistoryActivity history = next(_main.get(), AlarmHistoryActivity.class);
		Dialog menu = awaitDialogWith(R.id.rl_acknowledge);
		assertEquals("Front Store(Entrance)", ((TextView) menu.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_acknowledge).getVisibility());
		// Three alarms were already on the server, plus the two made here, gives Current(5).
		assertEquals("Current(5)", tab(history, R.id.rb_current));
		menu.dismiss();
		history.finish();

		// in the background the alarm becomes a notification, which opens the history on it
		backToMain();
		_main.pause().stop();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = context.getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Reporting the app's own process as cached makes the app treat itself as in the
		// background, so the next alarm becomes a notification.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		motion("B0000001-0000-0000-0000-000000000003", "2024-01-16 08:10:00");
		deliver("B0000001-0000-0000-0000-000000000003");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Entrance 2024-01-16 08:10:00 AM", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		// No sound on the notification, since the do-not-disturb window set earlier is still on.
		assertNull(posted.get(0).sound);
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The notification's intent reaches the same launcher through onNewIntent, and the
		// launcher opens the history itself.
		_main.newIntent(tap).restart().resume();
		history = next(_main.get(), AlarmHistoryActivity.class);
		menu = awaitDialogWith(R.id.rl_acknowledge);
		// Six: the five from before plus this one; the notification is removed once the history
		// opens on it.
		assertEquals("Current(6)", tab(history, R.id.rb_current));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void historyPagesAcknowledgesSuppressesAndClears() throws Exception {
		// line crossings on the car park camera, which records nothing: no thumbnails to fetch
		for (int i = 1; i <= 31; i++)
			assertTrue(_app.servers.push.addAlarm(String.format(Locale.ROOT, "C0000000-0000-0000-0000-%012d", i), FRONT, "3", "4",
					String.format(Locale.ROOT, "2024-01-16 09:%02d:00", i), "", ""));
		AlarmHistoryActivity history = openHistory();
		LinearLayout current = list(history, CURRENT), acknowledged = list(history, HISTORY), suppressed = list(history, SUPPRESS);
		// 3 alarms already on the server plus 31 new ones makes 34, but the tab shows 30, one
		// page's worth.
		assertEquals("Current(30)", tab(history, R.id.rb_current));
		assertEquals("Suppressed(0)", tab(history, R.id.rb_suppress));
		assertEquals("Triggered 2024-01-16 09:31:00 AM", texts(current, R.id.tv_startTime).get(0));
		assertEquals("Line crossing(Car Park)", texts(current, R.id.tv_type).get(0));

		// acknowledge one, then the rest of the page
		menu(current, 0);
		tap(R.id.rl_acknowledge);
		await("one acknowledged", () -> acknowledged.getChildCount() == 1);
		// An acknowledged row shows the acknowledging user, with a leading space.
		assertEquals(Collections.singletonList(" admin"), texts(acknowledged, R.id.tv_suppressTime));
		// Still 30 after acknowledging one, because the next alarm fills the page.
		assertEquals("Current(30)", tab(history, R.id.rb_current));
		menu(current, 0);
		tap(R.id.rl_acknowledgeAll);
		// Acknowledging the whole page takes the other 30 of the 31 new alarms, which leaves the 3
		// older ones: Current(3).
		awaitTab(history, R.id.rb_current, "Current(3)");

		// 31 acknowledged: the history has a second page
		history.findViewById(R.id.rb_history).performClick();
		// With 31 acknowledged, the first page holds 30 rows and the second holds 1.
		await("a page", () -> acknowledged.getChildCount() == 30);
		View nextPage = history.findViewById(R.id.btn_nextPage), prevPage = history.findViewById(R.id.btn_prePage);
		assertEquals(View.VISIBLE, nextPage.getVisibility());
		pause();
		nextPage.performClick();
		await("page 2", () -> acknowledged.getChildCount() == 1);
		// The oldest of the 31 ends up alone on page 2.
		assertEquals("Triggered 2024-01-16 09:01:00 AM", texts(acknowledged, R.id.tv_startTime).get(0));
		assertEquals(View.VISIBLE, prevPage.getVisibility());
		assertEquals(View.GONE, nextPage.getVisibility());

		// suppress the motion setting for 1 h 30 min, then edit it to a day
		menu(acknowledged, 0);
		tap(R.id.rl_suppress);
		Dialog period = awaitDialogWith(R.id.hours);
		((NumberPicker) period.findViewById(R.id.hours)).setValue(1);
		((NumberPicker) period.findViewById(R.id.minutes)).setValue(30);
		tap(R.id.btn_ok);
		awaitTab(history, R.id.rb_suppress, "Suppressed(1)");
		assertTrue(expiresIn(texts(suppressed, R.id.tv_startTime).get(0), 90));
		assertEquals(" admin", texts(suppressed, R.id.tv_suppressTime).get(0));
		menu(suppressed, 0);
		tap(R.id.rl_edit);
		period = awaitDialogWith(R.id.hours);
		// Pressing OK with every picker at zero is refused with a toast, and the dialog is left
		// open for the day to be set.
		tap(R.id.btn_ok);
		awaitToast("Choose a suppression time.");
		((NumberPicker) period.findViewById(R.id.days)).setValue(1);
		tap(R.id.btn_ok);
		await("a day", () -> expiresIn(texts(suppressed, R.id.tv_startTime).get(0), 24 * 60));
		// suppressing a current alarm (the door's) acknowledges it too
		menu(current, 1);
		tap(R.id.rl_suppress);
		((NumberPicker) awaitDialogWith(R.id.hours).findViewById(R.id.hours)).setValue(2);
		tap(R.id.btn_ok);
		awaitTab(history, R.id.rb_suppress, "Suppressed(2)");
		// Current drops from 3 to 2 because suppressing the door's alarm also acknowledges it.
		awaitTab(history, R.id.rb_current, "Current(2)");

		// clear one, then all
		menu(suppressed, 0);
		tap(R.id.rl_clear);
		awaitTab(history, R.id.rb_suppress, "Suppressed(1)");
		menu(suppressed, 0);
		tap(R.id.rl_clearAll);
		awaitTab(history, R.id.rb_suppress, "Suppressed(0)");
	}

	@Test
	public void historyFiltersByDvr() throws Exception {
		File site = _folder.newFile("side.properties");
		// Describes a second DVR with one camera and an admin account, started on a port of its
		// own and closed by the try block at the end.
		Files.write(site.toPath(), ("dvrs = side\nside.serial = VD20240004\nside.site = Side Door\nside.version = 7.80.2000\n"
				+ "side.users = admin\nside.user.admin.password = side1\nside.user.admin.rights = live, playback, alarm\n"
				+ "side.cameras = 1\n").getBytes(StandardCharsets.UTF_8));
		try (DvrStandIn side = DvrStandIn.start(site, true)) {
			addDvr(Robolectric.setupActivity(AddEditVigilServerActivity.class), side.port("VD20240004"), "side1");
			// Row 1 is the new DVR in the notification DVR list, subscribed to its first setting
			// only.
			subscribe(Robolectric.setupActivity(NotificationActivity.class), 1, 0);
			backToMain();
			assertTrue(_app.servers.push.addAlarm("D0000001-0000-0000-0000-000000000001", "VD20240004", "1", "1", "2024-01-16 10:00:00", "", ""));
			AlarmHistoryActivity history = openHistory();
			menu(list(history, CURRENT), 0);
			tap(R.id.rl_acknowledgeAll);
			history.findViewById(R.id.rb_history).performClick();
			LinearLayout acknowledged = list(history, HISTORY);
			// Four alarms: the three already on the server plus the side door's.
			await("all acknowledged", () -> acknowledged.getChildCount() == 4);

			pause();
			history.findViewById(R.id.btn_right1).performClick();
			Dialog filter = awaitDialogWith(R.id.cb_all);
			android.widget.ListView dvrs = filter.findViewById(R.id.listView);
			assertEquals(2, dvrs.getAdapter().getCount());
			tapInDialog(R.id.btn_ok);
			// The filter opens with no DVR selected, so OK is refused until one is ticked.
			awaitToast("Select at least one server.");
			View side1 = dvrs.getAdapter().getView(1, null, dvrs);
			assertEquals("Side Door", ((TextView) side1.findViewById(R.id.tv)).getText().toString());
			// The view built from the adapter is clicked directly; the later OK tap shows the
			// filter took the selection.
			side1.findViewById(R.id.item).performClick();
			tap(R.id.btn_ok);
			await("the side door's alarm", () -> texts(acknowledged, R.id.tv_siteName).equals(Collections.singletonList("Side Door")));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void liveAndPlaybackFromAnAlarmAndItsThumbnail() throws Exception {
		// A one-byte file named after an alarm that is not listed, to check that thumbnails of
		// alarms no longer listed are deleted.
		File stale = new File(GetThumbnailThread.getFilePath(), "VD20240001_1_20230101000000.jpg");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[] {1});
		AlarmHistoryActivity history = openHistory();
		LinearLayout current = list(history, CURRENT);
		// the oldest, the motion alarm on the entrance 2024-01-15 08:00:05 to 08:00:40, shows its
		// recorded picture; thumbnails of alarms no longer listed are dropped
		assertEquals("Triggered 2024-01-15 08:00:05 AM", texts(current, R.id.tv_startTime).get(2));
		ImageView picture = current.getChildAt(2).findViewById(R.id.img_view);
		await("the thumbnail", () -> picture.getDrawable() instanceof BitmapDrawable);
		// Thumbnail files are named by serial, camera number and start time, as this name and the
		// stale one show.
		assertTrue(new File(GetThumbnailThread.getFilePath(), "VD20240001_1_20240115080005.jpg").exists());
		assertFalse(stale.exists());
		// an alarm that came meanwhile shows after a refresh
		motion("E0000001-0000-0000-0000-000000000001", "2024-01-16 11:00:00");
		pause();
		history.findViewById(R.id.btn_right2).performClick();
		// The new alarm appears only after the refresh button loads the lists again, which makes
		// four.
		awaitTab(history, R.id.rb_current, "Current(4)");

		// Row 3 is now the oldest alarm, pushed down by the new one.
		menu(current, 3);
		tap(R.id.rl_live);
		Intent live = shadowOf(history).getNextStartedActivity();
		assertEquals(LibraryFullSizeLiveViewActivity.class.getName(), live.getComponent().getClassName());
		Camera camera = (Camera) live.getSerializableExtra("Camera");
		assertEquals("1", camera.getNumber());
		assertEquals(FRONT, camera.getDvr().getSerial());
		// Opening live view from a current alarm takes it off the current list.
		awaitTab(history, R.id.rb_current, "Current(3)");

		menu(list(history, HISTORY), 0);
		tap(R.id.rl_playback);
		await("the playback", () -> shadowOf(history).peekNextStartedActivity() != null);
		Intent playback = shadowOf(history).getNextStartedActivity();
		assertEquals(LibraryPlaybackActivity.class.getName(), playback.getComponent().getClassName());
		// Playback of a finished alarm runs from five seconds before its start to five seconds
		// after its end.
		assertEquals("2024-01-15 08:00:00", playback.getStringExtra("timeFrom"));
		assertEquals("2024-01-15 08:00:45", playback.getStringExtra("timeTo"));
	}

	@Test
	public void aCloudRecordingDvrPlaysFromTheCameraOrTheCloud() throws Exception {
		// the head office's VCM, whose Front Store (the same DVR) records to the cloud: from the
		// drawer, its tree, where Front Store logs in
		AddEditVCMActivity add = Robolectric.setupActivity(AddEditVCMActivity.class);
		type(add, R.id.et_name, "Head office");
		type(add, R.id.et_host, "127.0.0.1");
		type(add, R.id.et_port, "" + _app.servers.vcm.getPort());
		type(add, R.id.et_userName, "manager");
		type(add, R.id.et_password, "vcm123");
		add.findViewById(R.id.btn_save).performClick();
		awaitToast("VCM added.");
		backToMain();
		// The drawer's VCM list is a RecyclerView, so its row is tapped after layout.
		tapRow(_main.get().findViewById(R.id.lv_vcm), 0, R.id.rl_item);
		VCMTreeActivity tree = next(_main.get(), VCMTreeActivity.class);
		android.widget.ListView nodes = tree.findViewById(R.id.lv_tree);
		tapNode(nodes, "Servers");
		tapNode(nodes, "HQ");
		tapNode(nodes, "Front Store");
		// Saving the login dialog logs Front Store in through the VCM.
		tap(R.id.btn_save);
		awaitToast("Logged in.");
		backToMain();

		// an alarm still going on plays from 5 s before it to 30 s after its start
		motion("F0000001-0000-0000-0000-000000000001", "2024-01-16 12:00:00");
		AlarmHistoryActivity history = openHistory();
		menu(list(history, CURRENT), 0);
		tap(R.id.rl_playback);
		// A DVR that records to the cloud asks where to play from: Cloud or the camera.
		Dialog choice = awaitDialogWith(R.id.btn_yes);
		assertEquals("Cloud", ((TextView) choice.findViewById(R.id.btn_yes)).getText().toString());
		assertEquals("VIGIL Camera", ((TextView) choice.findViewById(R.id.btn_no)).getText().toString());
		tap(R.id.btn_no);
		await("the playback", () -> shadowOf(history).peekNextStartedActivity() != null);
		Intent playback = shadowOf(history).getNextStartedActivity();
		assertEquals(LibraryPlaybackActivity.class.getName(), playback.getComponent().getClassName());
		Camera camera = (Camera) playback.getSerializableExtra("Camera");
		// Playing from the camera keeps plain http and a DVR that reports cloud-recording support.
		assertEquals("http://", camera.getDvr().getHttpHeader());
		assertTrue(camera.getDvr().isCRSupport());
		// The alarm has no end yet, so the window runs from five seconds before its start to
		// thirty seconds after it.
		assertEquals("2024-01-16 11:59:55", playback.getStringExtra("timeFrom"));
		assertEquals("2024-01-16 12:00:30", playback.getStringExtra("timeTo"));

		// from the cloud: the CR balance server names the CR server, asked over https with the VCM account
		menu(list(history, HISTORY), 0);
		tap(R.id.rl_playback);
		awaitDialogWith(R.id.btn_yes);
		tap(R.id.btn_yes);
		await("the cloud playback", () -> shadowOf(history).peekNextStartedActivity() != null);
		playback = shadowOf(history).getNextStartedActivity();
		camera = (Camera) playback.getSerializableExtra("Camera");
		// Cloud playback goes over https with the VCM's user name, after the balance server names
		// the CR server.
		assertEquals("https://", camera.getDvr().getHttpHeader());
		assertEquals("manager", camera.getDvr().getUserName());
		assertEquals("2024-01-16 11:59:55", playback.getStringExtra("timeFrom"));
		// the thread that took the balance server's reply ends
		await("the reply's thread ends", () -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("DialogAlarmMenu")));
	}

	@Test
	public void theHistoryLoadsAgainAfterItsWaitWasCancelled() {
		// a slow server: the wait is cancelled before the lists arrive
		_app.servers.web.mount("pushservice.example", r -> {
			Thread.sleep(500);
			return _app.servers.push.handle(r);
		});
		pause();
		_main.get().findViewById(R.id.btn_alarm).performClick();
		AlarmHistoryActivity history = next(_main.get(), AlarmHistoryActivity.class);
		ShadowDialog.getLatestDialog().cancel();
		// The lists still arrive after the cancel, with the three alarms on the server.
		awaitTab(history, R.id.rb_current, "Current(3)");
		history.finish();
		backToMain();
		motion("G0000001-0000-0000-0000-000000000001", "2024-01-16 13:00:00");
		// Reopening shows the new alarm, so the cancelled load did not stop later loads.
		assertEquals("Current(4)", tab(openHistory(), R.id.rb_current));
	}

	@Test
	public void intervalsInWholeSecondsAreRead() {
		// One item in single-quoted JSON, with TimeInterval given as 5400 seconds, that is 1 h 30
		// min.
		String item = "{'AlarmGuid':'g','TimeInterval':'5400','InputName':'','AlarmType':'1','AlarmInput':'','AlarmName':'','AlarmSettingId':'1',"
				+ "'CamNum':'1','CameraName':'Entrance','CustomText':'','StartTime':'','EndTime':'','VAName':'','DvrSerialNo':'" + FRONT + "',"
				+ "'OperationUser':'','Status':'Active','SuppressUser':'admin'}";
		// Both the history parser and the suppression-list parser must keep the value at 5400.
		assertEquals(5400, ParseJson.getAlarmHistory("{'HistoryAlarms':[" + item + "]}").get(0).getTimeInterval());
		assertEquals(5400, ParseJson.getSuppressionList("{'SuppressionList':[" + item + "]}").get(0).getTimeInterval());
	}

	@Test
	public void aDeleteRequestGoesOutAsDelete() {
		List<String> methods = new ArrayList<>();
		// Every request is answered 200 with an empty JSON object, and its method is recorded.
		_app.servers.web.mount("pushservice.example", r -> {
			methods.add(r.method);
			return new String[] {"200", "application/json", "{}"};
		});
		List<Integer> results = new ArrayList<>();
		// The handler runs on the main looper and records the what of each message the request
		// posts.
		new PushServer(new Handler(Looper.getMainLooper(), m -> results.add(m.what)), "/Subscriber/Delete", null, "Del").getHTMLContent();
		await("the reply", () -> !results.isEmpty());
		// A single message with what 0 comes back for the 200 answer.
		assertEquals(Collections.singletonList(0), results);
		assertEquals(Collections.singletonList("DELETE"), methods);
	}

	@Test
	public void pushTurnsOffWhenTheWaitIsCancelledBeforeTheServerAnswers() {
		NotificationActivity notification = Robolectric.setupActivity(NotificationActivity.class);
		pause();
		notification.findViewById(R.id.cb_switch).performClick();
		// Cancels the wait dialog that turning push on shows, before the server has answered.
		ShadowDialog.getLatestDialog().cancel();
		await("push off", () -> !Settings.getInstance().isPush());
		assertFalse(_app.servers.push.isRegistered(token()));
		// The settings below the switch stay hidden while push is off.
		assertEquals(View.INVISIBLE, notification.findViewById(R.id.rl_content).getVisibility());
	}

	@Test
	public void pushOnAndOffTokenRefreshKeepAliveExpiryAndDvrChangesReachTheServer() throws Exception {
		String device = token();
		assertTrue(_app.servers.push.isRegistered(device));
		// Off and on again from the server configuration
		ServerConfigurationActivity configuration = Robolectric.setupActivity(ServerConfigurationActivity.class);
		// tv_description is visible on the server configuration screen while push is on.
		assertEquals(View.VISIBLE, configuration.findViewById(R.id.tv_description).getVisibility());
		pause();
		configuration.findViewById(R.id.cb_switch).performClick();
		await("push off", () -> !Settings.getInstance().isPush());
		// Turning push off from this screen unregisters the device's token on the server.
		assertFalse(_app.servers.push.isRegistered(device));
		pause();
		configuration.findViewById(R.id.cb_switch).performClick();
		await("push on", () -> Settings.getInstance().isPush());
		assertTrue(_app.servers.push.isRegistered(device));

		// The DVR switched to Vigil Connect tells the server its new address
		configuration.findViewById(R.id.rl_vigilServer).performClick();
		DVRListActivity dvrs = next(configuration, DVRListActivity.class);
		tapRow(dvrs.findViewById(R.id.listView), 0, R.id.rl_vigilServer);
		AddEditVigilServerActivity edit = next(dvrs, AddEditVigilServerActivity.class);
		edit.findViewById(R.id.cb_vigilConnect).performClick();
		type(edit, R.id.et_alias, "FRONTSTORE");
		edit.findViewById(R.id.btn_save).performClick();
		// Confirms the dialog shown after saving, before the server update is awaited.
		tapInDialog(R.id.btn_ok);
		awaitToast("Server updated.");
		// The subscription on the server now holds the alias typed for Vigil Connect.
		assertEquals("FRONTSTORE", _app.servers.push.subscribedDvr(device, FRONT).getString("Alias"));
		// a new name alone reaches it too
		tapRow(dvrs.findViewById(R.id.listView), 0, R.id.rl_vigilServer);
		edit = next(dvrs, AddEditVigilServerActivity.class);
		type(edit, R.id.et_description, "Front door");
		edit.findViewById(R.id.btn_save).performClick();
		tapInDialog(R.id.btn_ok);
		// A changed description alone is also sent to the server, and is polled for since it
		// arrives asynchronously.
		await("the new name", () -> "Front door".equals(_app.servers.push.subscribedDvr(device, FRONT).optString("Description")));

		// FCM gave a new token; the next start moves the subscription to it
		_app.app.getSharedPreferences("stand_in_firebase_iid", 0).edit().clear().commit();
		restartApp();
		await("the new token registered", () -> !token().equals(device));
		assertTrue(_app.servers.push.isRegistered(token()));
		assertFalse(_app.servers.push.isRegistered(device));
		// The DVR's subscription moved to the new token, and push stayed on.
		assertNotNull(_app.servers.push.subscribedDvr(token(), FRONT));
		assertTrue(Settings.getInstance().isPush());

		// A start sends the daily keep-alive; 90 days without one turn push off everywhere
		String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
		// Each start stores today's date, in yyyyMMdd form, as the keep-alive date.
		assertEquals(today, Settings.getInstance().getKeepAliveDate());
		Calendar past = Calendar.getInstance();
		// Ninety-one days back is past the 90-day limit.
		past.add(Calendar.DAY_OF_MONTH, -91);
		Settings.getInstance().setKeepAliveDate(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(past.getTime()));
		new DatabaseHelper(_app.app).saveSettingInfo();
		restartApp();
		await("push off", () -> !Settings.getInstance().isPush());
		// Expiry turns push off in the settings and on the DVR stored in the database.
		assertFalse(new DatabaseHelper(_app.app).readSerialDvrFromDb(FRONT).isPush());
		// The same start then sends a keep-alive again, so the date is back to today.
		await("the keep-alive", () -> today.equals(Settings.getInstance().getKeepAliveDate()));

		// A deleted DVR leaves the server too
		configuration = Robolectric.setupActivity(ServerConfigurationActivity.class);
		configuration.findViewById(R.id.rl_vigilServer).performClick();
		dvrs = next(configuration, DVRListActivity.class);
		dvrs.findViewById(R.id.btn_right2).performClick();
		// The row's btn is tapped and then confirmed with yes to delete the DVR.
		tapRow(dvrs.findViewById(R.id.listView), 0, R.id.btn);
		tap(R.id.btn_yes);
		awaitToast("Server deleted.");
		// Deleting the DVR removes its subscription from the server.
		assertNull(_app.servers.push.subscribedDvr(token(), FRONT));
	}

	@Test
	public void theFcmTokenComesEachTimeTheAppAsksForIt() {
		for (int i = 0; i < 7; i++) {
			// A one-element array, so the lambda can store the token it receives.
			String[] got = {null};
			// Asks seven times in a row, and each request must call back with the stored token.
			ViewLiteUtils.initFCM(5, fetched -> got[0] = fetched);
			await("the FCM token", () -> token().equals(got[0]));
		}
	}
}
