// Stand-in for Tencent Bugly's crash reporting (com.tencent.bugly:crashreport). The real library
// sends reports to its servers as soon as it starts and ends the process itself on a crash; here
// nothing may leave this machine, so a crash is written to a report file in the app's own
// storage (files/crash/) and then handled as it would be without crash reporting.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashReport {
	private static final String TAG = "CrashReport";

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		final File dir = new File(context.getFilesDir(), "crash");
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				dir.mkdirs();
				File report = new File(dir, System.currentTimeMillis() + ".txt");
				try (PrintWriter writer = new PrintWriter(new FileWriter(report))) {
					writer.println("thread: " + thread.getName());
					e.printStackTrace(writer);
				} catch (IOException io) {
					Log.e(TAG, "crash report not written", io);
				}
				if (previous != null)
					previous.uncaughtException(thread, e);
			}
		});
		if (isDebug)
			Log.d(TAG, "crash reports for " + appId + " go to " + dir);
	}
}
