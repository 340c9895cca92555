/*
 * Drives the live screen through relay switching and the two kinds of automatic stream stop,
 * checking each stop and each resume on the screen. Each test gets a new LiveScreen in start, with
 * the front DVR VD20240001 added, and close in stop ends it, so no state passes between tests. A
 * stopped stream is detected by keeping a cell's current Bitmap and checking later that the same
 * object is still shown. A resumed stream is detected by a different Bitmap object, or by the cell
 * showing an expected colour.
 */
package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvavio.library.live.FullSizeLiveView;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The DVR's relays switched from the main screen, and streams stopped by the auto and relay disconnects, then resumed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RelayAndDisconnectTest {
	/**
	 * Built again before every test and closed after it; every step below goes through it.
	 */
	private LiveScreen _screen;
	/**
	 * The DVR added in start under serial VD20240001 with user admin; its menu is opened for the
	 * relay list and the display-all command.
	 */
	private VigilDvr _front;

	@Before
	public void start() throws Exception {
		_screen = new LiveScreen();
		_front = _screen.addDvr("VD20240001", "admin", "admin123");
	}

	@After
	public void stop() {
		_screen.close();
	}

	@Test
	public void theDvrsRelaysAreListedAndSwitchedOnTheDvr() {
		// Opening the relay entry of the DVR's menu shows the relay list container on the main
		// screen, which starts out hidden.
		_screen.dvrMenu(_front, R.id.btn_relay);
		View list = _screen.main.findViewById(R.id.ll_relayListContainer);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The relay rows arrive from the DVR after the list is shown, so the test waits for the
		// Siren row before it looks up the Door row.
		_screen.waitFor(() -> LiveScreen.findText(list, "Siren") != null);
		assertNotNull(LiveScreen.findText(list, "Door"));
		// A relay row is the parent of its name label; its second child is the TextView that shows
		// ON or OFF and takes the click that switches the relay.
		ViewGroup door = (ViewGroup) LiveScreen.findText(list, "Door").getParent();
		_screen.click(door.getChildAt(1));
		// The label changes only once the DVR has answered, so the test waits for ON instead of
		// asserting it right after the click.
		_screen.waitFor(() -> "ON".equals(((android.widget.TextView) door.getChildAt(1)).getText().toString()));

		// Back closes the list; shown again, it reads the relay's state from the DVR
		_screen.main.onBackPressed();
		// Back hides the list instead of closing the screen.
		assertEquals(View.GONE, list.getVisibility());
		_screen.dvrMenu(_front, R.id.btn_relay);
		_screen.waitFor(() -> LiveScreen.findText(list, "Door") != null);
		// The rows are built anew when the list opens again, so the Door row is looked up again;
		// the earlier row object would no longer be the shown one.
		ViewGroup doorAgain = (ViewGroup) LiveScreen.findText(list, "Door").getParent();
		// ON here can only come from the DVR, since the list was rebuilt, which proves the first
		// click switched the relay on the DVR itself.
		_screen.waitFor(() -> "ON".equals(((android.widget.TextView) doorAgain.getChildAt(1)).getText().toString()));
		_screen.click(doorAgain.getChildAt(1));
		_screen.waitFor(() -> "OFF".equals(((android.widget.TextView) doorAgain.getChildAt(1)).getText().toString()));
	}

	@Test
	public void theAutoDisconnectStopsTheStreamsAndTheServerMenuResumesThem() {
		_screen.dvrMenu(_front, R.id.btn_displayAll);
		// Frames must be arriving on cell 1 before the stop, or an unchanged image later would
		// prove nothing.
		_screen.waitFor(() -> _screen.cell(1).hasFirstImageShown());
		// what the auto-disconnect timer does when its time is up
		_screen.lib()._isAutoDisconnected = true;
		_screen.lib().getHandlerForMainActivity().sendEmptyMessage(3);
		// The short idle lets the stop take effect before the image is kept; 1200 ms later the
		// same Bitmap object must still be shown, meaning no frame arrived in between.
		_screen.idle(100);
		Bitmap stopped = _screen.cell(1).getCurrentImage();
		_screen.idle(1200);
		assertSame(stopped, _screen.cell(1).getCurrentImage());
		assertNotNull(LiveScreen.findText(_screen.cell(1), "Disconnected automatically."));

		// the server menu asks to reconnect; yes shows the cameras again
		_screen.dvrMenu(_front, R.id.btn_displayAll);
		// While the auto-disconnect flag is set, the display-all entry asks before reconnecting,
		// and the test takes the latest alert dialog as that question.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		_screen.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		// Answering yes clears the flag at once, before any frame arrives.
		assertFalse(_screen.lib()._isAutoDisconnected);
		// Both conditions are needed: a shown first image alone could still be the frozen frame
		// kept before.
		_screen.waitFor(() -> _screen.cell(1).hasFirstImageShown() && _screen.cell(1).getCurrentImage() != stopped);
		assertTrue(LiveScreen.shows(_screen.cell(1), LiveScreen.FRONT_COLORS[0]));
	}

	@Test
	public void relayCamerasStopAfterTheRelayPeriodAndThePlayButtonsResumeThem() throws Exception {
		// the back DVR, added by its Vigil Connect alias, is reached through the relay address the lookup gives
		VigilDvr back = _screen.addDvrByAlias("BACKYARD", "Back Yard", "admin", "yard");
		// The alias lookup is expected to give the loopback host with the DVR's live port, behind
		// a [T] prefix, as the traversal address.
		assertEquals("[T]127.0.0.1:" + back.getLivePort(), back.getTraversalIp());
		_screen.dvrMenu(back, R.id.btn_displayAll);
		_screen.waitFor(() -> _screen.cell(2).hasFirstImageShown());
		assertTrue(LiveScreen.shows(_screen.cell(2), 0x20A0A0));
		// Advancing the main looper's clock by five minutes passes the relay period; the short
		// idle afterwards lets the stop show on the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		_screen.idle(100);
		assertTrue(_screen.lib().isRelayDisconnect());
		View play = _screen.main.findViewById(R.id.relay_play_btn);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertNotNull(LiveScreen.findText(_screen.cell(2), "Relay view disconnected automatically."));
		// Kept so the later wait can tell a fresh frame from the frame left on screen when the
		// stream stopped.
		Bitmap stopped = _screen.cell(2).getCurrentImage();
		_screen.click(play);
		// The play button hides and the relay-disconnect flag clears as soon as it is clicked,
		// before any new frame arrives.
		assertEquals(View.GONE, play.getVisibility());
		assertFalse(_screen.lib().isRelayDisconnect());
		_screen.waitFor(() -> _screen.cell(2).getCurrentImage() != stopped);

		// a relay camera full size stops too; its own play button resumes its stream
		VigilDvr old = _screen.addDvr("VD20100003", "admin", "old");
		// Setting a traversal address with no [T] prefix makes this DVR a relay camera as well; it
		// opens in a full-size view instead of the grid.
		old.setTraversalIp("127.0.0.1:" + old.getLivePort());
		_screen.dvrMenu(old, R.id.btn_displayAll);
		// The full-size view is looked for right after the menu click; findFullSize fails at once
		// if the container holds none.
		FullSizeLiveView full = findFullSize();
		_screen.waitFor(full::hasFirstImageShown);
		// The img_safe view is expected to be visible on a relay camera's full-size view.
		assertEquals(View.VISIBLE, full.findViewById(R.id.img_safe).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		_screen.idle(100);
		assertNotNull(LiveScreen.findText(full, "Relay view disconnected automatically."));
		// The full-size view has its own resume button, separate from the main screen's
		// relay_play_btn.
		_screen.click(full.findViewById(R.id.btn_relayResume));
		assertEquals(View.GONE, full.findViewById(R.id.tv_signalLoss).getVisibility());
		_screen.waitFor(full::hasFirstImageShown);
		assertTrue(LiveScreen.shows(full.findViewById(R.id.img_fullLive), 0xA040A0));
	}

	/**
	 * Returns the first child of the main screen's view container that is a FullSizeLiveView, and
	 * fails the test with an AssertionError if there is none.
	 */
	private FullSizeLiveView findFullSize() {
		ViewGroup container = _screen.main.findViewById(R.id.view_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof FullSizeLiveView)
				return (FullSizeLiveView) container.getChildAt(i);
		}
		throw new AssertionError("no full-size view");
	}
}
