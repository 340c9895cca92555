/*
 * Drives MainActivity's live grid through LiveScreen with the one DVR added in start, and checks
 * both what Settings stores and what each cell draws. Each test gets a new LiveScreen and closes
 * it in stop. Cells are found by index key on the current page only. Pictures are judged by a
 * pixel sampled against FRONT_COLORS, after waiting for each cell's first frame, because frames
 * are posted from app threads.
 */
package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.evvavio.library.live.VideoView;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The live grid: all cameras of a DVR, a camera dragged into a cell, pages, layouts, clearing, keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GridTest {
	/**
	 * A new screen per test; closing it in stop also fails the test if any app thread crashed.
	 */
	private LiveScreen _screen;
	/**
	 * The DVR as stored in Settings after its login; its camera list gives keys 1 to 4 in order,
	 * as the displayAll test asserts.
	 */
	private VigilDvr _front;

	@Before
	public void start() throws Exception {
		// The constructor launches MainActivity, so the DVR can only be added after it.
		_screen = new LiveScreen();
		_front = _screen.addDvr("VD20240001", "admin", "admin123");
	}

	@After
	public void stop() {
		// Runs even when a test fails, so the next test does not inherit the DVR connections or
		// the crash handler.
		_screen.close();
	}

	/**
	 * Each key must be on the current page: for any other key, cell returns null and the wait
	 * cannot succeed.
	 */
	private void waitForPictures(int... keys) {
		for (int key : keys)
			_screen.waitFor(() -> _screen.cell(key).hasFirstImageShown());
	}

	@Test
	public void displayAllShowsEachCameraInItsCellAndTheGridComesBackAtTheNextStart() throws Exception {
		_screen.dvrMenu(_front, R.id.btn_displayAll);
		// 4 cameras: layout 2 x 2, 32 slots make 8 pages
		assertEquals("2,2", Settings.getInstance().getCurrentLayout());
		// The label reads current page, then total pages.
		assertEquals("1 / 8", _screen.pageLabel());
		// Waits before any pixel check, since a cell stays blank until its first frame arrives.
		waitForPictures(1, 2, 3, 4);
		_screen.shot("displayAll");
		for (int key = 1; key <= 4; key++) {
			// Key k holds the camera at list index k - 1; for example, key 3 holds index 2 and
			// must show FRONT_COLORS[2].
			assertEquals(_front.getCameraList().get(key - 1), _screen.cell(key).getCamera());
			assertTrue("cell " + key, LiveScreen.shows(_screen.cell(key), LiveScreen.FRONT_COLORS[key - 1]));
		}

		// leaving saves the grid; the next start reads it back and shows it
		_screen.restart();
		assertEquals("2,2", Settings.getInstance().getCurrentLayout());
		// The saved map is keyed by cell key, so the fourth cell's camera comes back with its
		// name.
		assertEquals("Car Park", Settings.getInstance().getLiveViewNetInfoMap().get(4).getName());
		// The activity is new after the restart, so its cells load their pictures again.
		waitForPictures(4);
		assertTrue(LiveScreen.shows(_screen.cell(4), LiveScreen.FRONT_COLORS[3]));
	}

	@Test
	public void aCameraOfTheStripIsDraggedIntoACell() throws Exception {
		// Camera select opens the strip of the DVR's cameras above the grid.
		_screen.dvrMenu(_front, R.id.btn_cameraSelect);
		ViewGroup strip = _screen.main.findViewById(R.id.ll_cameras);
		assertEquals(4, strip.getChildCount());
		VideoView till = (VideoView) strip.getChildAt(1);
		// Runs queued main-thread work so the strip's views exist before the wait polls them.
		_screen.idle(0);
		_screen.waitFor(till::hasFirstImageShown);
		assertTrue(LiveScreen.shows(till, LiveScreen.FRONT_COLORS[1]));

		// long press, then the finger goes to the third cell and lets go
		till.performLongClick();
		VideoView cell = _screen.cell(3);
		// The third cell starts empty, so the camera asserted below can only come from the drop.
		assertNull(cell.getCamera());
		int[] from = new int[2];
		till.getLocationOnScreen(from);
		int[] to = new int[2];
		cell.getLocationOnScreen(to);
		// The drop point is the centre of the target cell in screen coordinates, the same space as
		// the down point.
		float x = to[0] + cell.getWidth() / 2f;
		float y = to[1] + cell.getHeight() / 2f;
		// All three events go to the pressed strip view: down just inside it, a move to the cell's
		// centre, then up there.
		till.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0] + 5, from[1] + 5, 0));
		till.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		till.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
		// The drop fills the cell and stores the same camera under key 3 in Settings.
		assertEquals("Till", cell.getCamera().getName());
		assertEquals(cell.getCamera(), Settings.getInstance().getLiveViewNetInfoMap().get(3));
		_screen.waitFor(cell::hasFirstImageShown);
		assertTrue(LiveScreen.shows(cell, LiveScreen.FRONT_COLORS[1]));
		_screen.shot("dragged");

		// a click elsewhere folds the strip away
		_screen.click(_screen.main.findViewById(R.id.btn_showBar));
		// A folded strip has a layout height of 0.
		assertEquals(0, _screen.main.findViewById(R.id.camera_list).getLayoutParams().height);
	}

	@Test
	public void eachLayoutSplitsThePagesAndPagingShowsTheNextCameras() throws Exception {
		_screen.dvrMenu(_front, R.id.btn_displayAll);
		// Each button pairs with its rows,columns and its page label for 32 slots: 1x2 gives 16
		// pages, 2x4 gives 4, 2x2 gives 8, and 2x3 rounds 32 / 6 up to 6.
		int[] buttons = {R.id.btn_layout12, R.id.btn_layout23, R.id.btn_layout24, R.id.btn_layout22};
		String[][] layouts = {{"1,2", "1 / 16"}, {"2,3", "1 / 6"}, {"2,4", "1 / 4"}, {"2,2", "1 / 8"}};
		for (int i = 0; i < buttons.length; i++) {
			// The layout dialog opens anew for each choice, and latestDialog returns it.
			_screen.click(_screen.main.findViewById(R.id.btn_layoutMode));
			_screen.click(_screen.latestDialog().findViewById(buttons[i]));
			assertEquals(layouts[i][0], Settings.getInstance().getCurrentLayout());
			assertEquals(layouts[i][1], _screen.pageLabel());
			String[] cells = layouts[i][0].split(",");
			// A page has one child per cell; for example, "2,3" gives 6.
			assertEquals(Integer.parseInt(cells[0]) * Integer.parseInt(cells[1]), _screen.page().getChildCount());
		}

		// 1 x 2: the second page holds the cameras of keys 3 and 4
		_screen.click(_screen.main.findViewById(R.id.btn_layoutMode));
		_screen.click(_screen.latestDialog().findViewById(R.id.btn_layout12));
		ViewPager pager = _screen.main.findViewById(R.id.viewpager);
		// Item 1 is the second page, shown as "2 / 16".
		pager.setCurrentItem(1);
		_screen.idle(0);
		assertEquals("2 / 16", _screen.pageLabel());
		waitForPictures(3, 4);
		assertTrue(LiveScreen.shows(_screen.cell(3), LiveScreen.FRONT_COLORS[2]));
		// Key 1 lives on the first page, so it is not found here.
		assertNull(_screen.cell(1));
	}

	@Test
	public void clearAllEmptiesTheGridAndItsSavedCells() throws Exception {
		_screen.dvrMenu(_front, R.id.btn_displayAll);
		waitForPictures(1);
		// Clear all asks first; only the dialog's Yes clears.
		_screen.click(_screen.main.findViewById(R.id.btn_clearall));
		_screen.click(_screen.latestDialog().findViewById(R.id.btn_yes));
		assertTrue(Settings.getInstance().getLiveViewNetInfoMap().isEmpty());
		// Clearing also resets the layout to 2x4, which gives 4 pages.
		assertEquals("2,4", Settings.getInstance().getCurrentLayout());
		assertEquals("1 / 4", _screen.pageLabel());
		assertNull(_screen.cell(1).getCamera());
		// An empty cell draws black.
		assertTrue(LiveScreen.shows(_screen.cell(1), 0x000000));
		// The emptied map is saved, so it stays empty after a new start.
		_screen.restart();
		assertTrue(Settings.getInstance().getLiveViewNetInfoMap().isEmpty());
	}

	@Test
	public void aLongPressShowsTheCameraInfoAndOpensNothing() throws Exception {
		_screen.dvrMenu(_front, R.id.btn_displayAll);
		waitForPictures(2);
		// a DVR named apart from its site shows the site too
		_front.setDvrName("Pier Seven");
		// Held 800 ms, longer than the platform's long-press timeout, so this is a long press and
		// not a tap.
		_screen.touch(_screen.cell(2), 800);
		// The toast puts the DVR's name first and the site's name in brackets.
		assertEquals("Pier Seven(Front Store)", ShadowToast.getTextOfLatestToast());
		// A long press must not open a camera screen.
		assertNull(shadowOf(_screen.main).getNextStartedActivity());
	}

	@Test
	public void theVolumeKeysSetTheLiveAudioVolume() {
		AudioManager audio = (AudioManager) _screen.main.getSystemService(Context.AUDIO_SERVICE);
		// Five leaves room both ways, so each key press visibly moves the volume by one.
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// True means the activity consumed the key; one down takes 5 to 4.
		assertTrue(_screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(_screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Two ups from 4 give 6.
		assertTrue(_screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
