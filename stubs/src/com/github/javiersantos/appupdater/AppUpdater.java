// Stand-in for the AppUpdater library's update check (com.github.javiersantos:appupdater), which
// is not served here. No store is reachable from this machine, so the check always finds that no
// newer version is available: only with showAppUpdated(true) does it say so.
package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.content.Context;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {
	private final Context context;
	private Display display = Display.DIALOG;
	private boolean showAppUpdated = false;

	public AppUpdater(Context context) {
		this.context = context;
	}

	public AppUpdater setDisplay(Display display) {
		this.display = display;
		return this;
	}

	public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
		return this;
	}

	public AppUpdater showEvery(int times) {
		return this;
	}

	public AppUpdater showAppUpdated(boolean showAppUpdated) {
		this.showAppUpdated = showAppUpdated;
		return this;
	}

	public AppUpdater setDialogButtonUpdate(String text) {
		return this;
	}

	public AppUpdater setDialogButtonDoNotShowAgain(String text) {
		return this;
	}

	public void start() {
		if (showAppUpdated && display == Display.DIALOG) {
			new AlertDialog.Builder(context).setMessage("The app is up to date.").setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
