/*
 * Tests playback reached three ways against DVR "front": the DVR menu's period dialog, a POS
 * search result, and the alarm dialog's thumbnail. Robolectric only records the activities an
 * activity starts. So waitForStart polls for the intent recorded by MainActivity or
 * PosSearchActivity, and start builds LibraryPlaybackActivity from that intent. waitForView
 * advances the main looper 100 ms on each poll, so posted frames reach the view. The step tests
 * read the frame index from the time label's trailing "n / total".
 */
package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvavio.library.R;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.playback.PlaybackView;
import com.evvavio.library.pos.PosSearchActivity;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.push.DialogShowAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Playback from the DVR menu's period dialog, from a POS transaction and the
 * alarm thumbnails, against the stand-in DVR "front".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlaybackTest {
	/**
	 * A new screen per test; closing it in stop also fails the test on a crashed app thread.
	 */
	private LiveScreen _screen;
	/**
	 * Added by a login against the DVR with this serial, then stored in the database.
	 */
	private VigilDvr _front;

	@Before
	public void start() throws Exception {
		_screen = new LiveScreen();
		_front = _screen.addDvr("VD20240001", "admin", "admin123");
		// the first start, with no server yet, opened the add-server screen
		while (shadowOf(_screen.main).getNextStartedActivity() != null) ;
	}

	@After
	public void stop() {
		// The alarm list is static and outlives the test, so it is emptied here before the next
		// test reads it.
		DialogShowAlarm._itemList.clear();
		_screen.close();
	}

	@Test
	public void playsAPeriodThenStepAndFastForwardEndAtTheLastFrame() {
		// Camera 1 over a ten-second period gives 10 frames, so the label ends at "10 / 10".
		LibraryPlaybackActivity screen = start(playbackDialog(1, "2024-01-15 10:00:00", "2024-01-15 10:00:09"));
		TextView time = screen.findViewById(R.id.tv_playback_time);
		TextView play = screen.findViewById(R.id.btn_play);
		// Any time inside the period means playback has begun.
		waitForView(() -> time.getText().toString().startsWith("2024-01-15 10:00:0"));
		// While playing, the button offers Pause.
		assertEquals("Pause", play.getText().toString());
		assertTrue(LiveScreen.shows(screen.findViewById(R.id.img_playback), LiveScreen.FRONT_COLORS[0]));

		_screen.click(play);
		assertEquals("Play", play.getText().toString());
		// Reads the index while paused, so the steps below are measured from a fixed frame.
		int frame = frame(time);
		_screen.click(screen.findViewById(R.id.btn_step_forward));
		// A step forward adds exactly one frame, and the step back returns to it.
		waitForView(() -> frame(time) == frame + 1);
		_screen.click(screen.findViewById(R.id.btn_step_back));
		waitForView(() -> frame(time) == frame);

		_screen.click(screen.findViewById(R.id.btn_fast_forward));
		// Fast forward runs to the last frame, then stops, so the button offers Play again.
		waitForView(() -> time.getText().toString().equals("2024-01-15 10:00:09   10 / 10"));
		assertEquals("Play", play.getText().toString());
		_screen.click(screen.findViewById(R.id.btn_step_forward));
		// Half a second gives any stray step time to show; the label must stay on the last frame.
		_screen.idle(500);
		assertEquals("2024-01-15 10:00:09   10 / 10", time.getText().toString());
	}

	@Test
	public void hdDecodesRawFramesSdShowsJpegSnapshotAndOtherCamera() {
		// Camera 2 over five seconds.
		LibraryPlaybackActivity screen = start(playbackDialog(2, "2024-01-15 08:00:00", "2024-01-15 08:00:04"));
		ImageView image = screen.findViewById(R.id.img_playback);
		TextView hd = screen.findViewById(R.id.btn_hd);
		waitForView(() -> picture(image) != null);
		// HD mode is on at first, and its frames arrive as RGB_565 bitmaps.
		assertTrue(PlaybackView.isHD());
		assertEquals(Bitmap.Config.RGB_565, picture(image).getConfig());

		_screen.click(hd);
		assertFalse(PlaybackView.isHD());
		assertEquals("SD", hd.getText().toString());
		// In SD the bitmap becomes ARGB_8888; the config is what tells the two sources apart.
		waitForView(() -> picture(image).getConfig() == Bitmap.Config.ARGB_8888);
		assertTrue(LiveScreen.shows(image, LiveScreen.FRONT_COLORS[1]));
		_screen.click(hd);
		// Switching back returns to RGB_565 frames of the same camera.
		waitForView(() -> picture(image).getConfig() == Bitmap.Config.RGB_565);
		assertTrue(LiveScreen.shows(image, LiveScreen.FRONT_COLORS[1]));

		_screen.click(screen.findViewById(R.id.btn_snapshot));
		assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
		// The file name starts with the camera's name and the digits of the shown time, and
		// exactly one file must match.
		String[] saved = new File(Settings.getInstance().getImagePath()).list((dir, name) -> name.startsWith("Till_2024011508000"));
		assertEquals(1, saved.length);

		// Another camera of the DVR, from the time shown, replaces this screen.
		_screen.click(screen.findViewById(R.id.btn_camera));
		// The dialog lists the DVR's cameras; item 0 is camera number 1, as asserted below.
		AlertDialog cameras = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(cameras).clickOnItem(0);
		Intent other = waitForStart(screen);
		// The new playback replaces this one rather than stacking on it.
		assertTrue(screen.isFinishing());
		assertEquals("1", ((Camera) other.getSerializableExtra("Camera")).getNumber());
		// The other camera opens paused.
		assertTrue(other.getBooleanExtra("isPause", false));
	}

	@Test
	public void aPeriodWithoutRecordingOrOutOfOrderOrOverADaySaysSo() {
		// The start is after the end, so a toast refuses the period and nothing starts.
		playbackDialog(1, "2024-01-15 10:10:00", "2024-01-15 10:00:00");
		assertEquals("The start time is after the end time.", ShadowToast.getTextOfLatestToast());
		// One second over a day is already refused.
		playbackDialog(1, "2024-01-15 10:00:00", "2024-01-16 10:00:01");
		assertEquals("The time range must not exceed one day.", ShadowToast.getTextOfLatestToast());
		playbackDialog(4, "2024-01-15 10:00:00", "2024-01-15 10:10:00");
		// Camera 4 has nothing recorded then; the toast follows the DVR's answer, so the test
		// waits for it.
		_screen.waitFor(() -> "No recordings found.".equals(ShadowToast.getTextOfLatestToast()));
		// The refused periods must start no playback screen.
		assertNull(shadowOf(_screen.main).getNextStartedActivity());
	}

	@Test
	public void posSearchFindsATransactionAndPlaysItBack() {
		// These settings are applied to the POS rows, which is checked at the "Bagel" row.
		Settings.getInstance().setFontSize(20);
		Settings.getInstance().setFontColor(0x00FF00);
		_screen.dvrMenu(_front, com.evvavio.vigilclientview2.R.id.btn_pos);
		// The menu only records the intent, so PosSearchActivity is built from it.
		PosSearchActivity pos = Robolectric.buildActivity(PosSearchActivity.class, shadowOf(_screen.main).getNextStartedActivity()).setup().get();
		ListView list = pos.findViewById(R.id.lv_pos);
		// The unfiltered list holds four transactions.
		_screen.waitFor(() -> list.getAdapter().getCount() == 4);
		LinearLayout header = pos.findViewById(R.id.ll_pos_header);
		// One header per column, with Quantity first.
		assertEquals(4, header.getChildCount());
		assertEquals("Quantity", ((TextView) header.getChildAt(0)).getText().toString());

		((EditText) pos.findViewById(R.id.et_pos_search)).setText("bagel");
		_screen.click(pos.findViewById(R.id.btn_pos_search));
		_screen.waitFor(() -> list.getAdapter().getCount() == 1);
		// getView builds the row the adapter shows, and child 1 holds the item text.
		LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
		TextView item = (TextView) row.getChildAt(1);
		assertEquals("Bagel", item.getText().toString());
		assertEquals(20f, item.getTextSize(), 0.1f);
		// The stored 0x00FF00 is drawn fully opaque as 0xFF00FF00.
		assertEquals(0xFF00FF00, item.getCurrentTextColor());

		((EditText) pos.findViewById(R.id.et_pos_search)).setText("caviar");
		_screen.click(pos.findViewById(R.id.btn_pos_search));
		// A search with no match shows the empty view.
		_screen.waitFor(() -> pos.findViewById(R.id.tv_pos_empty).isShown());
		((EditText) pos.findViewById(R.id.et_pos_search)).setText("bagel");
		_screen.click(pos.findViewById(R.id.btn_pos_search));
		// Searching again after the empty result brings the row back, and it can still be clicked.
		_screen.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// The click starts playback from PosSearchActivity, not MainActivity.
		LibraryPlaybackActivity screen = start(waitForStart(pos));
		TextView time = screen.findViewById(R.id.tv_playback_time);
		// The label shows the transaction's time as frame 6 of the 36 in its period.
		waitForView(() -> time.getText().toString().equals("2024-01-15 08:12:41   6 / 36"));
		assertTrue(LiveScreen.shows(screen.findViewById(R.id.img_playback), LiveScreen.FRONT_COLORS[1]));
	}

	@Test
	public void alarmRowShowsTheRecordedThumbnail() {
		AlarmHistoryItem alarm = new AlarmHistoryItem();
		// A kind-"0" alarm on camera 3 of this DVR, to be shown in the alarm dialog.
		alarm.setAlarmKind("0");
		alarm.setDvrSerialNo("VD20240001");
		alarm.setCamNum("3");
		alarm.setStartTime("2024-01-15 09:30:00");
		alarm.setStatus("2024-01-15 09:30:00");
		DialogShowAlarm._itemList.add(alarm);
		// The dialog reads its rows from the static list filled above.
		_screen.app.popAlarmDialog();
		ImageView image = _screen.latestDialog().findViewById(com.evvavio.vigilclientview2.R.id.img_view);
		ProgressBar wait = _screen.latestDialog().findViewById(com.evvavio.vigilclientview2.R.id.pb_wait);
		// The thumbnail is fetched on another thread, so the test waits for a bitmap.
		_screen.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// The progress bar goes away once the picture is in.
		assertEquals(ProgressBar.GONE, wait.getVisibility());
		assertTrue(LiveScreen.shows(image, LiveScreen.FRONT_COLORS[2]));
		// The thumbnail's name is serial, camera and start-time digits joined by underscores.
		String name = "VD20240001_3_20240115093000.jpg";
		assertTrue(_screen.lib().getThumbnailList().contains(name));
		// The thumbnail is both listed in LibraryApp and saved as a file.
		assertTrue(new File(GetThumbnailThread.getFilePath(), name).exists());
	}

	/** Waits for what the playback view shows: a single frame comes 100 ms after it is decoded. */
	private void waitForView(BooleanSupplier condition) {
		// Advancing the looper inside each poll runs the delayed posts that put decoded frames on
		// screen.
		_screen.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The DVR menu's Playback, a camera and a period, then OK. */
	private AlertDialog playbackDialog(int camera, String from, String to) {
		// Opens the period dialog from the DVR menu; the caller's camera is 1-based, while the
		// spinner is 0-based.
		_screen.dvrMenu(_front, com.evvavio.vigilclientview2.R.id.btn_play_back);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.sp_period_camera)).setSelection(camera - 1);
		((EditText) dialog.findViewById(R.id.et_period_from)).setText(from);
		((EditText) dialog.findViewById(R.id.et_period_to)).setText(to);
		// Goes through LiveScreen.click, which spaces clicks apart and runs the main thread after
		// OK.
		_screen.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		return dialog;
	}

	private LibraryPlaybackActivity start(AlertDialog periodDialog) {
		// Takes the intent MainActivity recorded after the period dialog's OK.
		return start(waitForStart(_screen.main));
	}

	private LibraryPlaybackActivity start(Intent intent) {
		// Fails early if the intent targets some other screen.
		assertEquals(LibraryPlaybackActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LibraryPlaybackActivity.class, intent).setup().get();
	}

	private Intent waitForStart(Activity from) {
		// Peek only polls; the get below then takes the intent off the queue.
		_screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static int frame(TextView time) {
		String text = time.getText().toString();
		// The number between the three spaces and " / " is the frame; for example, a label ending
		// "   6 / 36" gives 6.
		return Integer.parseInt(text.substring(text.lastIndexOf("   ") + 3, text.indexOf(" / ")));
	}

	private static Bitmap picture(ImageView image) {
		// Null until a bitmap is set, so waits can poll this before the first frame.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}
}
