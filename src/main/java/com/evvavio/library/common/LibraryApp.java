package com.evvavio.library.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.SPUtils;
import com.evvavio.library.R;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.crs.CRModel;
import com.evvavio.library.crs.CRSocket;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.playback.LibraryPlaybackActivityForServerPush;
import com.evvavio.library.playback.StartPlaybackThread;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The library's shared engine, one instance kept by Settings.getLibApp. It holds the activity the
 * app last initialised it with, tracks the activity on top, shows toasts, owns the screen and
 * network helpers and the timers whose results go back to the handlers the callers hand it.
 */
public class LibraryApp {
	public static String fileprovider = "com.evvavio.vigilclientview2.fileprovider";

	public boolean _isAutoDisconnected = false;
	public int _refreshingDvrCount = 0;
	public boolean _isSending = false;

	private Application _application;
	private Activity _context;
	private Activity _topActivity;
	private final List<Activity> _activities = new ArrayList<>();
	private ScreenUtils _screenUtils;
	private NetworkUtils _networkUtils;
	private Handler _handlerForMainActivity;
	private Handler _handlerForPassword;
	/** The screen that was on top when it handed over _handlerForPassword. */
	private Activity _passwordActivity;
	private boolean _isClickCameraSelected = false;
	private final List<String> _thumbnailList = new ArrayList<>();
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	/** How long cameras stream through a relay before they stop, ms. */
	private static final long RELAY_DISCONNECT_TIME = 5 * 60 * 1000L;
	/** MainActivity's TASK_RELAY_STOP_IMAGE. */
	private static final int TASK_RELAY_STOP_IMAGE = 111;
	private boolean _isRelayDisconnect = false;

	// ---- context, top activity, screen and network ----

	public void initialize(Activity activity) {
		if (activity.getApplication() != _application) {
			_application = activity.getApplication();
			_application.registerActivityLifecycleCallbacks(_lifecycle);
			_activities.clear();
			_activities.add(activity);
			_topActivity = activity;
		}
		_context = activity;
		initialize();
	}

	/** Re-reads the screen sizes, e.g. after a rotation. */
	public void initialize() {
		if (_screenUtils == null)
			_screenUtils = new ScreenUtils();
		_screenUtils.refresh(_context);
		if (_networkUtils == null)
			_networkUtils = new NetworkUtils(this);
	}

	public Context getContext() {
		return _context;
	}

	public Activity getTopActivity() {
		return _topActivity;
	}

	public ScreenUtils getScreenUtils() {
		return _screenUtils;
	}

	public NetworkUtils getNetworkUtils() {
		return _networkUtils;
	}

	private final Application.ActivityLifecycleCallbacks _lifecycle = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			_activities.add(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			_topActivity = activity;
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			_activities.remove(activity);
			if (_topActivity == activity)
				_topActivity = _activities.isEmpty() ? null : _activities.get(_activities.size() - 1);
			if (_context == activity && _topActivity != null)
				_context = _topActivity;
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	};

	public boolean isFullSizeLiveViewActivity() {
		return _topActivity instanceof LibraryFullSizeLiveViewActivity;
	}

	public boolean isPlaybackActivity() {
		return _topActivity instanceof LibraryPlaybackActivity || _topActivity instanceof LibraryPlaybackActivityForServerPush;
	}

	// ---- messages ----

	/**
	 * Login threads pass their result code here as is, so a code that is no string resource
	 * shows nothing.
	 */
	public void ToastMessage(final int resId) {
		if (_context == null || resId <= 0)
			return;
		final String text;
		try {
			text = _context.getString(resId);
		} catch (Exception e) {
			MLog.e("LibraryApp", "ToastMessage: no string " + resId);
			return;
		}
		ToastMessage(text);
	}

	public void ToastMessage(final String text) {
		if (_context == null || text == null)
			return;
		final Context appContext = _context.getApplicationContext();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
		} else {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** The largest text size, at most textSize, at which text fits in width pixels. */
	public int getFitFontSize(String text, int width, int textSize) {
		Paint paint = new Paint();
		int size = textSize;
		paint.setTextSize(size);
		while (size > 1 && text != null && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(size);
		}
		return size;
	}

	// ---- handlers and timers ----

	/** The handler MainActivity hands over with its disconnect timers, null before that. */
	public Handler getHandlerForMainActivity() {
		return _handlerForMainActivity;
	}

	public void startAutoDisconnectTimer(Handler handler) {
		_handlerForMainActivity = handler;
		getNetworkUtils().startAutoDisconnectTimer(NetworkUtils.TIMER_AUTO_DISCONNECT);
	}

	/**
	 * (Re)starts the relay-disconnect period: after it the cameras reached through a DVR's relay
	 * (traversal) address stop, and the handler gets TASK_RELAY_STOP_IMAGE.
	 */
	public void startRelayDisconnectTimerForRelay(Handler handler) {
		_handlerForMainActivity = handler;
		_isRelayDisconnect = false;
		_mainHandler.removeCallbacks(_relayDisconnectTask);
		_mainHandler.postDelayed(_relayDisconnectTask, RELAY_DISCONNECT_TIME);
	}

	/** No relay camera streams any more: the period ends without a disconnect. */
	public void stopRelayDisconnectTimer() {
		_mainHandler.removeCallbacks(_relayDisconnectTask);
	}

	private final Runnable _relayDisconnectTask = new Runnable() {
		@Override
		public void run() {
			_isRelayDisconnect = true;
			if (_topActivity instanceof LibraryFullSizeLiveViewActivity)
				((LibraryFullSizeLiveViewActivity) _topActivity).stopForRelay();
			if (_handlerForMainActivity != null)
				_handlerForMainActivity.sendEmptyMessage(TASK_RELAY_STOP_IMAGE);
		}
	};

	public boolean isRelayDisconnect() {
		return _isRelayDisconnect;
	}

	public void stopShowFullSizeViewForNet() {
		if (_topActivity instanceof LibraryFullSizeLiveViewActivity)
			((LibraryFullSizeLiveViewActivity) _topActivity).stopForNet();
	}

	public void restartFullSizeViewForNet() {
		if (_topActivity instanceof LibraryFullSizeLiveViewActivity)
			((LibraryFullSizeLiveViewActivity) _topActivity).restartForNet();
	}

	public void setmIsClickCameraSelected(boolean isClickCameraSelected) {
		_isClickCameraSelected = isClickCameraSelected;
	}

	/**
	 * The handler of the screen that opens a DVR's menu: a refresh from that menu which the DVR
	 * refuses for its account is sent there (what the error string id), while that screen is on top.
	 */
	public void setHandlerForPassword(Handler handler) {
		_handlerForPassword = handler;
		_passwordActivity = _topActivity;
	}

	// ---- DVRs and cameras ----

	public void refreshDvrInfo(int cloudIndex, int dvrIndex, boolean isShowMenu, boolean isVCM) {
		refreshDvrInfo(cloudIndex, dvrIndex, isShowMenu, isVCM, null);
	}

	/**
	 * Logs the DVR in again in the background, which renews its cameras, rights and (Vigil Connect)
	 * address. On success MainActivity's handler gets what 2, "cloudIndex,dvrIndex,isVCM,isShowMenu",
	 * and with pushJson (the DVR's push JSON before the refresh) the handler of
	 * Settings.getHandlerForLibCall() gets what 5, {pushJson, dvr}. A refresh the user asked for
	 * (isShowMenu) shows its progress and its failure, and counts _refreshingDvrCount up. Each refresh
	 * that ends counts it down; the callers of a batch set it to the number they start.
	 */
	public void refreshDvrInfo(int cloudIndex, int dvrIndex, final boolean isShowMenu, boolean isVCM, final String pushJson) {
		final VigilDvr dvr = Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex);
		if (isShowMenu)
			_refreshingDvrCount++;
		final ProgressDialog progress = isShowMenu && _context != null
				? ProgressDialog.show(_context, "", _context.getString(R.string.library_waitForLoginDvr), true) : null;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (_refreshingDvrCount > 0)
					_refreshingDvrCount--;
				if (progress != null && progress.isShowing())
					progress.dismiss();
				if (msg.what == 0) {
					if (pushJson != null && Settings.getInstance().getHandlerForLibCall() != null) {
						Vector<Object> changed = new Vector<>();
						changed.add(pushJson);
						changed.add(dvr);
						Settings.getInstance().getHandlerForLibCall().obtainMessage(5, changed).sendToTarget();
					}
					if (_handlerForMainActivity != null)
						_handlerForMainActivity.obtainMessage(2, msg.obj + "," + (isShowMenu ? "1" : "0")).sendToTarget();
				} else if (isShowMenu) {
					ToastMessage(msg.what);
					if (msg.what == R.string.library_messageUserNameError && _handlerForPassword != null
							&& _passwordActivity == _topActivity)
						_handlerForPassword.sendEmptyMessage(msg.what);
				}
			}
		};
		new LoginDvrServerThread(this, dvr, handler, false).start();
	}

	/**
	 * Binds a camera a view or a saved grid holds to the camera with its number of the refreshed
	 * DVR, taking its name and features; the camera keeps its stream choices. False when the DVR
	 * no longer has that camera.
	 */
	public boolean refreshCameraInfo(Camera camera, int cloudIndex, int dvrIndex, boolean isVCM) {
		List<VigilDvr> dvrs = Settings.getInstance().getDvrList(cloudIndex, isVCM);
		if (dvrs == null || dvrIndex < 0 || dvrIndex >= dvrs.size())
			return false;
		VigilDvr dvr = dvrs.get(dvrIndex);
		int index = indexOfCamera(dvr, camera.getNumber());
		if (index < 0)
			return false;
		Camera fresh = dvr.getCameraList().get(index);
		camera.setName(fresh.getName());
		camera.setPosMap(fresh.getPosMap());
		camera.setPTZ(fresh.isPTZ());
		camera.setIsPos(fresh.isPos());
		camera.setIsDio(fresh.isDio());
		camera.setHeatmap(fresh.isHeatmap());
		camera.setIsAudioTalk(fresh.isAudioTalk());
		camera.setIsPasswordError(false);
		camera.setDvr(dvr);
		return true;
	}

	/** Index of the camera with this number in the DVR's list, -1 if it has none. */
	public int indexOfCamera(VigilDvr dvr, String cameraNum) {
		return dvr.indexOfCamera(cameraNum);
	}

	/**
	 * A Vigil Connect DVR is known by its alias, any other by its address and port.
	 */
	public static boolean isSameDvr(VigilDvr dvr1, VigilDvr dvr2) {
		if (dvr1 == null || dvr2 == null)
			return false;
		if (dvr1.isVigilConnect() != dvr2.isVigilConnect())
			return false;
		if (dvr1.isVigilConnect())
			return dvr1.getAlias() != null && dvr1.getAlias().equalsIgnoreCase(dvr2.getAlias());
		return dvr1.getIP() != null && dvr1.getIP().equalsIgnoreCase(dvr2.getIP())
				&& dvr1.getPort() != null && dvr1.getPort().equals(dvr2.getPort());
	}

	/**
	 * Compares dotted version numbers part by part, a missing part counting as 0. An unknown
	 * version counts as old.
	 */
	public static boolean isOldVersion(String version, String minVersion) {
		if (version == null || version.trim().isEmpty())
			return true;
		String[] parts = version.trim().split("\\.");
		String[] minParts = minVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, minParts.length); i++) {
			long part = i < parts.length ? versionPart(parts[i]) : 0;
			long minPart = i < minParts.length ? versionPart(minParts[i]) : 0;
			if (part != minPart)
				return part < minPart;
		}
		return false;
	}

	/** The leading digits of a version part, 0 if there are none. */
	private static long versionPart(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
			end++;
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}

	public long getInterval(Calendar from, Calendar to) {
		return to.getTimeInMillis() - from.getTimeInMillis();
	}

	// ---- playback ----

	/**
	 * Asks for a camera of the DVR and a period of at most one day, by default the last hour,
	 * and starts its playback: from the DVR, or for a cloud-recording DVR from the cloud.
	 */
	public void showSelectPeriodDialog(final Context context, final Camera camera) {
		final List<Camera> cameras = camera.getDvr().getCameraList() != null && !camera.getDvr().getCameraList().isEmpty()
				? camera.getDvr().getCameraList() : Collections.singletonList(camera);
		List<String> names = new ArrayList<>();
		for (Camera c : cameras) {
			names.add(c.getName() != null ? c.getName() : camera.getDvr().getDvrName());
		}
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_period, null);
		final Spinner spCamera = view.findViewById(R.id.sp_period_camera);
		spCamera.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names));
		spCamera.setSelection(Math.max(cameras.indexOf(camera), 0));
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sdf.setLenient(false);
		Calendar calendar = Calendar.getInstance();
		final EditText etTo = view.findViewById(R.id.et_period_to);
		etTo.setText(sdf.format(calendar.getTime()));
		calendar.add(Calendar.HOUR_OF_DAY, -1);
		final EditText etFrom = view.findViewById(R.id.et_period_from);
		etFrom.setText(sdf.format(calendar.getTime()));

		new AlertDialog.Builder(context).setTitle(R.string.playback_title).setView(view)
				.setNegativeButton(R.string.library_btnNo, null)
				.setPositiveButton(R.string.library_btnOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Camera chosen = cameras.get(spCamera.getSelectedItemPosition());
						final String from = etFrom.getText().toString().trim();
						final String to = etTo.getText().toString().trim();
						long span;
						try {
							span = sdf.parse(to).getTime() - sdf.parse(from).getTime();
						} catch (Exception e) {
							ToastMessage(R.string.period_timeFormat);
							return;
						}
						if (span < 0) {
							ToastMessage(R.string.library_FromToDate);
						} else if (span > 24 * 3600 * 1000L) {
							ToastMessage(R.string.library_messageOverOneDay);
						} else if (!Permissions.getInstance().checkPermission(Permissions.VIEW_PLAYBACK, chosen.getDvr())) {
							ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_PLAYBACK));
						} else {
							Settings.getInstance().getPosInfoVector().clear();
							final ProgressDialog progressDialog = ProgressDialog.show(context, "",
									context.getString(R.string.library_waitForLoginDvr), true);
							// A cloud-recording DVR plays from a copy of the camera and its DVR, so that
							// the DVR keeps its own account and scheme for live view.
							final Camera played = chosen.getDvr().isCRSupport()
									? (Camera) ConvertUtils.bytes2Object(ConvertUtils.serializable2Bytes(chosen)) : chosen;
							final Runnable play = new Runnable() {
								@Override
								public void run() {
									new StartPlaybackThread(LibraryApp.this, context, played, false, 0, from, to, null,
											false, null, 35, null, progressDialog, null).start();
								}
							};
							if (played == chosen) {
								play.run();
								return;
							}
							// The VCM's CR balance server must answer first; then the DVR's own address is
							// asked over https:// with the VCM account.
							Vector<BalanceModel> balances = new CommonDatabase(context).getBalanceServers(played.getCloudIndex());
							if (balances.isEmpty()) {
								progressDialog.dismiss();
								ToastMessage(R.string.library_fail_connect_cr_server);
								return;
							}
							CRSocket socket = new CRSocket(new CRSocket.CRSocketCallback() {
								@Override
								public void completeRequestBalances(final List<CRModel> crModels, final int result) {
									_mainHandler.post(new Runnable() {
										@Override
										public void run() {
											if (result != CRSocket.success_connection || crModels.get(0) == null) {
												progressDialog.dismiss();
												ToastMessage(R.string.library_CR_failed);
												return;
											}
											VigilDvr dvr = played.getDvr();
											dvr.setUserName(SPUtils.getInstance().getString("VCM_USER_NAME"));
											dvr.setPassword(SPUtils.getInstance().getString("VCM_PASSWORD"));
											dvr.setIsVigilConnect(false);
											dvr.setHttpHeader("https://");
											dvr.setSupportSmartSearch(false);
											dvr.setSupportShowLive(false);
											dvr.setDstMac(null);
											play.run();
										}
									});
								}
							});
							socket.setParams(balances.get(0).getBalanceIP(), Integer.parseInt(balances.get(0).getBalancePort()));
							socket.getBalances();
						}
					}
				}).show();
	}

	public void stopPlaybackForNet() {
		if (isPlaybackActivity())
			((LibraryPlaybackActivity) _topActivity).stopPlayback();
	}

	public void restartPlaybackForNet() {
		if (isPlaybackActivity())
			((LibraryPlaybackActivity) _topActivity).restartPlayback();
	}

	/** File names of the alarm thumbnails still in use; the others are pruned from the cache. */
	public List<String> getThumbnailList() {
		return _thumbnailList;
	}

	// ---- window and exit ----

	/**
	 * Makes the status bar (and the navigation bar) translucent, before setContentView.
	 */
	public static void setWindowTrans(Activity activity, boolean isStatusTrans, boolean isNavigationTrans) {
		Window window = activity.getWindow();
		if (isStatusTrans)
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (isNavigationTrans)
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	}

	/** Stops the timers, finishes every activity and ends the process. */
	public void exit() {
		if (_networkUtils != null)
			_networkUtils.stopAutoDisconnectTimer();
		for (Activity activity : new ArrayList<>(_activities)) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
