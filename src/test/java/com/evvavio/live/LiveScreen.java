package com.evvavio.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvavio.AppWithStandIns;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LoginDvrServerThread;
import com.evvavio.library.live.LiveViewContainer;
import com.evvavio.library.live.VideoView;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.stubs.dvr.DvrStandIn;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The main screen started as the launcher starts it, with the stand-in DVRs of
 * stubs/data/dvr.properties, and what the live-view tests do on it.
 */
final class LiveScreen {
	/** Colours of the stand-in DVR "front"'s cameras 1 to 4. */
	static final int[] FRONT_COLORS = {0xC03030, 0x30A040, 0x3050C0, 0xC0A020};
	static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
			true, NetworkInfo.State.CONNECTED);

	final DvrStandIn dvrs;
	final VigilClientApp app;
	ActivityController<MainActivity> controller;
	private volatile Throwable _crash;
	private final Thread.UncaughtExceptionHandler _crashHandler;
	MainActivity main;

	LiveScreen() throws Exception {
		AppWithStandIns.freshProcess();
		dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), true);
		app = (VigilClientApp) RuntimeEnvironment.getApplication();
		// a crash in the app's code fails the test (the app's own crash handler comes back after)
		_crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			for (StackTraceElement frame : e.getStackTrace()) {
				if (frame.getClassName().startsWith("com.evvavio."))
					_crash = e;
			}
		});
		app.getSharedPreferences("3EVVAVIOViewStudio_FirstTime_Or_Not", 0).edit().putBoolean("FIRST", false).commit();
		// on Wi-Fi, whose auto-disconnect comes after minutes
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(WIFI);
		startMain();
	}

	/** The launcher screen, shown and with its stored state drawn. */
	void startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle(1000);
		shadowOf(main).clearNextStartedActivities();
	}

	/** Leaving the app and starting it again in a new process: only the database stays. */
	void restart() throws Exception {
		controller.pause().stop().destroy();
		AppWithStandIns.freshProcess();
		startMain();
	}

	void close() {
		try {
			controller.pause().stop().destroy();
		} catch (RuntimeException ignored) {
			// a test may have finished it
		}
		dvrs.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Thread.setDefaultUncaughtExceptionHandler(_crashHandler);
		try {
			AppWithStandIns.freshProcess();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (_crash != null)
			throw new AssertionError("a thread crashed", _crash);
	}

	LibraryApp lib() {
		return app.getLibraryApp();
	}

	/** Adds a stand-in DVR as the add-server screen does: a login in add mode, then the database. */
	VigilDvr addDvr(String serial, String user, String password) throws Exception {
		VigilDvr dvr = new VigilDvr();
		dvr.setIP("127.0.0.1");
		dvr.setPort(String.valueOf(dvrs.port(serial)));
		dvr.setDvrName("");
		dvr.setUserName(user);
		dvr.setPassword(password);
		return add(dvr);
	}

	/** The same by the DVR's Vigil Connect alias, which every stand-in DVR's HTTP port looks up. */
	VigilDvr addDvrByAlias(String alias, String name, String user, String password) throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(dvrs.port("VD20240001")));
		VigilDvr dvr = new VigilDvr();
		dvr.setIsVigilConnect(true);
		dvr.setAlias(alias);
		dvr.setDvrName(name);
		dvr.setUserName(user);
		dvr.setPassword(password);
		return add(dvr);
	}

	private VigilDvr add(VigilDvr dvr) throws Exception {
		LoginDvrServerThread login = new LoginDvrServerThread(lib(), dvr, new Handler(Looper.getMainLooper()), true, "1");
		login.start();
		login.join();
		idle(0);
		int index = Settings.getInstance().getDvrList(0, false).size() - 1;
		new CommonDatabase(main).addDvr(false, 0, index);
		return Settings.getInstance().getDvrList(0, false).get(index);
	}

	/** The DVR's menu from the server list, and one of its buttons. */
	void dvrMenu(VigilDvr dvr, int button) {
		app.showDvrMenu(main, dvr, 0);
		click(ShadowDialog.getLatestDialog().findViewById(button));
	}

	/** A click as a user makes it, a second after the last one (the app drops double clicks). */
	void click(View view) {
		AppWithStandIns.pause();
		assertTrue(view.performClick());
		idle(0);
	}

	Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the main thread, which the app's threads post to, for ms. */
	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		AppWithStandIns.await("the time", () -> System.currentTimeMillis() >= end);
	}

	void waitFor(BooleanSupplier condition) {
		AppWithStandIns.await("the screen", condition);
	}

	LiveViewContainer page() {
		return Settings.getInstance().getLiveViewContainer();
	}

	/** The cell of the current page with this key. */
	VideoView cell(int indexKey) {
		LiveViewContainer page = page();
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof VideoView && ((VideoView) page.getChildAt(i)).getIndexKey() == indexKey)
				return (VideoView) page.getChildAt(i);
		}
		return null;
	}

	String pageLabel() {
		return ((TextView) main.findViewById(R.id.tv_page_on_bar)).getText().toString();
	}

	/** The first text view under root that shows text. */
	static TextView findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** What the view shows, drawn as on the screen. */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** With -Dlive.shots=DIR, the screen is saved there as NAME.png to be looked at. */
	void shot(String name) throws IOException {
		shot(name, main.getWindow().getDecorView());
	}

	static void shot(String name, View screen) throws IOException {
		String dir = System.getProperty("live.shots");
		if (dir == null)
			return;
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Whether the view shows the colour at a point of its right half, clear of the camera's digits. */
	static boolean shows(View view, int rgb) {
		// a frame's time, for the layout of what came last
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Bitmap bitmap = draw(view);
		int pixel = bitmap.getPixel(bitmap.getWidth() * 3 / 4, bitmap.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(rgb)) < 40 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 40;
	}

	/** A tap (or a press held ms) at the view's centre, delivered as a finger gives it to the screen. */
	void touch(View view, long holdMs) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (holdMs > 0)
			idle(holdMs);
		main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}
}
