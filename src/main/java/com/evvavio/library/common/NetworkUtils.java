package com.evvavio.library.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evvavio.library.setting.Settings;

/**
 * The network state and the auto-disconnect timer. After the minutes chosen for the current
 * network (Settings.getDisconnectIndex3G / getDisconnectIndexWIFI) the live streams stop to save
 * data: LibraryApp._isAutoDisconnected is set and the main activity's handler gets
 * TASK_STOP_SHOW_IMAGE.
 */
public class NetworkUtils {
	public static final int TIMER_AUTO_DISCONNECT = 0;
	/** Minutes for each auto-disconnect index; index 0 never disconnects. */
	public static final int[] DISCONNECT_MINUTES = {0, 1, 3, 5, 10, 15, 30, 60};
	private static final int TASK_STOP_SHOW_IMAGE = 3;

	private final LibraryApp _libApp;
	private String _netType;
	private boolean _isNetworkChanged = false;
	private final Handler _timerHandler = new Handler(Looper.getMainLooper());
	private boolean _isTimerRunning = false;

	NetworkUtils(LibraryApp libApp) {
		_libApp = libApp;
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			_netType = "";
		else
			_netType = info.getType() == ConnectivityManager.TYPE_MOBILE ? "3G" : "WIFI";
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) _libApp.getContext().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public boolean isNotNetwork() {
		NetworkInfo info = getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}

	public boolean isMobileNetwork() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 0 for a 2G or 3G mobile network, 1 for any faster one, -1 without a network.
	 */
	public int getNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return -1;
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return 1;
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return 1;
		default:
			return 0;
		}
	}

	/** "", "WIFI" or "3G", as the connectivity receiver last saw it. */
	public void setNetType(String netType) {
		_netType = netType;
	}

	public String getNetState() {
		return _netType;
	}

	public void setIsNetworkChanged(boolean isNetworkChanged) {
		_isNetworkChanged = isNetworkChanged;
	}

	/** True while the auto-disconnect timer runs. */
	public boolean isAutoDisconnect() {
		return _isTimerRunning;
	}

	/**
	 * (Re)starts the timer for the current network. The main activity's handler hears of the
	 * expiry; without a handler, or with index 0, no timer runs.
	 */
	public void startAutoDisconnectTimer(int timerType) {
		stopAutoDisconnectTimer();
		int index = isMobileNetwork() ? Settings.getInstance().getDisconnectIndex3G() : Settings.getInstance().getDisconnectIndexWIFI();
		if (index <= 0 || index >= DISCONNECT_MINUTES.length || _libApp.getHandlerForMainActivity() == null)
			return;
		_isTimerRunning = true;
		_timerHandler.postDelayed(_disconnect, DISCONNECT_MINUTES[index] * 60 * 1000L);
	}

	public void stopAutoDisconnectTimer() {
		_timerHandler.removeCallbacks(_disconnect);
		_isTimerRunning = false;
	}

	private final Runnable _disconnect = new Runnable() {
		@Override
		public void run() {
			_isTimerRunning = false;
			_libApp._isAutoDisconnected = true;
			Handler handler = _libApp.getHandlerForMainActivity();
			if (handler != null)
				handler.sendEmptyMessage(TASK_STOP_SHOW_IMAGE);
		}
	};
}
