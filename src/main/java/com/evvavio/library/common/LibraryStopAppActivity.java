package com.evvavio.library.common;

import androidx.appcompat.app.AppCompatActivity;

import com.evvavio.library.setting.Settings;

/**
 * The base of every screen. It records whether the screen is stopped, and exit() ends the whole
 * app through LibraryApp.
 */
public class LibraryStopAppActivity extends AppCompatActivity {
	/** Set by the launcher screen. */
	public boolean _isMainActivity = false;
	/** Set when the launcher screen was started from a URL. */
	public boolean _isFromUrl = false;
	private boolean _isOnStop = false;

	@Override
	protected void onStart() {
		super.onStart();
		_isOnStop = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		_isOnStop = true;
	}

	public boolean isOnStop() {
		return _isOnStop;
	}

	public void exit() {
		Settings.getInstance().getLibApp(null).exit();
	}
}
