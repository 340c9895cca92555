/*
 * Checks what a first start in a fresh process does, and what runs beside it: the database
 * defaults, the first-run redirect, the exit, the mobile-network timer, the update check, the
 * backup move, the connectivity receiver and the crash report. freshProcess runs before every
 * test, and most tests then call start, which builds the main screen and waits until the page
 * label has text. The database is read back read-only through first, which returns column 0 of the
 * first row of a query. Waits for background work go through AppWithStandIns.await with a
 * description of what is awaited.
 */
package com.evvavio.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.setting.Settings;
import com.evvavio.local.AddEditVigilServerActivity;
import com.evvavio.vigilclientview2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * The launcher screen on a first start with an empty database, the exit, and what
 * runs beside it at start: the update check, the backup migration, the connectivity
 * receiver and crash reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndExitTest {
	/**
	 * The Robolectric application all the database paths, preferences, files and system services
	 * below are taken from.
	 */
	private final Application _app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		// Runs before every test, so each test begins with a first start.
		AppWithStandIns.freshProcess();
	}

	private MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView page = main.findViewById(R.id.tv_page_on_bar);
		// A page label with text is taken as the sign that the grid was drawn from the database;
		// tests start checking only after this.
		AppWithStandIns.await("the grid drawn from the database", () -> page.getText().length() > 0);
		return main;
	}

	private SQLiteDatabase database() {
		// Opened read-only for checks; callers close it with try-with-resources so the app's own
		// connection is left alone.
		return SQLiteDatabase.openDatabase(_app.getDatabasePath("settinginfo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private static String first(SQLiteDatabase db, String sql) {
		try (Cursor cursor = db.rawQuery(sql, null)) {
			// The result of moveToFirst is ignored, so a query with no rows makes getString throw
			// instead of returning null. The count(*) queries below always return one row.
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	@Test
	public void firstStartMakesTheDatabaseWithDefaultsAndShowsTheGridPages() {
		MainActivity main = start();

		assertEquals("1 / 4", ((TextView) main.findViewById(R.id.tv_page_on_bar)).getText().toString());
		try (SQLiteDatabase db = database()) {
			// Counts the expected tables in sqlite_master; 9 means all nine listed names exist.
			assertEquals("9", first(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN ('settingInfo', 'posSettingInfo',"
					+ " 'dvrInfo', 'camera', 'cloudInfo', 'vcmInfo', 'liveViewNetInfo', 'viewGroup', 'balanceInfo')"));
			// Joins the row count and five settings with '|' so one string checks them all: one
			// row, layout 2,4, then the values 1, 4, 70 and 99 for the next four columns in order.
			assertEquals("1|2,4|1|4|70|99", first(db, "SELECT count(*) || '|' || layoutstring || '|' || autoDisconnect3G || '|' || autoDisconnectWIFI"
					+ " || '|' || imageQuality || '|' || maxPresetNums FROM settingInfo"));
			assertEquals("1|1;1;1;1;0;0;0;0;0;0;", first(db, "SELECT count(*) || '|' || showPosInfoString FROM posSettingInfo"));
		}
		assertTrue(Settings.getInstance().getDvrList(0, false).isEmpty());
	}

	@Test
	public void firstRunOpensTheAddServerScreen() {
		MainActivity main = start();

		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		// Implicit intents have no component; they are skipped until the first explicit one. If
		// none comes, next turns null and the loop ends in a NullPointerException.
		while (next.intent.getComponent() == null) // the system's questions, e.g. to allow notifications
			next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddEditVigilServerActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(MainActivity.REQUEST_CODE_FOR_SERVER_CONFIGURATION, next.requestCode);
		// The default of true is returned when the flag is missing, so false here shows the first
		// start wrote it.
		assertFalse(_app.getSharedPreferences("3EVVAVIOViewStudio_FirstTime_Or_Not", 0).getBoolean("FIRST", true));
	}

	@Test
	public void exitAsksSavesAndEndsTheApp() {
		MainActivity main = start();
		// The layout is changed only in memory, so finding 2,3 in the database afterwards shows
		// the exit saved the settings.
		Settings.getInstance().setCurrentLayout("2,3");

		main.onBackPressed();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.messageExitApp), ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		confirm.findViewById(R.id.btn_yes).performClick();

		AppWithStandIns.await("the exit", main::isFinishing);
		// ShadowProcess records killProcess calls; this checks that the exit killed the app's own
		// process and did not only finish the activity.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		try (SQLiteDatabase db = database()) {
			assertEquals("2,3", first(db, "SELECT layoutstring FROM settingInfo"));
		}
	}

	@Test
	public void onAMobileNetworkTheStreamsStopAfterItsAutoDisconnectTime() {
		start();
		LibraryApp lib = Settings.getInstance().getLibApp(null);
		assertTrue(lib.getNetworkUtils().isMobileNetwork());

		// Together with the check after two more seconds, this bounds when the flag is set: after
		// 59 s and by 61 s on the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(lib._isAutoDisconnected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(lib._isAutoDisconnected);
		// Once the flag is set, isAutoDisconnect is expected to return false.
		assertFalse(lib.getNetworkUtils().isAutoDisconnect());
	}

	@Test
	public void theUpdateCheckFindsNoNewerVersionAndAsksNothing() {
		start();

		// No alert dialog at all after the start means the check found nothing newer to ask about.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theSettingsBackupMovesFromDcimToDownloadAtStart() throws Exception {
		// The old backup location under DCIM is filled with three known bytes before the start.
		File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "3xLogic/settinginfo.db");
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), new byte[]{1, 2, 3});
		File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "3xLogic/settinginfo.db");

		start();

		// The move runs in the background, so the test waits for the length of the file in
		// Download and then compares the bytes.
		AppWithStandIns.await("the copy in Download", () -> moved.length() == 3);
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
	}

	@Test
	public void aLostNetworkIsNoticedAndTold() {
		MainActivity main = start();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(_app, MainActivity.class);
		// The shadow activity manager lists no tasks unless some are set; here it reports the main
		// screen as the top activity.
		shadowOf((ActivityManager) _app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		boolean registered = false;
		// Passes if any registered receiver's filter has the connectivity action.
		for (ShadowApplication.Wrapper receiver : shadowOf(_app).getRegisteredReceivers())
			registered |= receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(registered);

		// A null active network makes the broadcast report no network.
		shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppWithStandIns.await("the no-network toast", () -> main.getString(R.string.library_NoNetwork).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCrashIsReportedOnThisMachine() throws Exception {
		Thread crashing = new Thread(() -> {
			// The exception is left uncaught so that the app's handler for uncaught exceptions
			// writes the report.
			throw new IllegalStateException("crash for the report");
		});
		crashing.start();
		// Joining makes sure the report has been written before the files are read.
		crashing.join();

		// listFiles returns null when the crash directory does not exist, which would end the test
		// with a NullPointerException on the next line.
		File[] reports = new File(_app.getFilesDir(), "crash").listFiles();
		// Exactly one report is expected, so the crash directory must hold no earlier file.
		assertEquals(1, reports.length);
		assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("crash for the report"));
	}
}
