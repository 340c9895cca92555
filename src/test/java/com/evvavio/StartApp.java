package com.evvavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvavio.stubs.dvr.DvrStandIn;
import com.evvavio.stubs.servers.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user does (see README, "Start the app"): the stand-in servers, then the
 * manifest's launcher activity with the application class, under Robolectric. Each screen that
 * opens on top is started in turn. Every screen is saved as a PNG in the build directory
 * (start-1.png, ...; start.png is the top one, with its dialogs drawn over it) and the texts on it
 * are printed. Not a test: mvn test leaves it out, the README command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	/**
	 * The stand-in servers of stubs/, started here on 127.0.0.1 before the app, with the JVM proxy
	 * and trust settings they need: the DVRs on the ports of stubs/data/dvr.properties, the VCM on
	 * the port printed, the push, cloud and Vigil Connect services behind the HTTP proxy.
	 */
	private static void startStandIns(StringBuilder out) throws IOException {
		DvrStandIn dvrs = DvrStandIn.start(new File("stubs/data/dvr.properties"), false);
		StandInServers servers = StandInServers.startAll(new File("stubs"), 0, 0, dvrs::port, dvrs.port("VD20240001"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servers.web.getPort()));
		System.setProperty("javax.net.ssl.trustStore", new File("stubs/crs-standin.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		out.append("Stand-in servers: DVRs as in stubs/data/dvr.properties, VCM on 127.0.0.1:")
				.append(servers.vcm.getPort()).append('\n');
	}

	@Test
	public void start() throws Exception {
		StringBuilder out = new StringBuilder();
		startStandIns(out);
		Application app = RuntimeEnvironment.getApplication();
		// the device: this process, on Wi-Fi, with the public folders (DCIM ...) in its external storage
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File(System.getProperty("start.dir", "target"));
		dir.mkdirs();
		List<Activity> screens = new ArrayList<>();
		while (intent != null) {
			ComponentName component = intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				Class<? extends Activity> screen = Class.forName(component.getClassName()).asSubclass(Activity.class);
				screens.add(Robolectric.buildActivity(screen, intent).setup().get());
				runMainLooper();
			} else {
				out.append("-- asked the system: ").append(intent.getAction()).append('\n');
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
		for (int i = 0; i < screens.size(); i++) {
			Activity activity = screens.get(i);
			boolean isTop = i == screens.size() - 1;
			Bitmap bitmap = draw(activity.getWindow().getDecorView());
			out.append("== screen ").append(i + 1).append(": ").append(activity.getClass().getName())
					.append(activity.isFinishing() ? " (finishing)" : "").append('\n');
			texts(activity.getWindow().getDecorView(), out);
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
					View decor = dialog.getWindow().getDecorView();
					out.append("-- dialog\n");
					texts(decor, out);
					new Canvas(bitmap).drawBitmap(draw(decor), (bitmap.getWidth() - decor.getWidth()) / 2f,
							(bitmap.getHeight() - decor.getHeight()) / 2f, null);
				}
			}
			save(bitmap, new File(dir, "start-" + (i + 1) + ".png"));
			if (isTop)
				save(bitmap, new File(dir, "start.png"));
		}
		if (ShadowToast.shownToastCount() > 0)
			out.append("-- last of ").append(ShadowToast.shownToastCount()).append(" toasts: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		System.out.print(out);
		System.out.println("Screens saved in " + dir.getAbsolutePath() + " (start.png is the top one)");
	}

	/** Runs what the app posts to the main thread, also from its own threads, for a while. */
	private static void runMainLooper() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void save(Bitmap bitmap, File file) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	/** The texts of the shown text views, hints of empty fields in brackets. */
	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString().trim();
			if (text.isEmpty() && textView instanceof EditText && textView.getHint() != null)
				text = "[" + textView.getHint() + "]";
			if (!text.isEmpty())
				out.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
