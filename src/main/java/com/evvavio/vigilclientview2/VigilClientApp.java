/*
 * Application subclass that holds app-wide state: a static context, the VCM tree with its saved
 * scroll position, and the push registration id. It talks to the push server through PushServer
 * requests whose replies come back on a PushHandler. The handler's id routes a reply either to
 * delete handling (0) or keep-alive handling (any other id). Payloads are JSON that is encrypted
 * and then wrapped under "jsonkey". It also shows the per-DVR action menu, which logs in on a
 * background thread when needed and shows cameras through MyHandler and showLoginResult, and it
 * manages the alarm popup. initialize(Activity) sets _libraryApp, which most menu and network
 * methods use without a null check, so it must run before them.
 */
package com.evvavio.vigilclientview2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import androidx.multidex.MultiDex;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.DialogDvrMenu;
import com.evvavio.common.DvrButtonListener;
import com.evvavio.common.RefreshServer;
import com.evvavio.common.ViewLiteUtils;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LoginDvrServerThread;
import com.evvavio.library.common.NetworkUtils;
import com.evvavio.library.common.ScreenUtils;
import com.evvavio.library.common.Utils;
import com.evvavio.library.pos.PosSearchActivity;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.push.AlarmHistoryActivity;
import com.evvavio.push.DialogShowAlarm;
import com.evvavio.push.PushServer;
import com.evvavio.vcm.TreeElement;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VigilClientApp extends Application {

	/**
	 * Tag for the debug logs that print push payloads.
	 */
	private static final String TAG = "FCM_TAG";

	/**
	 * Set in onCreate, so getContext returns null before the Application is created.
	 */
	private static Context context;
	private AsyncTask<Void, Void, Void> mRegisterTask = null;
	private String _registrationDBId = null;
	private LibraryApp _libraryApp = null;
	/**
	 * Created on the first getRefreshServer call and reused after that.
	 */
	private RefreshServer _refreshServer = null;

	/**
	 * Starts true, so deleteOldPush sends nothing until setHasDelOldPush(false) is called; a
	 * successful delete reply sets it back to true.
	 */
	private boolean _hasDelOldPush = true;
	/**
	 * Set while a delete request is pending. handleForPush clears it whatever the reply is.
	 */
	private boolean _isDeletingOldPush = false;

	private boolean _isDisplayAll = true;

	/**
	 * These three values keep the VCM list position so a screen can restore it through the getters
	 * and setters below.
	 */
	private int _vcmIndex = 0;
	private int _vcmFirstVisiblePosition = 0;
	private int _vcmTopY = 0;

	private ArrayList<TreeElement> _rootList = null;

	/**
	 * Shown by loginDvr and dismissed in showLoginResult when the login thread replies.
	 */
	private ProgressDialog _progressDialog = null;

	/**
	 * Reused across popAlarmDialog calls. It is reset to null by the back key, closeAlarmDialog
	 * and hideAlarmDialog, so the next pop builds a new dialog.
	 */
	private DialogShowAlarm _dialogShowAlarm = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext(); // 重写Application,让app里边的activity也能获取到context
		Settings.getInstance().initAudioRing(getApplicationContext());

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
	}

	public static Context getContext() {
		return context;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);  // 使用multidex处理64k方法
		// Must follow super.attachBaseContext, because MultiDex needs the base context to be
		// attached before it can install.
		MultiDex.install(this);
	}

	public ArrayList<TreeElement> getVCMTreeList() {
		return this._rootList;
	}

	public void setVCMTreeList(ArrayList<TreeElement> rootList) {
		_rootList = rootList;
	}

	public int getVcmFirstVisiblePosition() {
		return _vcmFirstVisiblePosition;
	}

	public void setVcmFirstVisiblePosition(int vcmFirstVisiblePosition) {
		this._vcmFirstVisiblePosition = vcmFirstVisiblePosition;
	}

	/**
	 * Turns on writing LogUtils output to files in a "test" folder under the app's internal files
	 * directory.
	 */
	private void initFileLog() {
		//configure log util
		LogUtils.Config logConfig = LogUtils.getConfig();
		logConfig.setLog2FileSwitch(true);
		logConfig.setDir(PathUtils.getInternalAppFilesPath() + System.getProperty("file.separator") + "test");
	}

	public int getVcmTopY() {
		return _vcmTopY;
	}

	public void setVcmTopY(int vcmTopY) {
		this._vcmTopY = vcmTopY;
	}

	public int getVcmIndex() {
		return _vcmIndex;
	}

	public void setVcmIndex(int vcmIndex) {
		this._vcmIndex = vcmIndex;
	}

	public void initialize(Activity mainActivity) {
		// initialize
		_libraryApp = Settings.getInstance().getLibApp(mainActivity);

		// The version name is read from package info only once, while none is stored. If the
		// lookup fails, the trace is printed and the value stays null.
		if (Settings.getInstance().getVersionNo() == null) {
			try {
				PackageInfo info = _libraryApp.getContext().getPackageManager().getPackageInfo(_libraryApp.getContext().getPackageName(), 0);
				Settings.getInstance().setVersionNo(info.versionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Settings.getInstance().setHelpUrl("https://help.example/vl2android/Default.htm");
		Settings.getInstance().setContactUrl("https://www.vendor.example/about/contact-us");

		// The map is created only when none exists, so entries survive repeated initialize calls.
		if (Settings.getInstance().getLiveViewNetInfoMap() == null) {
			Settings.getInstance().setLiveViewNetInfoMap(new HashMap<>());
		}
	}

	/**
	 * Returns the stored id with no keep-alive side effect. deleteTokenJSONString uses it.
	 */
	public String getRegistrationIdOnly() {
		return this._registrationDBId;
	}

	/**
	 * Sends a keep-alive at most once while isHasSent is false. It returns the current FCM token,
	 * not the stored _registrationDBId.
	 */
	public String getRegistrationId() {
		if (Settings.getInstance().isHasRegisteredForPush() && Settings.getInstance().isHasSent() == false) {
			sendKeepAlive();
		}
		return ViewLiteUtils.mFcmTokenNew;
	}

	public void setRegistrationId(String regId) {
		this._registrationDBId = regId;
	}

	/**
	 * Holds the app weakly, so pending messages don't keep it reachable. Id 0 routes replies to
	 * handleForPush; any other id routes them to handleForKeepAlive.
	 */
	static class PushHandler extends Handler {
		private final WeakReference<VigilClientApp> _outer;
		private final int _id;

		public PushHandler(VigilClientApp obj, int id) {
			_outer = new WeakReference<VigilClientApp>(obj);
			_id = id;
		}

		@Override
		public void handleMessage(Message msg) {
			VigilClientApp outer = _outer.get();
			if (outer != null) {
				if (_id == 0) {
					outer.handleForPush(msg);
				} else {
					outer.handleForKeepAlive(msg);
				}
			}
		}
	}

	private void handleForPush(Message msg) {
		// what == 0 marks the old registration as deleted. Other codes leave the flag unchanged,
		// so a later deleteOldPush call retries.
		if (msg.what == 0) {
			setHasDelOldPush(true);
		}

		_isDeletingOldPush = false;
	}

	private void handleForKeepAlive(Message msg) {
		// On success it stores today's date as a four-digit year, two-digit month and two-digit
		// day. This matches the "yyyyMMdd" pattern that sendKeepAlive parses, and it persists the
		// setting.
		if (msg.what == 0) {
			Date date = Calendar.getInstance().getTime();
			String dateStr = String.format(Locale.getDefault(), "%tY%tm%td", date, date, date);
			Settings.getInstance().setKeepAliveDate(dateStr);

			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.saveSettingInfo();
		}
	}

	public LibraryApp getLibraryApp() {
		return _libraryApp;
	}

	private void sendKeepAlive() {
		// Set first, so the getRegistrationId call that builds the URL below doesn't enter
		// sendKeepAlive again.
		Settings.getInstance().setIsHasSent(true);

		boolean keepAlive = true;
		// With no stored date, keepAlive stays true and the request is sent. With a date,
		// keepAlive is set false before parsing, so a parse failure sends nothing.
		if (Settings.getInstance().getKeepAliveDate() != null && !Settings.getInstance().getKeepAliveDate().isEmpty()) {
			SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			keepAlive = false;
			Date d;
			try {
				d = ft.parse(Settings.getInstance().getKeepAliveDate());
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR, -24);
				// The parsed date is midnight of the stored day. If the stored day is X, at noon
				// on X+1 now minus 24h is noon on X, which is after midnight X, so it sends. At
				// 23:00 on X it is before, so it skips.
				keepAlive = cal.getTime().after(d);

				cal = Calendar.getInstance();
				// 2160 hours is 90 days. Past that, push is switched off for every DVR and saved.
				// keepAlive is also true in that case, so the request is still sent.
				cal.add(Calendar.HOUR, -2160);
				if (cal.getTime().after(d)) {
					Settings.getInstance().setIsPush(false);
					DatabaseHelper dbHelper = new DatabaseHelper(this);
					dbHelper.setAllDvrPushOff();
					dbHelper.saveSettingInfo();
				}

			} catch (Exception e) {
				// it can't do nothing if it fails
			}
		}

		if (keepAlive) {
			PushHandler handler = new PushHandler(this, 1);
			// The current token is appended to the path. The reply is handled by
			// handleForKeepAlive through handler id 1.
			String url = "/Subscriber/KeepAlive/" + getRegistrationId();
			new PushServer(handler, url, null, "Post").getHTMLContent();
		}
	}

	/**
	 * Inner JSON of token, platform and service type, encrypted and wrapped under "jsonkey". If a
	 * step throws, the value built so far is returned.
	 */
	public String getJSONString() {
		String data = "";
		try {
			JSONObject obj = new JSONObject();
			// getRegistrationId may send a keep-alive as a side effect.
			obj.put("NewToken", getRegistrationId());
			obj.put("Platform", "Android");
			obj.put("serviceType", "FCM");
			data = obj.toString();

			obj = new JSONObject();
			data = Encryption.Encrypt(data);

			obj.put("jsonkey", data);
			data = obj.toString();
			Log.d(TAG, "getJSONString() called data =" + data);
		} catch (Exception e) {
			// it can't do nothing if it fails
		}

		return data;
	}

	/**
	 * Same shape as getJSONString, but it names the stored _registrationDBId and triggers no
	 * keep-alive.
	 */
	public String deleteTokenJSONString() {
		String data = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("NewToken", getRegistrationIdOnly());
			obj.put("Platform", "Android");
			obj.put("serviceType", "FCM");
			data = obj.toString();
			Log.d(TAG, "getJSONString() called data =" + data);

			obj = new JSONObject();
			data = Encryption.Encrypt(data);

			obj.put("jsonkey", data);
			data = obj.toString();
		} catch (Exception e) {
			// it can't do nothing if it fails
		}

		return data;
	}

	public String getDvrJSONString(List<VigilDvr> dvrList) {
		String data = "";
		
		try {
			JSONObject dvr;
			JSONArray array = new JSONArray();
			for (int i = 0; i < dvrList.size(); i++) {
				VigilDvr myDvr = dvrList.get(i);
				// A DVR is included if it is registered for push, or unconditionally when the list
				// holds exactly one DVR. An empty list gives an empty array.
				if (myDvr.hasRegisteredForPush() || dvrList.size() == 1) {
					dvr = new JSONObject();
					dvr.put("Guid", myDvr.getGuid());
					dvr.put("DvrSerialNo", myDvr.getSerial());
					dvr.put("Alias", myDvr.getAlias());
					dvr.put("AcrossIP", myDvr.getTraversalIp());
					dvr.put("IP", myDvr.getIP());
					dvr.put("Port", myDvr.getPort());
					dvr.put("UserName", myDvr.getUserName());
					dvr.put("Password", myDvr.getPassword());
					dvr.put("Description", myDvr.getDvrName());
					
					array.put(dvr);
				}
			}
			
			JSONObject obj = new JSONObject();
			
			obj.put("VirtualVigilServerList", array);
			// The top level uses the key "Token", while the token payloads use "NewToken".
			obj.put("Token", this.getRegistrationId());
			obj.put("Platform", "Android");
			data = obj.toString();
			Log.d(TAG, "getDvrJSONString() called");
			
			obj = new JSONObject();
			data = Encryption.Encrypt(data);
			
			obj.put("jsonkey", data);
			data = obj.toString();
		} catch (Exception e) {

		}

		return data;
	}
	
	public void deleteOldPush() {
		Log.d(TAG, "deleteOldPush() called");
		// The request is sent only while the flag is false, and the reply comes back through
		// handler id 0.
		if (_hasDelOldPush == false) {
			_isDeletingOldPush = true;
			PushHandler handler = new PushHandler(this, 0);
			new PushServer(handler, "/Subscriber/Delete", deleteTokenJSONString(), "Post").getHTMLContent();
		}
	}
	
	public boolean isHasDelOldPush() {
		return true;
	}

	public void setHasDelOldPush(boolean hasDelOldPush) {
		this._hasDelOldPush = hasDelOldPush;
	}

	public boolean isDisplayAll() {
		return _isDisplayAll;
	}

	public void setDisplayAll(boolean isDisplayAll) {
		this._isDisplayAll = isDisplayAll;
	}

	/**
	 * Inside MainActivity it adjusts the layout for display-all and asks the DVR listener to show
	 * the cameras. Any other activity gets the cloud index, DVR index and position as a RESULT_OK
	 * result and is finished.
	 */
	private void showCamera(Context mainActivity, VigilDvr dvr, int position) {
		if (mainActivity instanceof MainActivity) {
			if (isDisplayAll()) {
				((MainActivity) mainActivity).adjustUIForDisplayAll();
			}

			DvrButtonListener listener = ((MainActivity) mainActivity).getDvrButtonListener();

			if (dvr != null && listener != null) {
				((MainActivity) mainActivity).closeDrawer();
				listener.showCameraList(dvr.getCloudIndex(), dvr.getDvrIndex(), dvr.isVCM(), dvr.isNotRefreshed());
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("cloudId", dvr.getCloudIndex());
			intent.putExtra("dvrId", dvr.getDvrIndex());
			intent.putExtra("position", position);
			((Activity) mainActivity).setResult(Activity.RESULT_OK, intent);
			((Activity) mainActivity).finish();
		}
	}

	/**
	 * The progress dialog is cancelable, but cancelling does not stop the thread. Its reply still
	 * reaches MyHandler, which calls showLoginResult.
	 */
	private void loginDvr(Context mainActivity, VigilDvr dvr, int position) {
		MyHandler myHandler = new MyHandler(this, mainActivity, dvr, position);
		_progressDialog = ProgressDialog.show(mainActivity, "", mainActivity.getResources().getString(R.string.library_waitForLoginDvr), true);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(true);
		Thread myThread = new LoginDvrServerThread(_libraryApp, dvr, myHandler, false);
		myThread.start();
	}

	public void showDvrMenu(final VigilDvr dvr, final int position) {
		// Uses the library app's context, so initialize must already have run.
		showDvrMenu(_libraryApp.getContext(), dvr, position);
	}

	public void showDvrMenu(final Context mainActivity, final VigilDvr dvr, final int position) {
		DialogDvrMenu dialogDvrMenu = new DialogDvrMenu(mainActivity, dvr, new DialogDvrMenu.OnCallBackListener() {
			public void onCallBack(int mode) {
				switch (mode) {
				// Display-all and camera-select share this path. The flag records which button was
				// pressed.
				case R.id.btn_displayAll:
				case R.id.btn_cameraSelect:
					_libraryApp.setmIsClickCameraSelected(mode == R.id.btn_cameraSelect);
					if (mainActivity instanceof MainActivity) {
						((MainActivity) mainActivity).dismissRelayList();
						((MainActivity) mainActivity).stopAudioTalkThread();
					}

					// After an automatic disconnect, the user must confirm before reconnecting.
					// The message depends on whether the network is mobile or Wi-Fi.
					if (_libraryApp._isAutoDisconnected) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
						builder.setTitle(R.string.library_titleAutoDisconnect);
						if (_libraryApp.getNetworkUtils().isMobileNetwork())
							builder.setMessage(R.string.library_messageAutoDisconnect3G);
						else
							builder.setMessage(R.string.library_messageAutoDisconnectWIFI);
						builder.setPositiveButton(R.string.library_btnYes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Ignores a second tap that comes too soon after the first.
								if (Utils.isFastDoubleClick()) {
									return;
								}
								_libraryApp._isAutoDisconnected = false;
								Calendar loginTime = dvr.getLoginTime();
								// Both null branches log in, so a DVR that was never logged in
								// always logs in here.
								if (loginTime == null && _libraryApp._refreshingDvrCount == 0) {
									loginDvr(mainActivity, dvr, position);
								} else if (loginTime == null) {
									loginDvr(mainActivity, dvr, position);
								} else {
									Calendar now = Calendar.getInstance();
									// && binds tighter than ||. The app logs in when the last
									// login is over 300000 ms old and no DVR refresh is running,
									// or when the DVR needs a login. At 6 minutes with a refresh
									// count of 0 it logs in; with a count of 2 it shows cameras,
									// unless isNeedLogin is set.
									if (_libraryApp.getInterval(loginTime, now) > 5 * 60 * 1000 && _libraryApp._refreshingDvrCount == 0 || dvr.isNeedLogin()) {
										loginDvr(mainActivity, dvr, position);
									} else {
										showCamera(mainActivity, dvr, position);
									}
								}
							}
						});
						builder.setNegativeButton(R.string.library_btnNo, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Utils.isFastDoubleClick()) {
									return;
								}
								dialog.dismiss();
							}
						});
						AlertDialog ad = builder.create();
						ad.setCanceledOnTouchOutside(false);
						ad.setCancelable(false);
						ad.show();
					} else {
						// Same rule as in the dialog, but with no confirmation.
						Calendar loginTime = dvr.getLoginTime();
						if (loginTime == null) {
							loginDvr(mainActivity, dvr, position);
							break;
						}

						Calendar now = Calendar.getInstance();
						if (_libraryApp.getInterval(loginTime, now) > 5 * 60 * 1000 && _libraryApp._refreshingDvrCount == 0 || dvr.isNeedLogin()) {
							loginDvr(mainActivity, dvr, position);
						} else {
							showCamera(mainActivity, dvr, position);
						}
					}
					break;
				case R.id.btn_play_back: // 回放
					if (dvr != null) {
						// A DVR with no cameras is wrapped in a blank Camera so the period dialog
						// still has a DVR. Otherwise the first camera is used.
						if (dvr.getCameraList() == null || dvr.getCameraList().size() <= 0) {
							Camera camera = new Camera();
							camera.setDvr(dvr);
							_libraryApp.showSelectPeriodDialog(mainActivity, camera);
						} else {
							_libraryApp.showSelectPeriodDialog(mainActivity, dvr.getCameraList().get(0));
						}
					} else {
						getLibraryApp().ToastMessage(getString(R.string.CrCameraNotFound));
					}
					break;
				case R.id.btn_pos:
					Intent intent = new Intent();
					intent.setClass(mainActivity, PosSearchActivity.class);
					intent.putExtra("cloudIndex", dvr.getCloudIndex());
					intent.putExtra("dvrIndex", dvr.getDvrIndex());
					intent.putExtra("isVCM", dvr.isVCM());
					intent.putExtra("isForSearch", true);
					intent.putExtra("isLive", false);
					// Opens search for all cameras, since no camera number is given, and with an
					// empty search string.
					intent.putExtra("cameraNO", -1);
					intent.putExtra("searchString", "");
					mainActivity.startActivity(intent);
					break;
				case R.id.btn_relay:
					// Without relay permission it shows a toast and returns from the callback.
					if (!Permissions.getInstance().checkPermission(Permissions.RELAY, dvr)) {
						getLibraryApp().ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.RELAY));
						return;
					}
					if (mainActivity instanceof MainActivity) {
						((MainActivity) mainActivity).closeDrawer();
						((MainActivity) mainActivity).dismissRelayList();
						((MainActivity) mainActivity).showRelayList(dvr.getCloudIndex(), dvr.getDvrIndex(), null, dvr.isVCM());
					} else {
						intent = new Intent();
						intent.putExtra("cloudId", dvr.getCloudIndex());
						intent.putExtra("dvrId", dvr.getDvrIndex());
						intent.putExtra("isVCM", dvr.isVCM());
						((Activity) mainActivity).setResult(-2, intent);
						((Activity) mainActivity).finish();
					}
					break;
				}
			}
		});

		dialogDvrMenu.showDialog();
	}

	public RefreshServer getRefreshServer(Context context) {
		if (_refreshServer == null) {
			_refreshServer = new RefreshServer(this, context);
		} else {
			// The single instance is pointed at the latest caller's context.
			_refreshServer.setContext(context);
		}

		return _refreshServer;
	}

	public ScreenUtils getScreenUtils() {
		return getLibraryApp().getScreenUtils();
	}

	public NetworkUtils getNetworkUtils() {
		return _libraryApp.getNetworkUtils();
	}

	public void popAlarmDialog() {
		// Does nothing while no alarm items are pending.
		if (DialogShowAlarm._itemList.isEmpty())
			return;

		if (_dialogShowAlarm == null) {
			_dialogShowAlarm = new DialogShowAlarm(getLibraryApp().getTopActivity(), this);

			_dialogShowAlarm.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Reacts only on the first, non-repeated release of back. It closes and drops
					// the dialog and returns false so the dialog's default key handling still
					// runs.
					if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) {
						_dialogShowAlarm.close();
						_dialogShowAlarm = null;
					}

					return false;
				}
			});
		}

		AlarmHistoryActivity._dataCount = 0;

		// An open dialog refreshes its list instead of opening again.
		if (_dialogShowAlarm.isShowing()) {
			_dialogShowAlarm.updateListView();
		} else {
			_dialogShowAlarm.showDialog();
		}

		// The alarm history screen reloads if it is on top.
		if (getLibraryApp().getTopActivity() instanceof AlarmHistoryActivity) {
			((AlarmHistoryActivity) getLibraryApp().getTopActivity()).loadDataBackground();
		}
	}

	/**
	 * Keeps the context, DVR and position of one login request, and holds the app weakly.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<VigilClientApp> _outer;
		private Context _context;
		private VigilDvr _dvr;
		private int _position;

		public MyHandler(VigilClientApp outer, Context context, VigilDvr dvr, int position) {
			_outer = new WeakReference<VigilClientApp>(outer);
			_context = context;
			_dvr = dvr;
			_position = position;
		}

		@Override
		public void handleMessage(Message msg) {
			VigilClientApp outer = _outer.get();
			if (outer != null) {
				outer.showLoginResult(msg, _context, _dvr, _position);
			}
		}
	}

	private void showLoginResult(Message msg, Context context, VigilDvr dvr, int position) {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}

		// 0 means login succeeded and the cameras are shown. A positive value is a string resource
		// shown as a toast. A negative value shows nothing.
		if (msg.what == 0) {
			showCamera(context, dvr, position);
		} else if (msg.what > 0) {
			_libraryApp.ToastMessage(msg.what);
		}
	}

	public void closeAlarmDialog() {
		if (_dialogShowAlarm != null) {
			// Closes with closeOnly and drops the reference, so the next popAlarmDialog call
			// creates a new dialog.
			_dialogShowAlarm.closeOnly();
			_dialogShowAlarm = null;
		}
	}

	public void hideAlarmDialog() {
		// Only drops the reference without closing anything, so the next pop builds a new dialog.
		_dialogShowAlarm = null;
	}
}
