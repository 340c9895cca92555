package com.evvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.ViewLiteUtils;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.Utils;
import com.evvavio.library.live.VideoView;
import com.evvavio.library.setting.Settings;
import com.evvavio.live.MainActivity;
import com.evvavio.push.AlarmHistoryActivity;
import com.evvavio.push.DialogShowAlarm;
import com.evvavio.stubs.dvr.DvrStandIn;
import com.evvavio.stubs.servers.StandInServers;
import com.evvavio.vcm.TreeElement;
import com.evvavio.vigilclientview2.VigilClientApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * The app as its launcher starts it (initialised, stored settings read, an FCM token), with the
 * stand-in DVRs, VCM, cloud and push servers of stubs/ running and the JVM proxy pointing at them;
 * and the steps the screen tests share.
 */
public final class AppWithStandIns implements Closeable {
	public static final String TOKEN = "screens-test-token";
	public final VigilClientApp app;
	public final DvrStandIn dvrs;
	public final StandInServers servers;

	private AppWithStandIns() throws IOException {
		freshProcess();
		dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true);
		// the Vigil Connect lookups go to the stand-in DVR "front", which knows every alias
		servers = StandInServers.startAll(new File("stubs"), 0, 0, dvrs::port, dvrs.port("VD20240001"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servers.web.getPort()));
		System.setProperty("javax.net.ssl.trustStore", new File("stubs/crs-standin.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		app = restart();
		SPUtils.getInstance().clear();
		ViewLiteUtils.mFcmTokenNew = TOKEN;
		// the double-tap guard keeps the last tap time of an earlier test, whose clock ran apart
		Utils.isFastDoubleClick();
	}

	public static AppWithStandIns start() throws IOException {
		return new AppWithStandIns();
	}

	/** The app's singletons live as long as the JVM, which outlives a test: a start drops them. */
	public static void freshProcess() {
		try {
			for (String name : new String[] {"_instance", "_libApp"}) {
				Field field = Settings.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
			// the process's FCM instance, and the few times a process fetches the token
			Field field = FirebaseInstanceId.class.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
			// an earlier test's screens stay registered, and its main-thread delivery may have ended with
			// the looper's queue dropped, which stalls every later delivery: a process starts a bus of its own
			field = EventBus.class.getDeclaredField("defaultInstance");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ViewLiteUtils.getFcmCount = 0;
		VideoView._isRefreshing = false;
		MainActivity._alarmMessage = null;
		DialogShowAlarm._itemList.clear();
		AlarmHistoryActivity._isLoading = false;
		AlarmHistoryActivity._isToRefreshData = true;
		AlarmHistoryActivity._chosenItem = null;
	}

	/** The app started again: everything it knows comes from its database. */
	public static VigilClientApp restart() {
		VigilClientApp app = (VigilClientApp) RuntimeEnvironment.getApplication();
		app.initialize(Robolectric.buildActivity(LibraryStopAppActivity.class).setup().get());
		new DatabaseHelper(app).readAllSettings();
		return app;
	}

	@Override
	public void close() {
		servers.close();
		dvrs.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** Runs the main thread, which the app's network threads post to, until done holds (30 s at most). */
	public static void await(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for this toast text. */
	public static void awaitToast(String text) {
		await("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a dialog with this view to show; returns it. */
	public static Dialog awaitDialogWith(int viewId) {
		await("a dialog with view " + viewId, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The screen from started next, checked to be type, created and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Taps the button id of the dialog shown last. */
	public static void tapInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the node of the VCM tree with this caption. */
	public static void tapNode(ListView nodes, String caption) {
		for (int i = 0; i < nodes.getAdapter().getCount(); i++) {
			if (caption.equals(((TreeElement) nodes.getAdapter().getItem(i)).getCaption())) {
				nodes.performItemClick(null, i, i);
				return;
			}
		}
		fail("no node " + caption);
	}

	/** Lets the app's double-tap guard (Utils.isFastDoubleClick) pass the next tap. */
	public static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
