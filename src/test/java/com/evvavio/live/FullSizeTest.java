package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavio.library.live.FullSizeLiveView;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.local.ImageListActivity;
import com.evvavio.vigilclientview2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** One camera large: the full-size screen a tapped cell opens, and the full-size view in place of a 1 x 1 grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FullSizeTest {
	private LiveScreen _screen;

	@Before
	public void start() throws Exception {
		_screen = new LiveScreen();
	}

	@After
	public void stop() {
		_screen.close();
	}

	private void waitForStream(FullSizeLiveView view, String codec) {
		_screen.waitFor(() -> view.hasFirstImageShown()
				&& ((TextView) view.findViewById(R.id.tv_fullCameraName)).getText().toString().endsWith(codec));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aTappedCellOpensTheCameraFullSizeWithItsStreamOtherCamerasAndASnapshot() throws Exception {
		ActivityController<LibraryFullSizeLiveViewActivity> full = openFullSize(2);
		Intent intent = full.getIntent();
		assertEquals("Till", ((Camera) intent.getSerializableExtra("Camera")).getName());
		FullSizeLiveView view = fullSizeView(full);
		// the DVR's H.264 stream, decoded: the camera's colour, its size, codec, time and rate
		waitForStream(view, "H.264");
		assertEquals("Till (320 X 240)   H.264", text(view, R.id.tv_fullCameraName));
		// the rate comes after a second of stream
		_screen.waitFor(() -> text(view, R.id.tv_fullTime).endsWith("kbps )"));
		assertTrue(text(view, R.id.tv_fullTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d   \\( \\d+FPS +\\d+kbps \\)"));
		assertTrue(LiveScreen.shows(view.findViewById(R.id.img_fullLive), LiveScreen.FRONT_COLORS[1]));
		assertTrue(view.findViewById(R.id.btn_sdHd).isEnabled());
		LiveScreen.shot("fullSize", full.get().getWindow().getDecorView());

		// the till's POS lines from the DVR over the picture
		_screen.click(view.findViewById(R.id.btn_pos));
		_screen.waitFor(() -> text(view, R.id.tv_pos).contains("Newspaper"));
		// the columns the POS settings show, under their header
		assertTrue(text(view, R.id.tv_pos).matches("(?s)quantity +item +value_num +value_char *\n1 +Coffee +2\\.50 +CASH .*"));
		// in the stored size, in pixels, a POS line to a line
		TextView pos = view.findViewById(R.id.tv_pos);
		assertEquals(Settings.getInstance().getFontSize(), pos.getTextSize(), 0.01);
		assertEquals(pos.getText().toString().split("\n").length, pos.getLayout().getLineCount());

		// the next camera of the DVR
		_screen.click(view.findViewById(R.id.btn_nextCamera));
		assertEquals("Stock Room", view.getCamera().getName());
		waitForStream(view, "H.264");
		assertTrue(LiveScreen.shows(view.findViewById(R.id.img_fullLive), LiveScreen.FRONT_COLORS[2]));

		// SD: the sub-stream
		_screen.click(view.findViewById(R.id.btn_sdHd));
		assertTrue(view.getCamera().isSubstream());
		waitForStream(view, "H.264");
		assertEquals("SD", text(view, R.id.btn_sdHd));

		// the network goes, the stream stops; it comes back, and so does the stream
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent();
		shadowOf((ActivityManager) _screen.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ConnectivityManager network = (ConnectivityManager) _screen.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		_screen.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		_screen.idle(0);
		assertEquals("No network connection.", text(view, R.id.tv_signalLoss));
		Drawable stopped = ((ImageView) view.findViewById(R.id.img_fullLive)).getDrawable();
		shadowOf(network).setActiveNetworkInfo(LiveScreen.WIFI);
		_screen.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		_screen.waitFor(() -> ((ImageView) view.findViewById(R.id.img_fullLive)).getDrawable() != stopped);
		assertEquals(View.GONE, view.findViewById(R.id.tv_signalLoss).getVisibility());

		// a snapshot goes to the image folder, and the saved images list it
		File dir = new File(Settings.getInstance().getImagePath());
		_screen.click(view.findViewById(R.id.btn_snapshot));
		String[] saved = dir.list((d, name) -> name.startsWith("Stock_Room_") && name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		ImageListActivity list = Robolectric.setupActivity(ImageListActivity.class);
		RecyclerView images = list.findViewById(R.id.listView);
		_screen.waitFor(() -> images.getAdapter().getItemCount() == 1);

		// full screen hides the bars, a tap on the picture brings them back
		_screen.click(view.findViewById(R.id.btn_right2));
		assertEquals(View.GONE, view.findViewById(R.id.ll_fullTopBar).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.hsv_fullToolbar).getVisibility());
		_screen.click(view.findViewById(R.id.img_fullLive));
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_fullTopBar).getVisibility());
		_screen.click(view.findViewById(R.id.btn_back));
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
	}

	/** The stand-in DVR "front" on all cells, and the full-size screen a tap on the cell of this key opens. */
	private ActivityController<LibraryFullSizeLiveViewActivity> openFullSize(int indexKey) throws Exception {
		VigilDvr front = _screen.addDvr("VD20240001", "admin", "admin123");
		_screen.dvrMenu(front, R.id.btn_displayAll);
		_screen.waitFor(() -> _screen.cell(indexKey).hasFirstImageShown());
		_screen.touch(_screen.cell(indexKey), 0);
		Intent intent = shadowOf(_screen.main).getNextStartedActivity();
		assertEquals(LibraryFullSizeLiveViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LibraryFullSizeLiveViewActivity.class, intent).setup();
	}

	private static FullSizeLiveView fullSizeView(ActivityController<LibraryFullSizeLiveViewActivity> full) {
		return (FullSizeLiveView) ((ViewGroup) full.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void talkSendsTheMicrophoneToTheDvrOnceAllowedUntilPressedAgain() throws Exception {
		// a microphone that gives 8 kHz 16-bit samples in real time
		AtomicReference<AudioRecord> mic = new AtomicReference<>();
		ShadowAudioRecord.AudioRecordSource voice = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> {
			mic.set(record);
			return voice;
		});
		ActivityController<LibraryFullSizeLiveViewActivity> full = openFullSize(1);
		FullSizeLiveView view = fullSizeView(full);
		View talk = view.findViewById(R.id.btn_audioTalk);
		assertEquals(View.VISIBLE, talk.getVisibility());

		// the microphone is asked for first (request 101); once allowed, the voice goes to the DVR
		_screen.click(talk);
		assertEquals(101, shadowOf(full.get()).getLastRequestedPermission().requestCode);
		shadowOf(_screen.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		full.get().onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_audioTalk).getVisibility());
		_screen.waitFor(() -> _screen.dvrs.talkBytes("VD20240001") > 0);

		// pressed again, the talk ends and lets the microphone go
		_screen.click(talk);
		assertEquals(View.GONE, view.findViewById(R.id.ll_audioTalk).getVisibility());
		_screen.waitFor(() -> mic.get().getState() == AudioRecord.STATE_UNINITIALIZED);
		long sent = _screen.dvrs.talkBytes("VD20240001");
		_screen.idle(300);
		assertEquals(sent, _screen.dvrs.talkBytes("VD20240001"));

		// the next camera cannot talk
		_screen.click(view.findViewById(R.id.btn_nextCamera));
		assertEquals(View.GONE, talk.getVisibility());
		full.pause().stop().destroy();
	}

	@Test
	public void aSingleCameraShowsFullSizeInPlaceWhoseToolbarActsOnTheMainScreen() throws Exception {
		VigilDvr old = _screen.addDvr("VD20100003", "admin", "old");
		_screen.dvrMenu(old, R.id.btn_displayAll);
		assertEquals("1,1", Settings.getInstance().getCurrentLayout());
		waitForStream(findFullSize(), "H.264");

		// at the next start the saved 1 x 1 layout shows the camera full size again
		_screen.restart();
		old = Settings.getInstance().getDvrList(0, false).get(0);
		FullSizeLiveView view = findFullSize();
		waitForStream(view, "H.264");
		assertTrue(LiveScreen.shows(view.findViewById(R.id.img_fullLive), 0xA040A0));
		assertEquals(View.GONE, _screen.main.findViewById(R.id.include_mainTool).getVisibility());
		_screen.shot("oneByOne");

		// the top bar's full-screen button hides every bar; a tap on the picture shows them again
		_screen.click(view.findViewById(R.id.btn_right2));
		assertEquals(View.GONE, view.findViewById(R.id.ll_fullTopBar).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.hsv_fullToolbar).getVisibility());
		_screen.click(view.findViewById(R.id.img_fullLive));
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_fullTopBar).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.hsv_fullToolbar).getVisibility());

		// toolbar entries: view groups open their screen, layout 2 x 2 leaves the full size
		_screen.click(view.findViewById(R.id.btn_fullViewGroup));
		assertEquals(ViewGroupActivity.class.getName(), shadowOf(_screen.main).getNextStartedActivity().getComponent().getClassName());
		_screen.click(view.findViewById(R.id.btn_fullLayout));
		_screen.click(_screen.latestDialog().findViewById(R.id.btn_layout22));
		assertEquals(View.GONE, view.getVisibility());
		assertEquals("1 / 8", _screen.pageLabel());
		_screen.waitFor(() -> _screen.cell(1).hasFirstImageShown());
		assertTrue(LiveScreen.shows(_screen.cell(1), 0xA040A0));

		// the main screen's full-screen button and its way back
		_screen.click(_screen.main.findViewById(R.id.btn_right2));
		assertEquals(View.GONE, _screen.main.findViewById(R.id.include_mainTopBar).getVisibility());
		assertEquals(View.VISIBLE, _screen.main.findViewById(R.id.btn_showBar).getVisibility());
		_screen.click(_screen.main.findViewById(R.id.btn_showBar));
		assertEquals(View.VISIBLE, _screen.main.findViewById(R.id.include_mainTopBar).getVisibility());

		// back in 1 x 1, clear all from the full-size toolbar
		_screen.dvrMenu(old, R.id.btn_displayAll);
		assertEquals(View.VISIBLE, view.getVisibility());
		_screen.click(view.findViewById(R.id.btn_fullClearAll));
		_screen.click(_screen.latestDialog().findViewById(R.id.btn_yes));
		assertEquals(View.GONE, view.getVisibility());
		assertEquals("2,4", Settings.getInstance().getCurrentLayout());
		assertTrue(Settings.getInstance().getLiveViewNetInfoMap().isEmpty());

		// without a live stream to be had, the DVR's JPEG pictures
		old.setLivePort("1");
		_screen.dvrMenu(old, R.id.btn_displayAll);
		waitForStream(view, "JPEG");
		assertEquals("Counter (320 X 240)   JPEG", text(view, R.id.tv_fullCameraName));
		assertTrue(LiveScreen.shows(view.findViewById(R.id.img_fullLive), 0xA040A0));
		assertFalse(view.findViewById(R.id.btn_sdHd).isEnabled());
	}

	private FullSizeLiveView findFullSize() {
		ViewGroup container = _screen.main.findViewById(R.id.view_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof FullSizeLiveView)
				return (FullSizeLiveView) container.getChildAt(i);
		}
		throw new AssertionError("no full-size view");
	}
}
