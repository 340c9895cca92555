/*
 * Opens the app the way a tapped link would, and checks where the link's DVR, camera and mode
 * lead. A VIEW intent carrying the link starts the main screen, which is expected to start
 * RunFromURLActivity; that activity logs in to the DVR and starts either the live view or
 * playback. Results are then passed back by hand along the same chain, since Robolectric does not
 * deliver them itself. The link points at VD20240001 on the loopback host and asks for camera 1;
 * each test adds the rest of the query.
 */
package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.vigilclientview2.RunFromURLActivity;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/**
 * A link opens the app's main screen, which logs in to the DVR of the link (adding it) and
 * opens its live view or its playback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunFromUrlTest {
	/**
	 * Recreated for each test; it serves the DVRs that the link's port points at.
	 */
	private LiveScreen _screen;
	/**
	 * The part shared by every link in these tests; it has no username or mode, and each test
	 * appends them.
	 */
	private String _link;

	@Before
	public void start() throws Exception {
		_screen = new LiveScreen();
		// The port comes from the DVR served for VD20240001, so the dvrid parameter reaches that
		// DVR on the loopback host.
		_link = "viewlite://open?vigilconnect=0&dvrid=127.0.0.1:" + _screen.dvrs.port("VD20240001") + "&password=admin123&camera=1";
	}

	@After
	public void stop() {
		_screen.close();
	}

	@Test
	public void liveLinkAddsTheDvrAndOpensItsLiveViewThenShowsAllItsCameras() {
		MainActivity main = open(_link + "&username=admin&mode=0&displayAll=1");
		// Taken with getNextStartedActivity, which removes it from the list, so later waits see
		// only activities started after it.
		Intent urlIntent = shadowOf(main).getNextStartedActivity();
		RunFromURLActivity url = run(urlIntent);
		Intent live = waitForStart(url);
		assertEquals(LibraryFullSizeLiveViewActivity.class.getName(), live.getComponent().getClassName());
		// Camera 1 of the link comes back as the number of the Camera extra, as a String.
		assertEquals("1", ((Camera) live.getSerializableExtra("Camera")).getNumber());
		// Local server list 0 holds the DVR after the link, which shows the link added it.
		assertEquals("VD20240001", Settings.getInstance().getDvrList(0, false).get(0).getSerial());

		// Back from the live view: the main screen shows all cameras of the DVR.
		shadowOf(url).receiveResult(live, Activity.RESULT_OK, null);
		assertTrue(url.isFinishing());
		shadowOf(main).receiveResult(urlIntent, Activity.RESULT_OK, shadowOf(url).getResultIntent());
		// The result received from RunFromURLActivity switches the main screen to a 2,2 layout,
		// the step behind showing all of the DVR's cameras.
		assertEquals("2,2", Settings.getInstance().getCurrentLayout());
	}

	@Test
	public void playbackLinkOpensThePeriodAndALinkWithoutUserIsRefused() {
		// Mode 1 asks for playback; the start and end in the link are nine seconds apart, and the
		// test expects a total extra of 10 for them.
		MainActivity main = open(_link + "&username=admin&mode=1&start=2024-01-15%2010:00:00&end=2024-01-15%2010:00:09");
		RunFromURLActivity url = run(shadowOf(main).getNextStartedActivity());
		Intent playback = waitForStart(url);
		assertEquals(LibraryPlaybackActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(10, playback.getIntExtra("total", 0));

		// The link is handed through the static _uri instead of an intent; it has no username, so
		// the activity shows a toast and finishes.
		RunFromURLActivity._uri = Uri.parse(_link + "&mode=0");
		url = Robolectric.buildActivity(RunFromURLActivity.class).setup().get();
		assertEquals("The link is not valid.", ShadowToast.getTextOfLatestToast());
		assertTrue(url.isFinishing());
	}

	/** The link as the system hands it to the app: a VIEW intent the manifest routes to the main screen. */
	private MainActivity open(String link) {
		VigilClientApp app = _screen.app;
		// Limiting the intent to the app's own package keeps activities of other apps out of the
		// resolution.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
		// Checks the manifest: the VIEW intent must resolve to the main screen before it is used
		// to build one.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		// Starting RunFromURLActivity can take a moment, so the helper waits on peek, which leaves
		// the intent in place for the caller to take.
		_screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return main;
	}

	private RunFromURLActivity run(Intent intent) {
		// Fails the test if the main screen started anything other than RunFromURLActivity.
		assertEquals(RunFromURLActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RunFromURLActivity.class, intent).setup().get();
	}

	private Intent waitForStart(Activity from) {
		_screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// Unlike the peek above, getNextStartedActivity removes the intent, so a second call waits
		// for another activity to start.
		return shadowOf(from).getNextStartedActivity();
	}
}
