/*
 * Caches the display's pixel size, density, orientation and tablet flag; refresh overwrites every
 * field from an activity's resources, and the getters return those cached values until the next
 * refresh.
 */
package com.evvavio.library.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen sizes in pixels, read again by LibraryApp.initialize after each rotation.
 */
public class ScreenUtils {
	private int _screenWidth;
	private int _screenHeight;
	/**
	 * Width and height stay 0 until refresh runs, so the size getters return 0 before then.
	 */
	private float _density = 1;
	private boolean _isVertical = true;
	private boolean _isPad = false;

	void refresh(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		_screenWidth = dm.widthPixels;
		_screenHeight = dm.heightPixels;
		_density = dm.density;
		Configuration config = activity.getResources().getConfiguration();
		// Any orientation other than landscape, including square or undefined, counts as vertical.
		_isVertical = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
		_isPad = config.smallestScreenWidthDp >= 600;
	}

	public int getScreenWidth() {
		return _screenWidth;
	}

	public int getScreenHeight() {
		return _screenHeight;
	}

	public int getScreenWidthMin() {
		return Math.min(_screenWidth, _screenHeight);
	}

	/** The drawer is four fifths of the smaller side, at most 320 dp. */
	public int getSettingMenuWidth() {
		// For example, 1080x1920 pixels at density 3 gives min(864, 960) = 864 pixels.
		return Math.min(getScreenWidthMin() * 4 / 5, (int) (320 * _density));
	}

	public boolean isPad() {
		return _isPad;
	}

	public boolean isVertical() {
		return _isVertical;
	}
}
