/*
 * Main screen of the live-view client: it shows camera live images either as a single full-size
 * view (layout "1,1") or as pages of camera grids in a circular ViewPager, and it hosts the
 * navigation drawer and the main toolbar. After onCreate, a queued message runs drawUIFromDB on
 * the main thread. That method loads the saved settings, draws the pages and registers this
 * activity with the refresh server. Background work (settings refresh, disconnect timers, push
 * requests, toolbar actions) reaches the activity through MyHandler instances, each bound to one
 * role id. The current layout, the slot-to-camera map and the active page container live in the
 * shared Settings singleton, so every layout change rewrites them and then redraws the pager.
 */
package com.evvavio.live;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.zxing.client.android.CaptureActivity;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;
import com.evvavio.common.CircularFragmentPagerAdapter;
import com.evvavio.common.DVRListActivity;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.DialogConfirm;
import com.evvavio.common.DialogLayoutSelect;
import com.evvavio.common.DvrButtonListener;
import com.evvavio.common.NavigationDrawerFragment;
import com.evvavio.common.StorageUtils;
import com.evvavio.common.ViewLiteUtils;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.MLog;
import com.evvavio.library.common.Utils;
import com.evvavio.library.listener.LiveViewContainerListener;
import com.evvavio.library.live.FullSizeLiveSocket;
import com.evvavio.library.live.FullSizeLiveView;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.live.LiveViewContainer;
import com.evvavio.library.live.RelayListViewModel;
import com.evvavio.library.live.VideoView;
import com.evvavio.library.live.VideoViewUI;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.playback.LibraryPlaybackActivityForServerPush;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.local.AddEditVigilServerActivity;
import com.evvavio.local.ChooseCameraListener;
import com.evvavio.push.AlarmHistoryActivity;
import com.evvavio.push.AlarmListAdapter;
import com.evvavio.push.MyFirebaseMessagingService;
import com.evvavio.push.ParseJson;
import com.evvavio.push.PushServer;
import com.evvavio.vcm.VCMTreeActivity;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.RunFromURLActivity;
import com.evvavio.vigilclientview2.VigilClientApp;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class MainActivity extends LibraryStopAppActivity implements View.OnClickListener, LiveViewContainerListener {
	private static final String TAG = "MainActivity";

	/**
	 * Role ids for MyHandler. Each handler instance is built with exactly one of these and
	 * dispatches on it in handleMessage, not on msg.what.
	 */
	private static final int HANDLER_EXIT = 0;
	private static final int HANDLER_DISCONNECT = 1;
	private static final int HANDLER_MODIFY_DVR = 2;
	private static final int HANDLER_DRAW_UI = 3;
	private static final int HANDLER_MAIN_TOOLBAR = 5;
	private static final int HANDLER_SHOW_1X1 = 6;
	private static final int HANDLER_CLEAR_LAYOUT = 7;
	private static final int HANDLER_SHOW_CAMERA_INFO = 8;
	private static final int HANDLER_UNREGISTER_DVR = 9;
	private static final int HANDLER_SERVER_CHANGED = 10;

	/**
	 * msg.what values read only by the HANDLER_DISCONNECT handler. That handler also accepts
	 * HANDLER_SERVER_CHANGED as a what value.
	 */
	private static final int TASK_RESTART_SHOW_IMAGE = 1;
	private static final int TASK_REFRESH_UI = 2;
	private static final int TASK_STOP_SHOW_IMAGE = 3;
	private static final int TASK_SHOW_ALARM = 5;
	private static final int TASK_CLOSE_ALARM = 6;

	/**
	 * Relay-specific what values for the same HANDLER_DISCONNECT handler. They pause or resume
	 * images through the relay-aware stop and restart paths.
	 */
	private static final int TASK_RELAY_RESTART_SHOW_IMAGE = 110;
	private static final int TASK_RELAY_STOP_IMAGE = 111;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * RESULT_CODE_FOR_EDIT_DVR is instead a result code, checked only for
	 * REQUEST_CODE_FOR_SERVER_CONFIGURATION.
	 */
	public static final int REQUEST_CODE_FOR_VCM_DVR = 1001;
	public static final int REQUEST_CODE_ALARM_SETTINGS = 1002;
	public static final int REQUEST_CODE_FOR_CLOUD_DVR = 1003;
	public static final int REQUEST_CODE_FOR_SERVER_CONFIGURATION = 1004;
	private static final int REQUEST_CODE_FOR_RUN_FROM_URL = 1005;
	public static final int RESULT_CODE_FOR_EDIT_DVR = 1006;
	private static final int REQUEST_CODE_FOR_VIEW_GROUP = 1007;

	private VigilClientApp _app;
	private SharedPreferences _setting;
	private View _includeMainToolBar;
	private DrawerLayout _drawerLayout;
	private NavigationDrawerFragment _navigationDrawerFragment;
	private View includeTopBar;

	private RelativeLayout _mainLayout;
	private HorizontalScrollView _cameraList;
	private LinearLayout _horizontalLayout;

	/**
	 * Hidden VideoView added once to _mainLayout and then reused. It carries the camera of the
	 * thumbnail the user is picking, and a short tap on the pager opens that camera full-size.
	 */
	private VideoView _chosenCamera;
	/**
	 * Full-size view used only in the "1,1" layout. It is created lazily in showFullSizeView and
	 * afterwards only shown, hidden and reused.
	 */
	private FullSizeLiveView _liveView;
	private MyHandler _handlerForDisconnect;
	private MyHandler _handlerFor1X1;
	private TextView _pageNumberOnbar;

	private ViewPager _viewPager;
	private CircularFragmentPagerAdapter _pageAdapter;

	/**
	 * Page container currently selected in the pager. onPageChosen replaces it and publishes it to
	 * Settings, which stopShowImage and restartShowImage read back.
	 */
	private LiveViewContainer _container;

	/**
	 * Alarm JSON taken from the launch intent's "Alarm" extra. onResume consumes it once: it opens
	 * the alarm history and then sets the field back to null.
	 */
	public static String _alarmMessage;
	private Uri _uri;
	/**
	 * One LiveViewContainer per page. drawPager rebuilds the list, and the pager adapter shares
	 * the same list.
	 */
	private ArrayList<LiveViewContainer> _fragmentList;
	private Context _context;
	private ImageButton showBar;

	private MyHandler _handlerForLongClick;
	/**
	 * Grid layouts as "rows,cols". Entry i holds 1, 2, 4, 6 or 8 cells, matching numberArray in
	 * displayAll index for index.
	 */
	private final String[] _layoutString = { "1,1", "1,2", "2,2", "2,3", "2,4" };
	private int _oldPageNumber = 0;
	/**
	 * Page count, recomputed by refreshPageNumber. It is 1 for the "1,1" layout and at least
	 * ceil(32 / cells per page) for grid layouts.
	 */
	private int _pageNumber = 4;
	private boolean _isFirstUse = true;
	private DvrButtonListener _dvrButtonListener;
	/**
	 * True while the full-size single-camera view is the visible layout. Most layout paths set it,
	 * and setShowBar and the back key read it.
	 */
	private boolean _is1X1Layout = false;
	/**
	 * Whether the user chose to hide the bars. setShowBar stores it, and other methods pass it
	 * back to setShowBar to re-apply the same state after a layout change.
	 */
	private boolean _isHideToolbar = false;
	private DatabaseHelper _helper;

	/**
	 * Exit handler created in drawUIFromDB. closeApp passes it to SaveSettingInfoThread, which
	 * signals it once saving is done.
	 */
	private MyHandler _handler;
	/**
	 * Raw screen coordinates of the last press and its latest position, used to tell a tap from a
	 * swipe on the pager.
	 */
	private float startX = 0;
	private float endX = 0;
	private float startY = 0;
	private float endY = 0;
	private LinearLayout _llPageImage;
	private ImageButton mRelayPlayBtn;

	/**
	 * Long-press timer state. _timeDown is the press time in milliseconds and is compared with the
	 * release time to reject presses longer than 600 ms as taps.
	 */
	private Timer _timer;
	private TimerTask _timerTask;
	private Long _timeDown;
	private StringBuffer sb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else so the onEventMainThread methods can receive events.
		// onDestroy unregisters it.
		EventBus.getDefault().register(this);
		if (sb == null)
			sb = new StringBuffer();
		_app = (VigilClientApp) getApplicationContext();
		_app.initialize(this);
		// With no network the screen is never built. Only a dialog is shown, and both its OK
		// button and cancelling it exit the app.
		if (_app.getNetworkUtils().isNotNetwork()) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.library_textNoNetwork)
					.setMessage(R.string.library_NoNetwork)
					.setPositiveButton(R.string.library_btnOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exit();
						}
					}).create();

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					exit();
				}
			});
			// Touching outside would otherwise cancel the dialog, which also exits. Disabling it
			// makes the user press OK.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			// These static flags on the library screens are set to true on every normal start.
			LibraryFullSizeLiveViewActivity._isNeedChooseCamera = true;
			LibraryPlaybackActivityForServerPush._isNeedChooseCamera = true;
			LibraryPlaybackActivity._isNeedChooseCamera = true;
			androidQDataMigration();
			// A network type of 0 is treated as a mobile connection, as the inline comment states,
			// and triggers the auto-disconnect notice.
			if(_app.getNetworkUtils().getNetworkType() == 0){//2G 3G
				_app.getLibraryApp().ToastMessage(R.string.library_messageAutoDisconnect3G2);
			}
			_context = this;
			_dvrButtonListener = new DvrButtonListener(_app, this);
			// Containers post through this handler to switch to the single-camera view. Its role
			// id routes every message to showOnlyOneCamera.
			Settings.getInstance().setHandlerForContainer(new MainActivity.MyHandler(this, HANDLER_SHOW_1X1));

			setContentView(R.layout.activity_main);
			// Runs after setContentView because it looks up views from activity_main, and it must
			// run before drawUIFromDB uses the pager and toolbar views.
			initView();
			_relayListContainer = findViewById(R.id.ll_relayListContainer);
			_relayListViewModel = new RelayListViewModel(this, _relayListContainer);
			Bundle bd = getIntent().getExtras();
			if (bd != null) {
				_alarmMessage = bd.getString("Alarm");
			}
			Intent intent = getIntent();
			String action = intent.getAction();
			// A VIEW intent carries a link. A non-null _uri blocks the first-run server dialog and
			// makes drawUIFromDB hand the link to RunFromURLActivity.
			if (Intent.ACTION_VIEW.equals(action)) {
				Log.d(TAG, "onCreate: Intent.ACTION_VIEW.equals(action)");
				_uri = intent.getData();
			}
			_isMainActivity = true;
			_isFromUrl = _uri != null;
			_setting = getSharedPreferences("3EVVAVIOViewStudio_FirstTime_Or_Not", Context.MODE_PRIVATE);
			_isFirstUse = _setting.getBoolean("FIRST", true);
			// On first use the add-server screen opens at once. drawUIFromDB later writes
			// FIRST=false, so this happens only until the first full load.
			if (_isFirstUse) {
				showInputDvrDialog();
			}

			// The thread only posts one message. The handler was created on the main thread and
			// dispatches by its HANDLER_DRAW_UI role, so drawUIFromDB runs on the main thread once
			// onCreate has returned, whatever the message's what value.
			InitUIBackgroundThread bt = new InitUIBackgroundThread(new MyHandler(this, HANDLER_DRAW_UI));
			bt.start();

			_drawerLayout = findViewById(R.id.drawer_layout);
			_navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
					.findFragmentById(R.id.navigation_drawer);
			// The drawer width comes from the screen utilities, and setUp is called only when the
			// fragment and its view exist.
			if (_navigationDrawerFragment != null && _navigationDrawerFragment.getView() != null) {
				ViewGroup.LayoutParams p = _navigationDrawerFragment.getView().getLayoutParams();
				p.width = _app.getScreenUtils().getSettingMenuWidth();
				p.height = ViewGroup.LayoutParams.MATCH_PARENT;
				_navigationDrawerFragment.getView().setLayoutParams(p);
				_navigationDrawerFragment.setUp(R.id.navigation_drawer, _drawerLayout);
			}
			// On API 33 and later, notification permission has to be requested at runtime. The
			// result is not used here.
			if (Build.VERSION.SDK_INT >= 33) {
				PermissionX.init(this).permissions(Manifest.permission.POST_NOTIFICATIONS).request(
						(allGranted, grantedList, deniedList) -> {
						}
				);
			}
			// Checks the Play Store for a newer build and, if one exists, shows an update dialog
			// each time this runs.
			new AppUpdater(this).setDisplay(Display.DIALOG).setUpdateFrom(UpdateFrom.GOOGLE_PLAY).showEvery(1).showAppUpdated(false)
					.setDialogButtonUpdate(getString(R.string.update_ok))
					.setDialogButtonDoNotShowAgain(getString(R.string.update_cancel))
					.start();
		}
	}

	private void androidQDataMigration() {
		checkFilePermission();
	}

	private void checkFilePermission() {
		Log.d(TAG, "checkCameraPermission: ");
		// API 33 and later skip the legacy storage permission request and migrate directly. Older
		// versions migrate only when both read and write permissions are granted, and a denial
		// leaves the data where it is.
		if (Build.VERSION.SDK_INT >= 33) {
			StorageUtils.dataMigration();
		} else {
			PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).request(new RequestCallback() {
				@Override
				public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
					Log.d(TAG, "checkCameraPermission: grantedList = " + grantedList + " allGranted= " + allGranted);
					if (allGranted) {
						StorageUtils.dataMigration();
					}
				}
			});
		}
	}

	private RelayListViewModel _relayListViewModel;
	private LinearLayout _relayListContainer;

	/**
	 * In the single-camera layout the relay list belongs to the full-size view. In grid layouts
	 * the shared relay panel is used, with its top spacer shown only while the toolbar is visible
	 * so the list is not covered.
	 */
	public void showRelayList(int cloudIndex, int dvrIndex, Camera camera, boolean isVCM) {
		if (_is1X1Layout) {
			if (_liveView != null) {
				_liveView.showRelayList(cloudIndex, dvrIndex, camera, isVCM);
			}
		} else {
			_relayListViewModel.setTopSpaceVisibility(!_isHideToolbar);
			_relayListViewModel.showRelayList(cloudIndex, dvrIndex, camera, isVCM);
		}
	}

	/**
	 * Hides the shared panel in every case and also the full-size view's list in the "1,1" layout,
	 * because either may have been used to show it.
	 */
	public void dismissRelayList() {
		MLog.d(TAG, "dismissRelayList() called");
		_relayListViewModel.dismissRelayList();
		_relayListContainer.setVisibility(View.GONE);
		if (_is1X1Layout) {
			if (_liveView != null) {
				_liveView.dismissRelayList();
			}
		}
	}

	private void openDrawer() {
		MLog.d(TAG, "openDrawer() called");
		if (!_drawerLayout.isDrawerVisible(GravityCompat.START)) {
			_drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	/**
	 * Applies the bar visibility for the current layout. With bars hidden in a grid layout, only
	 * the floating showBar button stays visible so the bars can be restored; in "1,1" the
	 * full-size view manages its own top bar. With bars shown, the main top bar appears only in
	 * grid layouts. The choice is also pushed to the live view and to Settings.
	 */
	private void setShowBar(boolean isHide) {
		MLog.d(TAG, "setShowBar() called with: isHide = [" + isHide + "]");
		_isHideToolbar = isHide;
		if (_liveView != null) {
			_liveView.setIsHideToolbar(_isHideToolbar);
		}
		Settings.getInstance().setShowBar((Activity) _context, _isHideToolbar);
		// Reset first. Only the hidden-bars grid branch below makes the button visible again.
		showBar.setVisibility(View.INVISIBLE);
		if (isHide) {
			_includeMainToolBar.setVisibility(View.GONE);
			if (_is1X1Layout) {
				_liveView.setTopBarVisibility(View.GONE);
				includeTopBar.setVisibility(View.GONE);
				_liveView.hideToolbar();
			} else {
				showBar.setVisibility(View.VISIBLE);
				includeTopBar.setVisibility(View.GONE);
				if (_liveView != null) {
					_liveView.setTopBarVisibility(View.GONE);
				}
			}
		} else {
			if (_is1X1Layout && _liveView != null) {
				_liveView.setTopBarVisibility(View.VISIBLE);
				includeTopBar.setVisibility(View.GONE);
				_liveView.showToolbar();
			} else {
				includeTopBar.setVisibility(View.VISIBLE);
				_includeMainToolBar.setVisibility(View.VISIBLE);
				if (_liveView != null) {
					_liveView.setTopBarVisibility(View.GONE);
				}
			}
		}
	}

	private void showInputDvrDialog() {
		MLog.d(TAG, "showInputDvrDialog() called");
		// Skipped when launched from a link, so the add-server screen does not cover
		// RunFromURLActivity.
		if (_uri != null)
			return;

		Intent dialogIntent = new Intent();
		dialogIntent.setClass(this, AddEditVigilServerActivity.class);
		startActivityForResult(dialogIntent, REQUEST_CODE_FOR_SERVER_CONFIGURATION);
	}

	/**
	 * Deferred start-up run through HANDLER_DRAW_UI. It loads settings, draws the pages from the
	 * saved slot map, refreshes the push token, redraws the saved live view and registers with the
	 * refresh server. The FIRST flag is cleared only here, so a start that stops before this point
	 * still counts as first use.
	 */
	private void drawUIFromDB() {
		MLog.d(TAG, "drawUIFromDB() called");
		if (_helper == null)
			_helper = new DatabaseHelper(_app);
		_helper.readAllSettings();
		_handler = new MyHandler(this, HANDLER_EXIT);
		// Pages are sized from the number of saved slots, for example 10 saved cameras in "2,2"
		// gives max(10, 32) / 4 = 8 pages, and are then drawn.
		refreshPageNumber(true, Settings.getInstance().getLiveViewNetInfoMap().size());
		// Re-prompts for a server on later starts only when the local DVR list is empty, there is
		// a single DVR group and no VCM group exists.
		if (!_isFirstUse && Settings.getInstance().getDvrList(0, false) != null && Settings.getInstance().getDvrList(0, false).isEmpty()
				&& Settings.getInstance().getDvrGroup(false) != null && Settings.getInstance().getDvrGroup(false).size() == 1
				&& Settings.getInstance().getVCMGroup().isEmpty()) {
			showInputDvrDialog();
		}
		gcmUpdateFcmToken();
		_helper.refreshLayoutDvr(this);
		// Library code posts DVR changes through this handler, and each message goes to
		// modifyDvrInfo.
		Settings.getInstance().setHandlerForLibCall(new MyHandler(this, HANDLER_MODIFY_DVR));

		Log.d(TAG, "drawUIFromDB: uri = " + _uri);
		if (_uri != null) {
			Settings.getInstance().setIsFromUri(true);
			Intent dialogIntent = new Intent();
			// RunFromURLActivity reads the link from this static field, so it must be set before
			// the activity starts.
			RunFromURLActivity._uri = _uri;
			dialogIntent.setClass(this, RunFromURLActivity.class);
			startActivityForResult(dialogIntent, REQUEST_CODE_FOR_RUN_FROM_URL);
		}

		_app.getRefreshServer(this).registerReceiver(this);
		_setting.edit().putBoolean("FIRST", false).apply();
		// The auto-disconnect timer starts only when auto-disconnect is not already set. It posts
		// its tasks to _handlerForDisconnect.
		if(!_app.getLibraryApp().getNetworkUtils().isAutoDisconnect()){
			_app.getLibraryApp().startAutoDisconnectTimer(_handlerForDisconnect);
		}
	}

	/**
	 * Runs off the main thread. The stored token is applied as the registration id first. A
	 * changed token goes to the push server, and refreshTokenHandler stores the new token only
	 * when that request reports success. An unchanged token is stored again. With no stored token,
	 * push is turned off and the new token is saved without contacting the server.
	 */
	private void gcmUpdateFcmToken() {
		//Fcm 取得token
		new Thread(new Runnable() {
			@Override
			public void run() {
				ViewLiteUtils.initFCM(5, mFcmTokenNew -> {
					// An empty token from FCM ends the callback without touching the stored token
					// or the push flag.
					if(StringUtils.isEmpty(mFcmTokenNew)) {
						return;
					}
					// Kept in a static field so refreshTokenHandler can store it once the server
					// confirms the update.
					ViewLiteUtils.mFcmTokenNew = mFcmTokenNew;
					//如果register 一樣就不更新
					String oldFCMToken = SPUtils.getInstance().getString("FCM_TOKEN", "");
					_app.setRegistrationId(oldFCMToken);
					Log.d(TAG, "oldFCMToken() = " + _app.getRegistrationIdOnly());
					Log.d(TAG, "getRegistrationId() = " + _app.getRegistrationId());
					if(!oldFCMToken.isEmpty()) {
						if(!oldFCMToken.equals(ViewLiteUtils.mFcmTokenNew)) { //與上次不同更新
							refreshPush(mFcmTokenNew, oldFCMToken);
						} else {
							SPUtils.getInstance().put("FCM_TOKEN", ViewLiteUtils.mFcmTokenNew);
						}
					} else {
						Settings.getInstance().setIsPush(false);
						SPUtils.getInstance().put("FCM_TOKEN", ViewLiteUtils.mFcmTokenNew);
					}
				});
			}
		}).start();
	}
	/**
	 * Wires the toolbar buttons to onClick and builds the pager around _fragmentList. The pager's
	 * touch listener handles both long press, which shows camera info, and short tap, which opens
	 * the chosen camera full-size.
	 */
	private void initView() {
		ImageView iv_title = findViewById(R.id.img_title);
		TextView tv_title = findViewById(R.id.tv_title);
		FrameLayout btn_back = findViewById(R.id.btn_left);
		FrameLayout btn_right = findViewById(R.id.btn_right2);
		ImageButton img_back = findViewById(R.id.img_left);
		img_back.setImageResource(R.drawable.btn_drawer_bg);
		ImageButton img_upload = findViewById(R.id.img_right2);
		mRelayPlayBtn = findViewById(R.id.relay_play_btn);
		mRelayPlayBtn.setOnClickListener(this);
		img_upload.setImageResource(R.drawable.btn_fullscreen_bg);
		includeTopBar = findViewById(R.id.include_mainTopBar);
		showBar = findViewById(R.id.btn_showBar);
		_mainLayout = findViewById(R.id.view_container);

		_cameraList = findViewById(R.id.camera_list);
		_horizontalLayout = findViewById(R.id.ll_cameras);
		_includeMainToolBar = findViewById(R.id.include_mainTool);
		RelativeLayout btn_view_group = findViewById(R.id.btn_view_group);
		RelativeLayout btn_clearall = findViewById(R.id.btn_clearall);
		RelativeLayout btn_layoutMode = findViewById(R.id.btn_layoutMode);
		RelativeLayout btn_alarm = findViewById(R.id.btn_alarm);
		iv_title.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.GONE);
		btn_right.setVisibility(View.VISIBLE);
		btn_view_group.setOnClickListener(this);
		btn_clearall.setOnClickListener(this);
		btn_layoutMode.setOnClickListener(this);
		btn_alarm.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		showBar.setOnClickListener(this);
		_pageNumberOnbar = findViewById(R.id.tv_page_on_bar);
		_pageNumberOnbar.setVisibility(View.VISIBLE);
		_fragmentList = new ArrayList<LiveViewContainer>();
		_viewPager = findViewById(R.id.viewpager);
		// The adapter and _fragmentList share one list, and drawPager refills it before telling
		// the adapter to reload.
		_pageAdapter = new CircularFragmentPagerAdapter(_fragmentList);
		_viewPager.setAdapter(_pageAdapter);
		_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onPageChosen(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The listener returns false, so the pager still receives every event and swiping keeps
		// working alongside tap and long-press detection.
		_viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new timer fires showCameraInfo after 600 ms and then every 600 ms until it
					// is stopped.
					startLongClickTimer();
					startX = event.getRawX();
					startY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					endX = event.getRawX();
					endY = event.getRawY();
					// Movement is measured as |dx| + |dy| in pixels. Above 20 it counts as a drag
					// and cancels the long press, but only once a camera has been chosen.
					if (Math.abs(endX - startX) + Math.abs(endY - startY) > 20) {
						if (_chosenCamera != null) {
							stopLongClickTimer();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					stopLongClickTimer();
					break;
				case MotionEvent.ACTION_UP:
					stopLongClickTimer();
					endX = event.getRawX();
					endY = event.getRawY();
					// A release within 20 px of the press counts as a tap, for example from
					// (100,200) to (108,205) gives 8 + 5 = 13.
					if (Math.abs(endX - startX) + Math.abs(endY - startY) < 20) {
						if (_chosenCamera != null) {
							// Presses held longer than 600 ms were already handled as long presses
							// by the timer, so they do not also open the camera.
							if(System.currentTimeMillis() - _timeDown > 600) {
								return true;
							}
							if (_chosenCamera.getCamera() != null && !_chosenCamera.isHasMoved()) {
								// The camera must have a DVR index, an IP, a name and a number
								// before the full-size screen can open it.
								if (_chosenCamera.getDvrIndex() == -1 || _chosenCamera.getDvr() == null || _chosenCamera.getDvr().getIP() == null
										|| _chosenCamera.getCamera() == null || _chosenCamera.getCamera().getName() == null
										|| _chosenCamera.getCamera().getNumber() == null) {
									return true;
								}
								if (_app.getNetworkUtils().isNotNetwork()) {
									_app.getLibraryApp().ToastMessage(R.string.library_NoNetwork);
									return true;
								}
								// Live view or playback permission on the DVR is enough. Without
								// both, the playback permission message is shown.
								if (!Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, _chosenCamera.getDvr())
										&& !Permissions.getInstance().checkPermission(Permissions.VIEW_PLAYBACK, _chosenCamera.getDvr())) {
									_app.getLibraryApp()
											.ToastMessage(Permissions.getInstance().getNoPermissionMessageResID(Permissions.VIEW_PLAYBACK));
									return true;
								}
								if (_chosenCamera.getCamera().isPasswordError()) {
									_app.getLibraryApp().ToastMessage(R.string.library_messageUserNameError);
									return true;
								}
								// Called for its return value, which is not used.
								_chosenCamera.hasFirstImageShown();
								Intent intent = new Intent();
								intent.setClass(_context, LibraryFullSizeLiveViewActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("Camera", _chosenCamera.getCamera());
								intent.putExtras(bundle);
								_context.startActivity(intent);
							}
						}
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * EventBus delivers this on the main thread. It lazily creates the same hidden proxy view as
	 * addDvrCamera and copies the posted view's camera and first-image state into it.
	 */
	public void onEventMainThread(VideoView videoView) {
		if (_chosenCamera == null) {
			_chosenCamera = new VideoView(_app.getLibraryApp(), this, true, true, R.layout.view_liveview);
			_chosenCamera.setPadding(1, 1, 1, 1);
			_chosenCamera.setIndexKey(0);
			_chosenCamera.setVisibility(View.GONE);
			_chosenCamera.setLayoutBackground(Color.DKGRAY);
			_mainLayout.addView(_chosenCamera);
		}
		_chosenCamera.setCamera(videoView.getCamera());
		_chosenCamera.setHasFirstImageShown(videoView.hasFirstImageShown());
	}

	public void onEventMainThread(String event) {
		Log.d(TAG, "onEventMainThread: ");
		// Only the "EVENT_BUS_RESTART_IMAGE" event is handled. It stops and restarts the images 5
		// seconds later on the main thread.
		if (event != null && event.equals("EVENT_BUS_RESTART_IMAGE")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					stopShowImage();
					restartShowImage();
				}
			}, 5000);
		}

	}

	/**
	 * Rebuilds the pager with _pageNumber empty containers. The old containers' image threads are
	 * stopped first so they do not keep streaming after being dropped.
	 */
	private void drawPager() {
		MLog.d(TAG, "drawPager() called");
		for (int i = 0; i < _fragmentList.size(); i++) {
			LiveViewContainer container = _fragmentList.get(i);
			if (container != null) {
				container.stopShowImageThread();
			}
		}
		_fragmentList.clear();
		for (int i = 0; i < _pageNumber; i++) {
			LiveViewContainer fragment = new LiveViewContainer(this);
			fragment.setPageNum(i);
			fragment.setMargin(getResources().getDimensionPixelSize(R.dimen.top_bar_height));
			fragment.setChildLayout(false);
			_fragmentList.add(fragment);
		}
		_pageAdapter.initData(_fragmentList);
		_pageAdapter.notifyDataSetChanged();
		// Setting the adapter again makes the pager drop the old pages and start from the first
		// item.
		_viewPager.setAdapter(_pageAdapter);
		// Posted so that page 0 is selected after the pager has processed the new adapter. This
		// also makes page 0 the active container and restarts its images.
		_viewPager.post(new Runnable() {
			@Override
			public void run() {
				onPageChosen(0);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
		// Results without an intent or without extras are ignored for every request code,
		// including cancellations that carry no data.
		if (data == null) {
			return;
		}
		Bundle bundle = data.getExtras();
		if (bundle == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_FOR_VCM_DVR:
			dismissRelayList();
			closeDrawer();
			int cloudId = bundle.getInt("cloudId");
			int dvrId = bundle.getInt("dvrId");
			// For the VCM tree, RESULT_OK shows the cameras starting at the returned position, and
			// the custom result -2 opens the relay list for that DVR.
			switch (resultCode) {
			case RESULT_OK:
				int position = bundle.getInt("position");
				_dvrButtonListener.showCameraList(cloudId, dvrId, position, true, true);
				break;
			case -2:
				showRelayList(cloudId, dvrId, null, true);
				break;
			}
			break;
		case REQUEST_CODE_FOR_CLOUD_DVR:
			dismissRelayList();
			closeDrawer();
			// Read with default -1, so a missing index reaches showCameraList or showRelayList as
			// -1.
			cloudId = data.getIntExtra("cloudId", -1);
			dvrId = data.getIntExtra("dvrId", -1);
			switch (resultCode) {
			case RESULT_OK:
				_dvrButtonListener.showCameraList(cloudId, dvrId, false, true);
				break;
			case -2:
				boolean isVCM = data.getBooleanExtra("isVCM", false);
				showRelayList(cloudId, dvrId, null, isVCM);
				break;
			}
			break;
		case REQUEST_CODE_FOR_SERVER_CONFIGURATION:
			boolean isVCM = bundle.getBoolean("isVCM");
			// A deletion changes nothing here except clearing the cached VCM tree when a VCM
			// server was removed.
			if (bundle.getBoolean("isDelete")) {
				if (isVCM) {
					_app.setVCMTreeList(null);
				}
			} else {
				int cloudIndex = bundle.getInt("cloudIndex");
				int dvrIndex = bundle.getInt("dvrIndex");
				// After an edit, the display-all mode is turned off and the edited DVR's cameras
				// are shown, always from group 0.
				if (resultCode == RESULT_CODE_FOR_EDIT_DVR) {
					_app.setDisplayAll(false);
					_dvrButtonListener.showCameraList(0, dvrIndex, false, true);
				}else {
					// A newly added local server (group 0, not VCM) opens the drawer on the local
					// list and shows that DVR's menu.
					if ( !isVCM && cloudIndex == 0) {
						openDrawer();
						_navigationDrawerFragment._isOpen = true;
						_navigationDrawerFragment.showLocalDvrList();
						_app.showDvrMenu(this,
								Settings.getInstance().getDvrList(cloudIndex, false).get(dvrIndex), 0);
					}
				}
			}
			break;
			case REQUEST_CODE_FOR_RUN_FROM_URL:
				boolean isDisplayAll = bundle.getBoolean("isDisplayAll");
				// The link screen can ask to show every camera of one DVR, after which the
				// thumbnail strip is closed.
				if(isDisplayAll){
					displayAll(bundle.getBoolean("isVCM"), bundle.getInt("cloudIndex"),
							bundle.getInt("dvrIndex"));
					showCameraMenu(false);
				}
				break;
				case REQUEST_CODE_FOR_VIEW_GROUP:
					boolean isShowViewGroup = bundle.getBoolean("isShowViewGroup");
					if(isShowViewGroup){
						// The layout comes from the group the user picked. "1,1" shows slot 1 in
						// the full-size view without starting images, and any other layout hides
						// that view and redraws pages from the slot map.
						_is1X1Layout = Settings.getInstance().getCurrentLayout().equals("1,1");
					    if(_is1X1Layout){
							showFullSizeView(Settings.getInstance().getLiveViewNetInfoMap().get(1), false);
						} else {
							_app.getRefreshServer(this).set1X1Handle(null);
							if (_liveView != null) {
								_liveView.setVisibility(View.GONE);
							}
							refreshPageNumber(true, Settings.getInstance().getLiveViewNetInfoMap().size());
							_oldPageNumber = _pageNumber;
						}
						setShowBar(_isHideToolbar);
					}

				break;
			default:
			break;
		}
	}

	/**
	 * Has an effect only when the full-size view exists. It hides its POS overlay, stops the POS
	 * thread and clears the flag in Settings.
	 */
	public void stopShowPos() {
		MLog.d(TAG, "stopShowPos() called");
		if (_liveView != null) {
			_liveView.showHidePosInfo(false);
			_liveView.stopPosThread();
			Settings.getInstance().setIsShowPosInfo(false);
		}
	}

	/**
	 * display all the cameras of the DVR
	 *
	 * @param isVCM
	 *            whether the DVR belongs to a VCM group
	 * @param cloudIndex
	 *            index of the DVR group, 0 is the local group
	 * @param dvrIndex
	 *            index of the DVR in its group
	 */
	public void displayAll(boolean isVCM, int cloudIndex, int dvrIndex) {
		MLog.d(TAG, "displayAll() called with: isVCM = [" + isVCM + "], cloudIndex = [" + cloudIndex + "], dvrIndex = [" + dvrIndex + "]");
		// The relay play button is shown only while the relay is disconnected, so the user can
		// restart the images by hand.
		if(_app.getLibraryApp().isRelayDisconnect()){
			mRelayPlayBtn.setVisibility(View.VISIBLE);
		}else{
			mRelayPlayBtn.setVisibility(View.GONE);
		}
		// Every earlier slot is cleared before this DVR's cameras are placed. This also happens
		// when the DVR turns out to have no camera list.
		stopShowImage();
		clearAll();
		List<Camera> cameras = Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex).getCameraList();
		if (cameras == null)
			return;
		int size = cameras.size();
		// A single camera switches to the full-size "1,1" view in slot 1 and starts its image at
		// once, skipping the grid.
		if (size == 1) {
			if (_liveView != null && _liveView.getCamera() != null && _is1X1Layout) {
				// The PTZ or audio-talk toolbar of the camera currently shown is readied before
				// the camera changes.
				if (_liveView.getCamera().isPTZ()
						|| _liveView.getCamera().isAudioTalk() && _liveView.getDvr().isPermissionAudioLive()
								&& _liveView.getDvr().isPermissionAudioTalk()) {
					_liveView.getMainToolbar().readyToChangeCamera();
				}
			}
			_is1X1Layout = true;
			if (Settings.getInstance().getLiveViewContainer() != null) {
				Settings.getInstance().getLiveViewContainer().stopShowImageThread();
			}
			Settings.getInstance().setCurrentLayout("1,1");
			Settings.getInstance().getLiveViewNetInfoMap().put(1, cameras.get(0));
			showFullSizeView(cameras.get(0), true);
			return;
		}

		_is1X1Layout = false;
		_app.getRefreshServer(this).set1X1Handle(null);
		if (_liveView != null) {
			_liveView.setVisibility(View.INVISIBLE);
			_liveView.stopThread();
			stopShowPos();
		}
		if (_isHideToolbar) {
			_includeMainToolBar.setVisibility(View.GONE);
		} else {
			_includeMainToolBar.setVisibility(View.VISIBLE);
		}
		// Picks the smallest grid that fits all cameras. For example, 5 cameras fail 1, 2 and 4
		// and fit 6, giving "2,3" with 6 cells per page. More than 8 cameras keep the preset "2,4"
		// with 8 cells. An empty list matches the first entry and gets "1,1" with no slot filled.
		int[] numberArray = { 1, 2, 4, 6, 8 };
		int capacity = 8;
		Settings.getInstance().setCurrentLayout("2,4");
		for (int i = 0; i < numberArray.length; i++) {
			if (size <= numberArray[i]) {
				Settings.getInstance().setCurrentLayout(_layoutString[i]);
				capacity = numberArray[i];
				break;
			}
		}

		// The page count is computed without drawing, because the slot map is filled first and
		// drawPager follows. For 5 cameras in "2,3", max(5, 32) / 6 = 5 remainder 2, so 6 pages.
		refreshPageNumber(false, size);
		int currentNumber = 0;
		for (int i = 0; i < _pageNumber; i++) {
			for (int j = 0; j < capacity && currentNumber < size; j++) {
				// Slots are 1-based and filled in camera order. ++currentNumber is evaluated
				// before cameras.get, so slot k gets camera k-1. Pages × cells is always at least
				// the camera count, so every camera gets a slot.
				Settings.getInstance().getLiveViewNetInfoMap().put(++currentNumber, cameras.get(currentNumber - 1));
			}
		}
		drawPager();
		_oldPageNumber = _pageNumber;
		setShowBar(_isHideToolbar);
	}

	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		// Clicks arriving too fast after the previous one are dropped, and this also applies to
		// the clicks doMainToolbar routes here.
		if(Utils.isFastDoubleClick()) return;
		// A height of WRAP_CONTENT means showCameraMenu opened the thumbnail strip. Any handled
		// click closes it first.
		if (_cameraList != null) {
			if (((RelativeLayout.LayoutParams) _cameraList.getLayoutParams()).height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				showCameraMenu(false);
			}
		}
		switch (viewID) {
			// Restarts the relay disconnect timer and resumes images after a relay pause, and
			// restartShowImageForRelay hides this button again.
			case R.id.relay_play_btn:
				_app.getLibraryApp().startRelayDisconnectTimerForRelay(_handlerForDisconnect);
				restartShowImageForRelay();
				break;
		case R.id.btn_left:
			openDrawer();
			break;
		case R.id.btn_clearall:
			// The confirmation callback checks for double clicks a second time, so a quick double
			// confirmation does not run clearAll twice.
			new DialogConfirm(_context, DialogConfirm.TASK_CLEAR_ALL, 0, new DialogConfirm.OnCallbackListener() {
				@Override
				public void onCallBack() {
					if(Utils.isFastDoubleClick()) return;
					clearAll();
				}
			}, R.string.messageClearCameras).showDialog();
			break;
		case R.id.btn_layoutMode:
			new DialogLayoutSelect(this, new DialogLayoutSelect.OnCallBackListener() {
				@Override
				public void onCallBack() {
					// After a new layout is chosen, the pages are redrawn from the slot map and
					// the full-size view is stopped and hidden. This happens only once a page
					// container exists.
					if (_container != null) {
						_container.stopShowImageThread();
						refreshPageNumber(true, Settings.getInstance().getLiveViewNetInfoMap().size());
						_oldPageNumber = _pageNumber;
						if (_liveView != null) {
							_liveView.stopThread();
							_liveView.setVisibility(View.GONE);
						}
						_is1X1Layout = false;
						_app.getRefreshServer(MainActivity.this).set1X1Handle(null);
						setShowBar(_isHideToolbar);
					}
				}
			}).showDialog();
			break;
		case R.id.btn_right2:
			setShowBar(true);
			// When the bars hide, the relay panel drops its top spacer and re-lays itself out to
			// use the freed space.
			if (_relayListViewModel.isShowing()) {
				_relayListViewModel.setTopSpaceVisibility(false);
				_relayListViewModel.adjustRelayListView();
			}
			break;
		case R.id.btn_showBar:
			setShowBar(false);
            if (_relayListViewModel.isShowing()) {
                _relayListViewModel.setTopSpaceVisibility(true);
                _relayListViewModel.adjustRelayListView();
            }
			break;
		case R.id.btn_view_group:
		    Intent intent = new Intent();
			intent.setClass(this,ViewGroupActivity.class);
			startActivityForResult(intent, REQUEST_CODE_FOR_VIEW_GROUP);
			break;
		case R.id.btn_alarm:
			// The alarm history opens only after the app holds a push registration id and the old
			// push registration has been removed.
			if (_app.getRegistrationId().isEmpty() || !_app.isHasDelOldPush()) {
				_app.getLibraryApp().ToastMessage(R.string.registrationFailed);
				break;
			}
			Intent intentAlarm = new Intent();
			AlarmHistoryActivity._isToRefreshData = true;
			intentAlarm.setClass(this, AlarmHistoryActivity.class);
			startActivity(intentAlarm);
			break;
		case R.id.btn_back:
			openDrawer();
			break;
		}
	}

	/**
	 * Stops the active page's images before leaving the app.
	 */
	private void toExit() {
		if (_container != null) {
			_container.stopShowImageThread();
		}
		exit();
	}

	/**
	 * Reply handler for the unregister request sent in modifyDvrInfo. A response with what 0 flips
	 * the DVR's push flag and writes that DVR back to the database, and any other what value
	 * changes nothing.
	 */
	private void openNotificationDvr(VigilDvr dvr, Message msg) {
		MLog.d(TAG, "openNotificationDvr() called with: dvr = [" + dvr + "], msg = [" + msg + "]");
		if (msg.what == 0) {
			dvr.setIsPush(!dvr.isPush());
			CommonDatabase cdb = new CommonDatabase(this);
			cdb.updateDvr(dvr.isVCM(), dvr.getCloudIndex(), dvr.getDvrIndex());
			return;
		}
	}

	private void modifyDvrInfo(Message msg) {

		// what 5 carries a Vector of DVR data for the refresh server. Any other what carries a
		// single VigilDvr whose push registration is removed by a POST to the push server.
		if (msg.what == 5) {
			Vector<Object> dvrList = (Vector<Object>) msg.obj;
			_app.getRefreshServer(this).modifyDvrInfo(dvrList);
		} else {
			VigilDvr dvr = (VigilDvr) msg.obj;
			// Binding the DVR here lets the reply reach openNotificationDvr with the same object.
			MyHandler handler = new MyHandler(this, dvr);
			List<VigilDvr> dvrs = new ArrayList<VigilDvr>();
			dvrs.add(dvr);
			PushServer server = new PushServer(handler, "/VigilServerSubscription/UnregisterDvrInfo",
					_app.getDvrJSONString(dvrs), "Post");
			server.getHTMLContent();
		}
	}

	/**
	 * After the view refresh, the drawer menu and an open DVR list or VCM tree screen are
	 * refreshed too, when the library reports that screen as its current context. If requested,
	 * that DVR's menu is then shown.
	 */
	private void refreshUI(int cloudIndex, int dvrIndex, boolean isVCM, boolean isShowMenu) {
		MLog.d(TAG, "refreshUI() called with: cloudIndex = [" + cloudIndex + "], dvrIndex = [" + dvrIndex + "], isVCM = [" + isVCM + "], isShowMenu = [" + isShowMenu + "]");
		refreshUI(cloudIndex, dvrIndex, isVCM);
		if (_navigationDrawerFragment != null && _navigationDrawerFragment._isOpen)
			_navigationDrawerFragment.refreshMenu();
		if (_app.getLibraryApp().getContext() instanceof DVRListActivity) {
			((DVRListActivity) _app.getLibraryApp().getContext()).refresh();
		}
		if(_app.getLibraryApp().getContext() instanceof VCMTreeActivity) {
			((VCMTreeActivity) _app.getLibraryApp().getContext()).refresh();
		}
		if (isShowMenu)
			_app.showDvrMenu(Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex), 0);
	}

	/**
	 * In the single-camera view the full-size view is refreshed first. If the DVR now has no
	 * cameras, the layout falls back to an empty "2,4" grid and the full-size view is stopped and
	 * hidden.
	 */
	private void refreshUI(int cloudIndex, int dvrIndex, boolean isVCM) {
		MLog.d(TAG, "refreshUI() called with: cloudIndex = [" + cloudIndex + "], dvrIndex = [" + dvrIndex + "], isVCM = [" + isVCM + "]");
		if (_liveView != null && _is1X1Layout) {
			_liveView.refreshUI(cloudIndex, dvrIndex, isVCM);
			if (Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex).getCameraList() == null
					|| Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex).getCameraList().isEmpty()) {
				_container.stopShowImageThread();
				clearAll();
				Settings.getInstance().setCurrentLayout("2,4");
				// Called with size 1, which is padded to 32, so the empty grid gets 32 / 8 = 4
				// pages.
				refreshPageNumber(true, 1);
				_oldPageNumber = _pageNumber;
				if (_liveView != null) {
					_liveView.stopThread();
					_liveView.setVisibility(View.GONE);
					stopShowPos();
				}
				_is1X1Layout = false;
				_app.getRefreshServer(this).set1X1Handle(null);
				setShowBar(_isHideToolbar);
			}
		}

		// The active container and pages are re-published before the refresh server redraws this
		// DVR's slots.
		if (_container != null) {
			Settings.getInstance().setLiveViewContainer(_container);
			Settings.getInstance().setLiveViewContainerFragments(_fragmentList);
		}
		_app.getRefreshServer(this).refreshSingleDvrForUI(cloudIndex, dvrIndex, isVCM);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Re-initialised because the screen size and orientation changed.
			_app.initialize(this);
			if (_liveView != null) {
				_liveView.getMainToolbar().showToolbar();
				if (_app.getScreenUtils().isVertical()) {
					_liveView.setDefaultPosTop(getResources().getDimensionPixelSize(R.dimen.pos_margin_top));
				} else {
					_liveView.setDefaultPosTop(getResources().getDimensionPixelSize(R.dimen.pos_margin_top_no_bar));
					_liveView.hideToolbar();
				}
			}
			// Portrait shows the bars and landscape hides them. The relay lists are then re-laid
			// out for the new spacing. Any exception here is caught and printed, so a rotation
			// never crashes the screen.
			setShowBar(!_app.getScreenUtils().isVertical());
			_relayListViewModel.setTopSpaceVisibility(!_isHideToolbar);
			_relayListViewModel.adjustRelayListView();
			if (_is1X1Layout && _liveView != null) {
				_liveView.adjustRelayListView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A relay list with no relays left is closed when returning to this screen.
		if (_relayListViewModel != null && _relayListViewModel.isEmptyRelay()) {
			dismissRelayList();
		}
		if (_navigationDrawerFragment != null && _navigationDrawerFragment._isOpen)
			_navigationDrawerFragment.refreshMenu();
		if (_app.isDisplayAll()) {
			adjustUIForDisplayAll();
		}
		_app.initialize(this);

		// Created lazily and then kept. Timers started from drawUIFromDB and from the relay button
		// post to this handler.
		if (_handlerForDisconnect == null) {
			_handlerForDisconnect = new MyHandler(this, HANDLER_DISCONNECT);
		}

		// Without a pending alarm, images restart unless an auto or relay disconnect paused them.
		// With an alarm, the history screen opens on the parsed alarm instead and the message is
		// cleared, so it opens only once.
		if (_alarmMessage == null) {
			if(!_app.getLibraryApp()._isAutoDisconnected && !_app.getLibraryApp().isRelayDisconnect()) {
				restartShowImage();
			}
		} else {
			AlarmHistoryActivity._chosenItem = ParseJson.getAlarm(_alarmMessage);
			Intent i = new Intent();
			i.setClass(_context, AlarmHistoryActivity.class);
			startActivity(i);
			_alarmMessage = null;
		}
		MyFirebaseMessagingService.clearNotification(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Setting this flag blocks the automatic image restart in onResume.
			_app.getLibraryApp()._isAutoDisconnected = true;
			if (_container != null)
				_container.stopShowImageThread();
			_helper = null;
			// Undoes the registration made in drawUIFromDB, and the EventBus registration from
			// onCreate is dropped next.
			_app.getRefreshServer(this).unRegisterReceiver(this);
			EventBus.getDefault().unregister(this);
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Images stop whenever the screen leaves the foreground. The current live view and
		// settings are saved if drawUIFromDB has already created the helper.
		stopShowImage();
		if (_helper != null) {
			_helper.saveCurrentLiveView();
			_helper.saveSettingInfo();
		}
	}

	/**
	 * Saves the live view and settings off the main thread and then signals the exit handler,
	 * which stops the active page and exits. If the helper or handler is missing, it exits
	 * straight from this thread without saving.
	 */
	private class SaveSettingInfoThread extends Thread {
		private Handler _hMainHandler = null;

		SaveSettingInfoThread(Handler newhandler) {
			MLog.d(TAG, "SaveSettingInfoThread() called with: handler = [" + newhandler + "]");
			_hMainHandler = newhandler;
		}

		@Override
		public void run() {
			Looper.prepare();
			if (_helper == null || _hMainHandler == null) {
				exit();
				return;
			}
			_helper.saveCurrentLiveView();
			_helper.saveSettingInfo();
			_hMainHandler.sendEmptyMessage(HANDLER_EXIT);
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, which can happen when the request is interrupted, is ignored.
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
		// Codes 103 and 101 grant pending requests of the full-size view's toolbars. Code 100
		// opens the QR scanner with request code 1000.
		case 103:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				_liveView._mainToolbar._fullSizeToolbar.onGrantedPermission(requestCode);
			}
			break;
		case 101:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				_liveView._mainToolbar.onGrantedPermission(requestCode);
			}
			break;
		case 100:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent();
				intent.putExtra("isQRCode", true);
				intent.setClass(_context, CaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity) _context).startActivityForResult(intent, 1000);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public DvrButtonListener getDvrButtonListener() {
		return _dvrButtonListener;
	}

	/**
	 * Used on resume in display-all mode. It restores the top margin of the active page and shows
	 * the main toolbar only in grid layouts with bars visible.
	 */
	public void adjustUIForDisplayAll() {
		try {
			if (_container != null)
				_container.setMargin(getResources().getDimensionPixelSize(R.dimen.top_bar_height));
			if (_isHideToolbar || _is1X1Layout)
				_includeMainToolBar.setVisibility(View.GONE);
			else
				_includeMainToolBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back closes things in order: the drawer, then the thumbnail strip, then the relay panel,
	 * then any PTZ or audio-talk state the full-size toolbar consumes. Only when none applies does
	 * it ask to exit.
	 */
	@Override
	public void onBackPressed() {
		if (_drawerLayout.isDrawerVisible(GravityCompat.START)) {
			_drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		if (_cameraList != null) {
			if (((RelativeLayout.LayoutParams) _cameraList.getLayoutParams()).height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				showCameraMenu(false);
				return;
			}
		}
		if (_relayListContainer.getVisibility() == View.VISIBLE) {
			_relayListContainer.setVisibility(View.GONE);
			return;
		}
		if (_liveView != null && _liveView.getCamera() != null && _is1X1Layout) {
			if (_liveView.getCamera().isPTZ() || _liveView.getCamera().isAudioTalk() && _liveView.getDvr().isPermissionAudioLive()
					&& _liveView.getDvr().isPermissionAudioTalk()) {
				if (_liveView.getMainToolbar().doKeyDown())
					return;
			}
		}
		closeApp();
	}

	/**
	 * Actions posted by the full-size view's toolbar, where msg.what is the entry. Entries 0, 1
	 * and 2 go through onClick with a dummy view carrying the button id, so they behave like the
	 * main toolbar buttons. Entry 3 hides the main toolbar, and entry 5 clears all cameras after
	 * confirmation.
	 */
	private void doMainToolbar(int entry) {
		View view = new View(this);
		switch (entry) {
		case 5:
			if (_container != null) {
				new DialogConfirm(_context, DialogConfirm.TASK_CLEAR_ALL, 0, new DialogConfirm.OnCallbackListener() {
					@Override
					public void onCallBack() {
						if(Utils.isFastDoubleClick()) return;
						_container.stopShowImageThread();
						clearAll();
						Settings.getInstance().setCurrentLayout("2,4");
						refreshPageNumber(true, Settings.getInstance().getLiveViewNetInfoMap().size());
						_oldPageNumber = _pageNumber;
						if (_liveView != null) {
							_liveView.stopThread();
							_liveView.setVisibility(View.GONE);
							stopShowPos();
						}
						_is1X1Layout = false;
						_app.getRefreshServer(MainActivity.this).set1X1Handle(null);
						setShowBar(_isHideToolbar);
					}
				}, R.string.messageClearCameras).showDialog();
			}
			break;
		case 1:
			view.setId(R.id.btn_layoutMode);
			onClick(view);
			break;
		case 3:
			_includeMainToolBar.setVisibility(View.GONE);
			break;
		case 2:
			view.setId(R.id.btn_alarm);
			onClick(view);
			break;
		case 0:
			view.setId(R.id.btn_view_group);
			onClick(view);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the camera in slot 1 full-size and starts its image.
	 */
	private void showOnlyOneCamera() {
		MLog.d(TAG, "showOnlyOneCamera() called");
		MLog.d(TAG, "showOnlyOneCamera() called");
		showFullSizeView(Settings.getInstance().getLiveViewNetInfoMap().get(1), true);
	}

	/**
	 * Reached through the single-camera handler the refresh server holds. It stops the full-size
	 * view, empties the slot map and falls back to an empty "2,4" grid of 4 pages.
	 */
	private void showEmptyLayout() {
		if (_liveView != null) {
			stopShowImage();
			stopShowPos();
		}
		if (_container != null) {
			Settings.getInstance().setCurrentLayout("2,4");
			Settings.getInstance().getLiveViewNetInfoMap().clear();
			_container.setChildLayout();
			refreshPageNumber(true, 1);
			_oldPageNumber = _pageNumber;
			if (_liveView != null)
				_liveView.setVisibility(View.GONE);
			_is1X1Layout = false;
			_app.getRefreshServer(this).set1X1Handle(null);
			setShowBar(_isHideToolbar);
		}
	}

	/**
	 * Switches to the single-camera layout and streams the given camera. The full-size view is
	 * created and wired once, and later calls stop its current stream first. The old frame is
	 * cleared only when the DVR or camera number differs, so reopening the same camera keeps its
	 * last image while reconnecting.
	 */
	private void showFullSizeView(Camera camera, boolean isNeedShowImage) {
		MLog.d(TAG, "showFullSizeView() called with: camera = [" + camera + "], isNeedShowImage = [" + isNeedShowImage + "]");
		_is1X1Layout = true;
		if (_liveView == null) {
			_liveView = new FullSizeLiveView(_app.getLibraryApp(), this);
			_mainLayout.addView(_liveView);
			// Index key 100 is used for the full-size view, while the hidden proxy uses 0.
			_liveView.setIndexKey(100);
			_liveView.setHandler(new MyHandler(this, HANDLER_MAIN_TOOLBAR));
			_handlerFor1X1 = new MyHandler(this, HANDLER_CLEAR_LAYOUT);
			_liveView.setTopBarBackListener(this, R.drawable.btn_drawer_bg);
			_liveView.showImgTitle();
		} else {
			stopShowImage();
			stopShowPos();
		}
		setShowBar(_isHideToolbar);
		_liveView.showProgressBar(true);
		_liveView.setIsH264(true);
		// Handing the handler and view to the refresh server lets it clear this layout or update
		// this view when DVR data changes.
		_app.getRefreshServer(this).set1X1Handle(_handlerFor1X1);
		_app.getRefreshServer(this).setLiveView(_liveView);
		_liveView.setVisibility(View.VISIBLE);
		_includeMainToolBar.setVisibility(View.GONE);
		_liveView.setIsHideToolbar(_isHideToolbar);
		_liveView.setHasFirstImageNotShown();
		if (_liveView.getDvr() != null) {
			if (!LibraryApp.isSameDvr(_liveView.getDvr(), camera.getDvr())
					|| !_liveView.getCamera().getNumber().equals(camera.getNumber())) {
				_liveView.clear(true);
			}
		}
		_liveView.setCamera(camera);
		// This static flag is reset for every camera and set only when the DVR's traversal address
		// starts with "[U]" or "[F]".
		FullSizeLiveSocket._isUDPTraversal = false;
		if (camera.getDvr().getTraversalIp() != null) {
			FullSizeLiveSocket._isUDPTraversal = camera.getDvr().getTraversalIp().startsWith("[U]")
					|| camera.getDvr().getTraversalIp().startsWith("[F]");
		}
			_liveView.showFlag();
			_liveView.setToolbar();
			_liveView._mainToolbar._fullSizeToolbar.checkAudio();
			_liveView.show264Image();
	}

	/**
	 * Closes an open alarm list menu first so the alarm dialog is not stacked under it.
	 */
	private void showAlarm() {
		MLog.d(TAG, "showAlarm() called");
		if (AlarmListAdapter._menu != null) {
			AlarmListAdapter._menu.close();
		}
		_app.popAlarmDialog();
	}

	private void closeAlarm() {
		MLog.d(TAG, "closeAlarm() called");
		_app.closeAlarmDialog();
	}

	/**
	 * Stops the active page's images, then any full-size stream together with its audio talk.
	 * After an auto-disconnect the full-size view shows the disconnect message in place of the
	 * image.
	 */
	private void stopShowImage() {
		MLog.d(TAG, "stopShowImage() called");
		if (Settings.getInstance().getLiveViewContainer() != null)
			Settings.getInstance().getLiveViewContainer().stopShowImageThread();
		if (_liveView == null)
			return;
		_liveView.stopAudioTalkThread();
		if (_liveView.getMainToolbar().isEnableAudio())
			_liveView.getMainToolbar().showAudioTalkView(false);
		_liveView.stopThreadByForce();
		_liveView.setShowImage(false);
		if(_app.getLibraryApp()._isAutoDisconnected){
			_liveView.showSignalLossText(true, R.string.library_messageAutoDisconnect);
		}
	}

	/**
	 * Same stopping sequence as stopShowImage, but through the relay-specific container call. The
	 * activity is registered as the container's listener first, so pauseBtnShow and
	 * startRelayDisconnectTimer callbacks reach it.
	 */
	private void stopShowImageForRelay() {
		MLog.d(TAG, "stopShowImageForRelay() called");
		if (Settings.getInstance().getLiveViewContainer() != null) {
			Settings.getInstance().getLiveViewContainer().setListener(this);
			Settings.getInstance().getLiveViewContainer().stopShowImageThreadForRelay();
		}
		if (_liveView == null)
			return;
		_liveView.stopAudioTalkThread();
		if (_liveView.getMainToolbar().isEnableAudio())
			_liveView.getMainToolbar().showAudioTalkView(false);
		_liveView.stopThreadByForce();
		_liveView.setShowImage(false);
		if(_app.getLibraryApp().isRelayDisconnect()){
			_liveView.showSignalLossText(true, R.string.library_messageAutoDisconnectRelay);
		}
	}

	public void stopAudioTalkThread() {
		MLog.d(TAG, "stopAudioTalkThread() called");
		if (_liveView != null) {
			_liveView.stopAudioTalkThread();
			if (_liveView.getMainToolbar().isEnableAudio())
				_liveView.getMainToolbar().showAudioTalkView(false);
		}
	}

	/**
	 * Hides the relay play button, then resumes either the full-size stream or the active page,
	 * depending on whether the current layout is "1,1".
	 */
	public void restartShowImageForRelay() {
		MLog.d(TAG, "restartShowImage() called");
		mRelayPlayBtn.setVisibility(View.GONE);
		if (_liveView != null && Settings.getInstance().getCurrentLayout().equals("1,1")) {
			_liveView.show264Image();
		} else if (Settings.getInstance().getLiveViewContainer() != null) {
			Settings.getInstance().getLiveViewContainer().restartLiveViewsForRelay();
		}
	}

	/**
	 * Resumes the full-size view only in the "1,1" layout; otherwise it resumes the page container
	 * stored in Settings, if there is one.
	 */
	private void restartShowImage() {
		MLog.d(TAG, "restartShowImage() called");
		if (_liveView != null && Settings.getInstance().getCurrentLayout().equals("1,1")) {
			_liveView.show264Image();
		} else if (Settings.getInstance().getLiveViewContainer() != null) {
			Settings.getInstance().getLiveViewContainer().restartLiveViews();
		}
	}

	/**
	 * Makes a page active. The label reads as 1-based, for example "2 / 6" for index 1. The
	 * previous page's images stop before the new page is published to Settings and its images
	 * start.
	 */
	private void onPageChosen(int index) {
		MLog.d(TAG, "onPageChosen() called with: position = [" + index + "]");
		_pageNumberOnbar.setText((index + 1) + " / " + _pageNumber);
		_viewPager.setCurrentItem(index);
		if (_container != null)
			_container.stopShowImageThread();
		_container = _fragmentList.get(index);
		if (_container != null) {
			Settings.getInstance().setLiveViewContainer(_container);
			Settings.getInstance().setLiveViewContainerFragments(_fragmentList);
			_container.setListener(this);
			_container.restartLiveViews();
		}
	}

	/**
	 * Fills the thumbnail strip with a DVR's cameras so they can be dragged into slots. A "1,1"
	 * layout is first switched to "2,4", which also hides the full-size view and redraws the
	 * pages.
	 */
	public void addDvrCamera(VideoViewUI[] videos) {
		MLog.d(TAG, "addDvrCamera() called with: liveViews = [" + videos + "]");
		_is1X1Layout = Settings.getInstance().getCurrentLayout().equals("1,1");
		if (_is1X1Layout) {
			_app.getRefreshServer(this).set1X1Handle(_handlerFor1X1);
			Settings.getInstance().setCurrentLayout("2,4");
			refreshLayoutUI(videos.length);
		} else {
			_app.getRefreshServer(this).set1X1Handle(null);
		}
		showCameraMenu(true);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = 0;
		int height = 0;
		// Thumbnails are sized from the shorter screen side, for example 1080 px gives (int) 259.2
		// = 259 wide and (int) 194.4 = 194 high.
		if (dm.widthPixels < dm.heightPixels) {
			width = (int) (dm.widthPixels * 0.24);
			height = (int) (dm.widthPixels * 0.18);
		} else {
			width = (int) (dm.heightPixels * 0.24);
			height = (int) (dm.heightPixels * 0.18);
		}

		_horizontalLayout.removeAllViews();
		// The hidden proxy view must exist before the listeners below are created, because they
		// receive it.
		if (_chosenCamera == null) {
			_chosenCamera = new VideoView(_app.getLibraryApp(), this, true, true, R.layout.view_liveview);
			_chosenCamera.setPadding(1, 1, 1, 1);
			_chosenCamera.setIndexKey(0);
			_chosenCamera.setVisibility(View.GONE);
			_chosenCamera.setLayoutBackground(Color.DKGRAY);
			_mainLayout.addView(_chosenCamera);
		}
		for (VideoViewUI view : videos) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			view.setLayoutParams(params);
			view.setPadding(1, 1, 1, 1);
			view.setOnLongClickListener(new ChooseCameraListener.DvrLongClickListener(_cameraList, _chosenCamera));
			view.setOnTouchListener(new ChooseCameraListener(_cameraList, _chosenCamera));
			_horizontalLayout.addView(view);
		}
		// The drawer closes so the strip is visible.
		if (_drawerLayout.isDrawerVisible(GravityCompat.START)) {
			_drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	/**
	 * Show or hide the camera list
	 *
	 * @param isShow
	 *            true to show the list, false to hide it
	 */
	public void showCameraMenu(boolean isShow) {
		MLog.d(TAG, "showCameraMenu() called with: isShow = [" + isShow + "]");
		// The strip is shown by a height of WRAP_CONTENT and hidden by a height of 0. onClick and
		// onBackPressed test for WRAP_CONTENT to know it is open.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _cameraList.getLayoutParams();
		if (isShow) {
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			layoutParams.height = 0;
		}
		_cameraList.setLayoutParams(layoutParams);
	}

	/**
	 * Compute the number of pages.
	 *
	 * @param isDrawPager
	 *            draw pager or not
	 * @param size
	 *            the number of cameras
	 */
	private void refreshPageNumber(boolean isDrawPager, int size) {
		MLog.d(TAG, "refreshPageNumber() called with: isDrawPager = [" + isDrawPager + "], cameraNum = [" + size + "]");
		// The layout must be "1,1" or two integers joined by a comma, otherwise parseInt throws.
		String layout = Settings.getInstance().getCurrentLayout();
		if (layout.equals("1,1")) {
			_pageNumber = 1;
		} else {
			String[] number = layout.split(",");
			// Padding the count to 32 gives every grid at least 32 slots. For example, "2,2"
			// always has at least 8 pages, and 40 cameras in "2,3" give 40 / 6 = 6 remainder 4, so
			// 7 pages.
			if (size < 32)
				size = 32;
			int unit = Integer.parseInt(number[0]) * Integer.parseInt(number[1]);
			if (size % unit == 0) {
				_pageNumber = size / unit;
			} else {
				_pageNumber = size / (unit) + 1;
			}
		}
		if (isDrawPager)
			drawPager();
	}

	/**
	 * Applies whichever layout Settings now holds. "1,1" re-shows the existing full-size view, and
	 * any other layout hides it and redraws size-based pages.
	 */
	private void refreshLayoutUI(int size) {
		MLog.d(TAG, "refreshLayoutUI() called with: size = [" + size + "]");
		_is1X1Layout = Settings.getInstance().getCurrentLayout().equals("1,1");
		if (_is1X1Layout) {
			if (_liveView != null) {
				_liveView.setVisibility(View.VISIBLE);
				_app.getRefreshServer(this).set1X1Handle(_handlerFor1X1);
			}
		} else {
			_app.getRefreshServer(this).set1X1Handle(null);
			if (_liveView != null) {
				_liveView.setVisibility(View.GONE);
			}
			refreshPageNumber(true, size);
			_oldPageNumber = _pageNumber;
		}
		setShowBar(_isHideToolbar);
	}

	/**
	 * Main-thread handler that holds the activity only weakly, so queued messages do not keep a
	 * finished activity alive. Messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {

		private final WeakReference<MainActivity> _outer;
		private final int _id;
		private VigilDvr _dvr;

		public MyHandler(MainActivity activity, int id) {
			_outer = new WeakReference<MainActivity>(activity);
			_id = id;
		}

		/**
		 * This constructor fixes the role to HANDLER_UNREGISTER_DVR and keeps the DVR whose reply
		 * is expected.
		 */
		public MyHandler(MainActivity activity, VigilDvr dvr) {
			_outer = new WeakReference<MainActivity>(activity);
			_id = HANDLER_UNREGISTER_DVR;
			_dvr = dvr;
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = _outer.get();
			if (activity != null) {
				switch (_id) {
				case HANDLER_EXIT:
					activity.toExit();
					break;
				case HANDLER_DISCONNECT:
					if (msg.what == TASK_RESTART_SHOW_IMAGE) {
						activity.restartShowImage();
					}else if (msg.what == TASK_RELAY_RESTART_SHOW_IMAGE) {
						activity.restartShowImageForRelay();
					}else if (msg.what == TASK_RELAY_STOP_IMAGE) {
						activity.stopShowImageForRelay();
					} else if (msg.what == TASK_REFRESH_UI) {
						// The payload is "cloud,dvr,isVCM,showMenu" with "1" meaning true. For
						// example, "1,3,0,1" refreshes DVR 3 of group 1, not VCM, and then shows
						// its menu.
						String[] refreshInfo = ((String) msg.obj).split(",");
						activity.refreshUI(Integer.parseInt(refreshInfo[0]), Integer.parseInt(refreshInfo[1]),
								"1".equals(refreshInfo[2]), "1".equals(refreshInfo[3]));
					} else if (msg.what == TASK_STOP_SHOW_IMAGE) {
						activity.stopShowImage();
					} else if (msg.what == TASK_SHOW_ALARM) {
						activity.showAlarm();
					} else if (msg.what == TASK_CLOSE_ALARM) {
						activity.closeAlarm();
					} else if (msg.what == HANDLER_SERVER_CHANGED) {
						activity.updateDVRForServerChanged(msg);
					}

					break;
				case HANDLER_MODIFY_DVR:
					activity.modifyDvrInfo(msg);
					break;
				case HANDLER_DRAW_UI:
					activity.drawUIFromDB();
					break;
				case HANDLER_MAIN_TOOLBAR:
					activity.doMainToolbar(msg.what);
					break;
				case HANDLER_SHOW_1X1:
					activity.showOnlyOneCamera();
					break;
				case HANDLER_CLEAR_LAYOUT:
					activity.showEmptyLayout();
					break;
				case HANDLER_SHOW_CAMERA_INFO:
					activity.showCameraInfo();
					break;
				case HANDLER_UNREGISTER_DVR:
					activity.openNotificationDvr(_dvr, msg);
					break;
				}
			}
		}

	}

	/**
	 * Sends one empty message to the handler it is given. onCreate passes the HANDLER_DRAW_UI
	 * handler, so the sent value is ignored and drawUIFromDB runs.
	 */
	private class InitUIBackgroundThread extends Thread {
		private Handler _hMainHandler = null;

		InitUIBackgroundThread(Handler newhandler) {
			MLog.d(TAG, "InitUIBackgroundThread() called with: handler = [" + newhandler + "]");
			_hMainHandler = newhandler;
		}

		@Override
		public void run() {
			Looper.prepare();
			_hMainHandler.sendEmptyMessage(HANDLER_EXIT);
		}
	}

	public void closeDrawer() {
		if(_navigationDrawerFragment != null) {
			_navigationDrawerFragment.closeDrawer();
		}
	}

    /**
     * Cancels both the task and the timer, and nulls them so the next press creates fresh ones.
     */
    private void stopLongClickTimer() {
        if (_timerTask != null) {
            _timerTask.cancel();
            _timerTask = null;
        }
        if (_timer != null) {
            _timer.cancel();
            _timer.purge();
            _timer = null;
        }
    }

	/**
	 * A new Timer is created on each press, because a cancelled Timer cannot schedule again.
	 */
	private void startLongClickTimer() {
		MLog.d(TAG, "startLongClickTimer() called");
        if (_handlerForLongClick == null) {
            _handlerForLongClick = new MyHandler(this, HANDLER_SHOW_CAMERA_INFO);
        }
        _timeDown = System.currentTimeMillis();
        _timer = new Timer();
        _timerTask = new TimerTask() {
			@Override
			public void run() {
                _handlerForLongClick.sendEmptyMessage(0);
			}
        };
		try {
            // The first run is at 600 ms, matching the tap limit in the pager's touch listener,
            // and it repeats every 600 ms while the finger stays down.
            _timer.schedule(_timerTask, 600, 600);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a toast naming the chosen camera's DVR, for example "Name(Site)" plus a second line
	 * with the VCM or cloud group. The site is appended only when it differs from the name
	 * ignoring case. Cloud group n is read at list index n-1, because group 0 is the local list.
	 */
	private void showCameraInfo() {
        if (_chosenCamera == null || _chosenCamera.getCamera() == null || _chosenCamera.getDvr() == null || _chosenCamera.getDvr().getIP() == null) {
			return;
		}
		String info = "";
		VigilDvr dvr = _chosenCamera.getDvr();
		info = dvr.getDvrName();
		if (dvr.getSiteName() != null && !dvr.getSiteName().isEmpty() && !dvr.getSiteName().toLowerCase().equals(dvr.getDvrName().toLowerCase())) {
			info += "(" + dvr.getSiteName() + ")";
		}
		if (dvr.isVCM()) {
			info += "\n" + "VCM: " + Settings.getInstance().getVCMGroup().get(dvr.getCloudIndex()).getName();
		} else if (dvr.getCloudIndex() > 0) {
			info += "\n3xCLOUD: " + Settings.getInstance().getVigilCloud().get(dvr.getCloudIndex() - 1).getCloudName();
		}
		_app.getLibraryApp().ToastMessage(info);
	}

	/**
	 * Clears every slot view on every page, empties the slot map and saves the empty live view at
	 * once. The layout then resets to "2,4" with 32 / 8 = 4 pages, but only when a page container
	 * exists.
	 */
	public void clearAll() {
		MLog.d(TAG, "clearAll() called");
		mRelayPlayBtn.setVisibility(View.GONE);
		((MainActivity) _context).showCameraMenu(false);
		for (int i = 0; i < _fragmentList.size(); i++) {
			LiveViewContainer view = _fragmentList.get(i);
			if (view != null) {
				for (int j = 0; j < view.getChildCount(); j++) {
					if (view.getChildAt(j) instanceof VideoView) {
						((VideoView) view.getChildAt(j)).clear(true);
					}
				}
			}
		}
		Settings.getInstance().getLiveViewNetInfoMap().clear();
		new DatabaseHelper(_app).saveCurrentLiveView();
		if (_container != null) {
			_container.stopShowImageThread();
			Settings.getInstance().setCurrentLayout("2,4");
			refreshPageNumber(true, Settings.getInstance().getLiveViewNetInfoMap().size());
			_oldPageNumber = _pageNumber;
			_is1X1Layout = false;
			_app.getRefreshServer(this).set1X1Handle(null);
			setShowBar(_isHideToolbar);
		}
	}

	/**
	 * On confirmation the settings are saved off the main thread, and the app exits when that
	 * thread signals _handler.
	 */
	public void closeApp(){
		new DialogConfirm(this, DialogConfirm.TASK_EXIT, 0, new DialogConfirm.OnCallbackListener() {
			@Override
			public void onCallBack() {
				SaveSettingInfoThread sst = new SaveSettingInfoThread(_handler);
				sst.start();
			}
		}, R.string.messageExitApp).showDialog();
	}

	/**
	 * Replaces a changed DVR with a new object that keeps only its identity, credentials and push
	 * fields. Any other field takes the defaults of a new VigilDvr. The replacement is stored, and
	 * then every slot showing that DVR stops or is removed. Nothing happens while the activity is
	 * stopped.
	 */
	private void updateDVRForServerChanged(Message msg) {
		MLog.d(TAG, "updateDVRForServerChanged() called with: msg = [" + msg + "]");
		if (msg.obj == null || isOnStop()) {
			return;
		}
		if (_navigationDrawerFragment != null) {
			_navigationDrawerFragment.refreshMenu();
		}
		String[] info = ((String) msg.obj).split(",");
		int cloudIndex = Integer.parseInt(info[0]);
		int dvrIndex = Integer.parseInt(info[1]);
		boolean isVCM = "1".equals(info[2]);
		VigilDvr oldDvr = Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex);
		VigilDvr newDvr = new VigilDvr();
		// A DVR reached by alias keeps its alias, and any other DVR keeps its IP and port.
		if (oldDvr.isVigilConnect()) {
			newDvr.setAlias( oldDvr.getAlias());
		} else {
			newDvr.setIP(oldDvr.getIP());
			newDvr.setPort( oldDvr.getPort());
		}
		newDvr.setCloudIndex(oldDvr.getCloudIndex());
		newDvr.setDvrName(oldDvr.getDvrName());
		newDvr.setUserName(oldDvr.getUserName());
		newDvr.setPassword(oldDvr.getPassword());
		newDvr.setIsVigilConnect(oldDvr.isVigilConnect());
		newDvr.setSerial(oldDvr.getSerial());
		newDvr.setGuid( oldDvr.getGuid());
		newDvr.setDvrIndex(oldDvr.getDvrIndex());
		newDvr.setIsPush(oldDvr.isPush());
		newDvr.setRegisteredForPush( oldDvr.hasRegisteredForPush());
		newDvr.setVcmPath( oldDvr.getVcmPath());
		Settings.getInstance().getDvrList(cloudIndex, isVCM).set(dvrIndex, newDvr);
		CommonDatabase cdb = new CommonDatabase(this);
		cdb.updateDvr(oldDvr.isVCM(), oldDvr.getCloudIndex(), oldDvr.getDvrIndex());
		// If the full-size view shows this DVR, it is stopped and cleared, and the method returns
		// before touching the slot map.
		if (_is1X1Layout && _liveView != null) {
			if (LibraryApp.isSameDvr(_liveView.getDvr(), oldDvr)) {
				_liveView.stopThread();
				stopShowPos();
				_liveView.clear(true);
				return;
			}
		}
		// The iterator's remove is used so slots can be dropped while walking the map.
		Iterator<Map.Entry<Integer, Camera>> liveCams = Settings.getInstance().getLiveViewNetInfoMap().entrySet().iterator();
		while (liveCams.hasNext()) {
			Camera camera = liveCams.next().getValue();
			if (camera == null)
				continue;
			if (LibraryApp.isSameDvr(camera.getDvr(), oldDvr)) {
				liveCams.remove();
				continue;
			}
		}

		if (_container != null)
			_container.restartLiveViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always adjust the media stream with the system volume UI and are consumed.
		// Every other key goes to the superclass.
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (audio != null) {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (audio != null) {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Relay callback from the page container that shows or hides the manual relay play button.
	 */
	@Override
	public void pauseBtnShow(boolean show) {
		Log.d(TAG, "pauseBtnShow() called with: isShow = [" + show + "]");
		if(show){
			mRelayPlayBtn.setVisibility(View.VISIBLE);
		}else{
			mRelayPlayBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Relay callback. true starts the relay disconnect timer on _handlerForDisconnect, and false
	 * stops the network auto-disconnect timer.
	 */
	@Override
	public void startRelayDisconnectTimer(boolean start) {
		Log.d(TAG, "startRelayDisconnectTimer() called with: isStart = [" + start + "]");
		if(start){
			_app.getLibraryApp().startRelayDisconnectTimerForRelay(_handlerForDisconnect);
		}else{
			_app.getLibraryApp().getNetworkUtils().stopAutoDisconnectTimer();
		}
	}

	/**
	 * Sends the token change to the push server as a PUT. refreshTokenHandler handles the reply.
	 */
	private void refreshPush(String refreshToken, String oldTOken) {
		Log.d(TAG, "refreshPush() called with: refreshToken = [" + refreshToken + "], oldTOken = [" + oldTOken + "]");
		refreshTokenHandler handler = new MainActivity.refreshTokenHandler(this);
		VigilClientApp app = (VigilClientApp) getApplicationContext();
		if (app != null) {
			PushServer server = new PushServer(handler, "/subscriber/updateRegister", this.getUpdataString(refreshToken, oldTOken),
					"Put");
			server.getHTMLContent();
		}
	}
	/**
	 * Builds the token update body. A JSON object with the new and old tokens, platform and
	 * service type is encrypted and wrapped as {"jsonkey": ...}. Any exception is swallowed, and
	 * the method returns whatever data held at that point.
	 */
	public String getUpdataString(String newTOken, String oldTOken) {
		JSONObject jsonObj;
		String data = "";
		try {
			jsonObj = new JSONObject();
			jsonObj.put("NewToken", newTOken);
			jsonObj.put("OldToken", oldTOken);
			jsonObj.put("Platform", "Android");
			jsonObj.put("serviceType", "FCM");
			data = jsonObj.toString();
			JSONObject jsonString = new JSONObject();
			jsonString.put("jsonkey", Encryption.Encrypt(data));
			data = jsonString.toString();
			Log.d(TAG, "getJSONString() called data =" + data);
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Reply handler for the token update. what 0 stores the new token and turns push on, and any
	 * other value turns push off while leaving the stored token unchanged.
	 */
	static class refreshTokenHandler extends Handler {
		private final WeakReference<MainActivity> _outer;

		public refreshTokenHandler(MainActivity activity) {
			_outer = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage() called with: msg = [" + msg + "]");
			MainActivity activity = _outer.get();
			if (activity != null) {
				if (msg.what == 0) {
					SPUtils.getInstance().put("FCM_TOKEN", ViewLiteUtils.mFcmTokenNew);
					Settings.getInstance().setIsPush(true);
				} else {
					Settings.getInstance().setIsPush(false);
				}
			}
		}
	}
}
