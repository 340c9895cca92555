/*
 * Opens a DVR camera view from a URI whose query parameters give the connection type, DVR id,
 * credentials, camera, mode and, for playback, a time range. The static _uri must be set before
 * onCreate runs. createDVRFromURL checks the parameters and builds a VigilDvr, and isFoundDVR
 * swaps in a matching saved DVR. Otherwise a LoginDvrServerThread logs in and posts its result
 * through MyHandler to showLoginResult. Both paths end in showLiveOrPlayback, which returns isVCM,
 * cloudIndex and dvrIndex to the caller, opens a live view, or starts a playback thread.
 */
package com.evvavio.vigilclientview2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.LoginDvrServerThread;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.playback.StartPlaybackThread;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RunFromURLActivity extends LibraryStopAppActivity {
	
	//参数列表
	//vigilconnect=	1:VICLOUD 0:局域网 
	//dvrid=55440   VICLOUD的情况下是“云标识”;局域网的情况下是：192.168.1.112:3000,端口必须是数字 
	//username=aa 
	//password=654321 
	//mode=0        0:实时视频   1：历史视频 
	//start=2012-02-11 08:20:00 
	//end=2012-02-11 08:20:50
	//camera=1      camera表示通道数
	//displayAll=1  displayAll，0：单通道播放，其他：全通道播放
	//event=0

	private LibraryApp _app;
	
	/**
	 * True only when no matching saved DVR exists; it is passed to the login thread, and a
	 * successful login then also stores the DVR through CommonDatabase.
	 */
	private boolean _isAdd;
	
	/**
	 * Starts as the DVR built from the URI and is later replaced by the saved entry found by
	 * isFoundDVR or by the list entry named in the login result.
	 */
	private VigilDvr _vigilDvr;
	
	private String _cameraNum;
	
	/**
	 * Trimmed "0" for live view or "1" for playback; createDVRFromURL rejects any other value.
	 */
	private String _mode;

	private Camera _camera;
	
	private ProgressDialog _progressDialog;
	
	/**
	 * Static, so it must be assigned before the activity starts; while it is null,
	 * createDVRFromURL returns null and the activity closes with a URL error toast.
	 */
	public static Uri _uri;
	
	private MyHandler _loginHandler;
	
	public RunFromURLActivity(){
		_isAdd = false;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.getInstance().setShowBar(this, true);
		_app = Settings.getInstance().getLibApp(this);
		_app.initialize(this);
		if (Settings.getInstance().getLibApp(this).getNetworkUtils().isNotNetwork()) {
			_app.ToastMessage(R.string.library_NoNetwork);
			finish();
			return;
		}
		setContentView(R.layout.activity_url);
		
		_loginHandler = new MyHandler(this);
		// When getDvrList(0, false) yields null, an empty sublist is appended to the false group
		// before any lookup or login uses it.
		if(Settings.getInstance().getDvrList(0, false) == null){
			Settings.getInstance().getDvrGroup(false).add(new ArrayList<VigilDvr>());
		}
		
		_vigilDvr = createDVRFromURL();
		if(_vigilDvr == null){
			_app.ToastMessage(R.string.library_message_url_error);
			finish();
			return;
		}
		
		// A saved match with no cameras is logged in again without being added, while a match with
		// cameras skips the login entirely.
		if(isFoundDVR()){
			if(_vigilDvr.getCameraList()==null || _vigilDvr.getCameraList().isEmpty()){
				_isAdd = false;
				loginAndSaveDVR();
			}else{
				if(isFoundCamera())
					showLiveOrPlayback();
			}
		}else{
			_isAdd = true;
			loginAndSaveDVR();
		}
	}
	
	/**
	 * Returns null as soon as any required parameter is missing or invalid, and as a side effect
	 * fills _cameraNum and _mode. The password is the only value not trimmed. start and end are
	 * only checked for presence here; their format is checked in showLiveOrPlayback.
	 */
	private VigilDvr createDVRFromURL(){
		if(_uri == null)
			return null;
		String vigilConnectParam = _uri.getQueryParameter("vigilconnect");
		
		String vigilConnectValue;
		if(vigilConnectParam==null || !(vigilConnectParam.trim().equals("1")||vigilConnectParam.trim().equals("0")))
			return null;
		vigilConnectValue = vigilConnectParam.trim();
		
		String dvrIdValue;
		String dvrIdParam = _uri.getQueryParameter("dvrid");
		if(dvrIdParam==null || dvrIdParam.trim().isEmpty())
			return null;
		dvrIdValue = dvrIdParam.trim();
		
		String userNameValue;
		String userNameParam = _uri.getQueryParameter("username");
		if(userNameParam==null || userNameParam.trim().isEmpty())
			return null;
		userNameValue = userNameParam.trim();
		
		String passwordValue;
		String passwordParam = _uri.getQueryParameter("password");
		if(passwordParam==null || passwordParam.isEmpty())
			return null;
		passwordValue = passwordParam;
		
		_cameraNum = _uri.getQueryParameter("camera");
		if(_cameraNum==null || _cameraNum.trim().isEmpty())
			return null;
		_cameraNum = _cameraNum.trim();
		
		_mode = _uri.getQueryParameter("mode");
		if(_mode==null || !(_mode.trim().equals("1")||_mode.trim().equals("0")))
			return null;
		_mode = _mode.trim();
		
		VigilDvr vigilDvr = new VigilDvr();
		vigilDvr.setGuid(UUID.randomUUID().toString());
		vigilDvr.setDvrName(dvrIdValue);
		vigilDvr.setIsVigilConnect(vigilConnectValue.equals("1"));
		if(vigilDvr.isVigilConnect()){
			vigilDvr.setAlias(dvrIdValue);
		}else{
			if(!dvrIdValue.contains(":"))
				return null;
			vigilDvr.setIP(dvrIdValue.substring(0, dvrIdValue.indexOf(":")));
			vigilDvr.setPort(dvrIdValue.substring(dvrIdValue.indexOf(":")+1));
			try{
				Integer.parseInt(vigilDvr.getPort());
			}catch(NumberFormatException e){
				return null;
			}
		}
		vigilDvr.setUserName(userNameValue);
		vigilDvr.setPassword(passwordValue);
		
		if(_mode.equals("1")){//历史视频
			String startParam = _uri.getQueryParameter("start");
			if(startParam==null || startParam.trim().isEmpty())
				return null;
			
			String endParam = _uri.getQueryParameter("end");
			if(endParam==null || endParam.trim().isEmpty())
				return null;
		}
		
		return vigilDvr;
	}
		
	/**
	 * Searches the false group first and then the true group. The first entry that isSameDvr
	 * accepts, whose camera list is non-null and whose user name and password match, replaces
	 * _vigilDvr, so later steps work on the saved object.
	 */
	private boolean isFoundDVR(){
		int i,j, count1;
		int count2;
		List<List<VigilDvr>> vigilDvrList;
		List<VigilDvr> vigilDvrSubList;
		for(int m = 0; m < 2; m++){
			vigilDvrList = Settings.getInstance().getDvrGroup(m==1);
			count1 = vigilDvrList.size();
			for(i = 0; i < count1; i++){
				vigilDvrSubList = vigilDvrList.get(i);
				count2 = vigilDvrSubList.size();
				for(j = 0; j < count2; j++){
					if(!LibraryApp.isSameDvr(_vigilDvr, vigilDvrSubList.get(j)))
						continue;
					if(vigilDvrSubList.get(j).getCameraList()==null)
						continue;

					if(!_vigilDvr.getUserName().equals(vigilDvrSubList.get(j).getUserName()))
						continue;
					if(!_vigilDvr.getPassword().equals(vigilDvrSubList.get(j).getPassword()))
						continue;
					
					_vigilDvr = vigilDvrSubList.get(j);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * On failure this shows a toast and finishes the activity, so callers must stop when it
	 * returns false.
	 */
	private boolean isFoundCamera(){
		int cameraIndex = _app.indexOfCamera(_vigilDvr, _cameraNum);
		if(cameraIndex<0 || _vigilDvr.getCameraList()==null || _vigilDvr.getCameraList().isEmpty()){
			_app.ToastMessage(R.string.library_message_camera_number);
			finish();
			return false;
		}
		_camera = _vigilDvr.getCameraList().get(cameraIndex);
		return true;
	}
	
	private void loginAndSaveDVR(){
		LoginDvrServerThread thread = new LoginDvrServerThread(_app, _vigilDvr, _loginHandler, _isAdd);
		thread.setCameraNumAndMode(_cameraNum, _mode);
		thread.start();
	}
	
	/**
	 * Only msg.what 0 or the "already exists" id carries on. Any other value is a string resource
	 * id that is shown as a toast before the activity closes.
	 */
	private void showLoginResult(Message msg){
		if(msg.what != 0 
				&& msg.what != R.string.library_messageVigilDvrExists){
			_app.ToastMessage(msg.what);
			finish();
			return;
		}
		
		// msg.obj is "cloudIndex,dvrIndex,isVCM"
		List<VigilDvr> list;
		String stringTemp = (String)msg.obj;
		// For example, obj "0,3,1" gives cloudIndex 0, dvrIndex 3 and isVCM true.
		String[] strings = stringTemp.split(",");
		int cloudIndex = Integer.parseInt(strings[0]);
		int dvrIndex = Integer.parseInt(strings[1]);
		boolean isVCM = "1".equals(strings[2]);
		list = Settings.getInstance().getDvrList(cloudIndex, isVCM);
		_vigilDvr = list.get(dvrIndex);
		if(!isFoundCamera())
			return;
		// An "already exists" reply or a re-login of a saved DVR is not written to the database
		// again.
		if(msg.what==0 && _isAdd){
			CommonDatabase commonDatabase = new CommonDatabase(this);
			commonDatabase.addDvr(isVCM, cloudIndex, dvrIndex);
		}
		showLiveOrPlayback();
	}
	
	private void showLiveOrPlayback(){
		if(_mode.equals("0")){//实时视频
			if(!Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, _vigilDvr)){
				_app.ToastMessage(R.string.library_permission_view_live);
				finish();
				return;
			}
			// With exactly one camera, the indexes are returned at once with isDisplayAll true.
			// Otherwise the full-size live view opens with request code 12, and onActivityResult
			// finishes this activity.
			if(_vigilDvr.getCameraList()!=null && _vigilDvr.getCameraList().size()==1){
				Intent intent = new Intent();
				intent.putExtra("isDisplayAll", true);
				intent.putExtra("isVCM", _vigilDvr.isVCM());
				intent.putExtra("cloudIndex", _vigilDvr.getCloudIndex());
				intent.putExtra("dvrIndex", _vigilDvr.getDvrIndex());
				setResult(RESULT_OK, intent);
				finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(this, LibraryFullSizeLiveViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("Camera", _camera);
				intent.putExtras(bundle);
				startActivityForResult(intent, 12);
			}
		}else{//历史视频
			if(!Permissions.getInstance().checkPermission(Permissions.VIEW_PLAYBACK, _vigilDvr)){
				_app.ToastMessage(R.string.library_permission_view_playback);
				finish();
				return;
			}
			
			String startParam = _uri.getQueryParameter("start");			
			String endParam = _uri.getQueryParameter("end");
			String eventParam = _uri.getQueryParameter("event");
			String startTime = startParam==null ? startParam : startParam.trim();
			String endTime = endParam==null ? endParam : endParam.trim();
			String eventStr = eventParam==null ? eventParam : eventParam.trim();
			
			// In the fixed "yyyy-MM-dd HH:mm:ss" form, string order matches time order, so a start
			// later than the end is rejected before parsing.
			if(startTime.compareTo(endTime)>0){
				_app.ToastMessage(R.string.library_FromToDate);
				finish();
				return;
			}
			
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		    Date date1;
			try {
				date1 = sdf.parse(startTime);
				Date date2 = sdf.parse(endTime);
				// For example, start 08:20:00 and end 08:20:50 give 50 seconds. Spans up to
				// exactly 86400 seconds pass.
				long startSeconds = date1.getTime()/1000;
				long endSeconds = date2.getTime()/1000;
				long seconds = endSeconds - startSeconds;
				if(seconds>(24*3600)){
					_app.ToastMessage(R.string.library_messageOverOneDay);
					finish();
					return;
				}
			} catch (ParseException e) {
				_app.ToastMessage(R.string.library_message_url_error);
				finish();
				return;
			}
			
			// The shared vector is emptied before the new playback thread starts.
			Settings.getInstance().getPosInfoVector().clear();
            
			_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.library_waitForLoginDvr), true);
			_progressDialog.setCanceledOnTouchOutside(false);
			// The dialog can be cancelled by back but not by a tap outside. Cancelling only clears
			// this field; the playback thread keeps the reference it was given.
			_progressDialog.setCancelable(true);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					_progressDialog = null;
				}
			});
			// The playback thread gets this activity, the chosen camera, the trimmed start, end
			// and event strings, and the progress dialog.
			StartPlaybackThread startPlaybackThread = new StartPlaybackThread(
					_app,
					this, _camera, false, 0, 
					startTime, endTime, eventStr, false, "", 
					35, null, _progressDialog, null);
			startPlaybackThread.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only this screen is closed by a failed playback start while the flag is set.
		Settings.getInstance().setIsFromUri(false);
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==12){
			Intent intent = new Intent();
			// Only a displayAll value of exactly "0" gives false; an absent or any other value
			// gives true.
			intent.putExtra("isDisplayAll", "0".equals(_uri.getQueryParameter("displayAll")) ? false : true);
			intent.putExtra("isVCM", _vigilDvr.isVCM());
			intent.putExtra("cloudIndex", _vigilDvr.getCloudIndex());
			intent.putExtra("dvrIndex", _vigilDvr.getDvrIndex());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Holds the activity only weakly, so a queued login result does not keep a destroyed activity
	 * alive; if the activity is gone, the message is dropped.
	 */
	static class MyHandler extends Handler{
		private final WeakReference<RunFromURLActivity> _outer;
		
		public MyHandler(RunFromURLActivity activity){
			_outer = new WeakReference<RunFromURLActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			RunFromURLActivity activity = _outer.get();
			if(activity!=null)
				activity.showLoginResult(msg);
		}
	}
}
