package com.evvavio.library.common;

import android.os.Handler;
import android.os.Message;

import com.evvavio.library.R;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Logs a DVR in and reads its cameras and the user's rights:
 * GET ip:port/server?cmd=login with the DVR's account (HttpRequest). A Vigil Connect DVR is first
 * looked up by alias: GET {vigilConnectUrl}/lookup?alias=A gives "alias:A,ip:..,port:..,result:ok",
 * with "across:.." when the DVR is reached through a relay (its traversal address, e.g. "[T]host:port").
 * Posts one message: what 0 on success, otherwise a string id (or -1 for a broken reply); obj
 * "cloudIndex,dvrIndex,isVCM" of the DVR concerned. On success the DVR in Settings holds the
 * answer: add mode appends the DVR, edit mode (the pushJson constructor) puts it in place of the
 * stored one, and a plain login fills the stored DVR at the given indexes.
 */
public class LoginDvrServerThread extends Thread {
	/** The Vigil Connect service; requests reach it through the JVM's proxy settings. */
	public static String _vigilConnectUrl = "http://vigilconnect.example";
	/** Services older than this are refused when a DVR is added, unless the user accepts them. */
	private static final String MIN_VERSION = "7.00";
	private static final int TIMEOUT = 20000;

	private final LibraryApp _app;
	private final VigilDvr _dvr;
	private final Handler _handler;
	private final boolean _isAdd;
	private final boolean _isEdit;
	private final boolean _isVersionAccepted;
	private final String _pushJson;
	private String _cameraNum;
	private VigilDvr _answerDvr;

	public LoginDvrServerThread(LibraryApp app, VigilDvr dvr, Handler handler, boolean isAdd) {
		this(app, dvr, handler, isAdd, false, false, null);
	}

	/** isVersionAccepted "1": the user accepted an old service version. */
	public LoginDvrServerThread(LibraryApp app, VigilDvr dvr, Handler handler, boolean isAdd, String isVersionAccepted) {
		this(app, dvr, handler, isAdd, false, "1".equals(isVersionAccepted), null);
	}

	/** Edit mode: dvr replaces the stored DVR at its index; pushJson is its former push JSON, if any. */
	public LoginDvrServerThread(LibraryApp app, VigilDvr dvr, Handler handler, String pushJson) {
		this(app, dvr, handler, false, true, false, pushJson);
	}

	private LoginDvrServerThread(LibraryApp app, VigilDvr dvr, Handler handler, boolean isAdd, boolean isEdit,
			boolean isVersionAccepted, String pushJson) {
		_app = app;
		_dvr = dvr;
		_handler = handler;
		_isAdd = isAdd;
		_isEdit = isEdit;
		_isVersionAccepted = isVersionAccepted;
		_pushJson = pushJson;
	}

	/** The camera a URL asks for (mode "0" live, "1" playback): the login fails if the DVR lacks it. */
	public void setCameraNumAndMode(String cameraNum, String mode) {
		_cameraNum = cameraNum;
	}

	@Override
	public void run() {
		_answerDvr = _dvr;
		Message msg = new Message();
		try {
			msg.what = login();
		} catch (Exception e) {
			MLog.e("LoginDvrServerThread", "login: " + e);
			msg.what = -1;
		}
		msg.obj = _answerDvr.getCloudIndex() + "," + _answerDvr.getDvrIndex() + "," + (_answerDvr.isVCM() ? "1" : "0");
		_handler.sendMessage(msg);
	}

	private int login() throws Exception {
		if (_dvr.isVigilConnect()) {
			// the service is no DVR: the request carries no account (a DVR object without one)
			String url = _vigilConnectUrl + "/lookup?alias=" + URLEncoder.encode(_dvr.getAlias(), "UTF-8");
			Vector<Object> data = new HttpRequest(new VigilDvr()).getInputStream(url, TIMEOUT);
			HashMap<String, String> found = (Integer) data.get(0) == 0 ? answer(HttpRequest.readRecords(data)) : null;
			if (found == null)
				return R.string.library_messageNoVigilConnect;
			_dvr.setIP(found.get("ip"));
			_dvr.setPort(found.get("port"));
			_dvr.setTraversalIp(found.get("across"));
		}

		Vector<Object> data = new HttpRequest(_dvr).getInputStream(_dvr.getIP() + ":" + _dvr.getPort() + "/server?cmd=login", TIMEOUT);
		if ((Integer) data.get(0) != 0)
			return (Integer) data.get(0);
		List<HashMap<String, String>> records = HttpRequest.readRecords(data);
		if (answer(records) == null)
			return R.string.library_addDvrFailed;
		HashMap<String, String> info = records.get(0);

		if (_isAdd && !_isVersionAccepted && LibraryApp.isOldVersion(info.get("version"), MIN_VERSION))
			return R.string.library_messageVersion;
		if (_dvr.getDvrName() == null || _dvr.getDvrName().isEmpty()) {
			if (info.get("sitename") == null || info.get("sitename").isEmpty())
				return R.string.messageSiteNameEmpty;
			_dvr.setDvrName(info.get("sitename"));
		}
		if (_cameraNum != null && !hasCamera(records, _cameraNum))
			return R.string.library_message_camera_number;

		List<VigilDvr> list = Settings.getInstance().getDvrList(_dvr.getCloudIndex(), _dvr.isVCM());
		if (_isAdd)
			_dvr.setDvrIndex(list.size());
		// a DVR the user adds or edits must not be one that is already in the list
		for (int i = 0; (_isAdd || _isEdit) && i < list.size(); i++) {
			if (i != _dvr.getDvrIndex() && info.get("serial").equals(list.get(i).getSerial())) {
				_answerDvr = list.get(i);
				return R.string.library_messageVigilDvrExists;
			}
		}

		VigilDvr target = _isAdd || _isEdit || _dvr.getDvrIndex() >= list.size() ? _dvr : list.get(_dvr.getDvrIndex());
		fill(target, info, records);
		if (_isAdd)
			list.add(_dvr);
		else if (_isEdit)
			list.set(_dvr.getDvrIndex(), _dvr);
		_answerDvr = target;

		if (_isEdit && _pushJson != null && Settings.getInstance().getHandlerForLibCall() != null) {
			Vector<Object> changed = new Vector<>();
			changed.add(_pushJson);
			changed.add(_dvr);
			Settings.getInstance().getHandlerForLibCall().obtainMessage(5, changed).sendToTarget();
		}
		return 0;
	}

	/** The record that ends a reply when it says "result:ok", else null. */
	private static HashMap<String, String> answer(List<HashMap<String, String>> records) {
		HashMap<String, String> last = records.isEmpty() ? null : records.get(records.size() - 1);
		return last != null && "ok".equals(last.get("result")) ? last : null;
	}

	private static boolean hasCamera(List<HashMap<String, String>> records, String cameraNum) {
		for (HashMap<String, String> r : records) {
			if (cameraNum.equals(r.get("camera")))
				return true;
		}
		return false;
	}

	/**
	 * Writes the login answer and the account used into the DVR. Cameras it already had keep their
	 * objects (and the user's stream choices).
	 */
	private void fill(VigilDvr dvr, HashMap<String, String> info, List<HashMap<String, String>> records) {
		dvr.setUserName(_dvr.getUserName());
		dvr.setPassword(_dvr.getPassword());
		dvr.setIP(_dvr.getIP());
		dvr.setPort(_dvr.getPort());
		if (_dvr.isVigilConnect())
			dvr.setTraversalIp(_dvr.getTraversalIp());
		if (dvr.getHttpHeader() == null)
			dvr.setHttpHeader("http://");
		dvr.setSerial(info.get("serial"));
		dvr.setSiteName(info.get("sitename"));
		dvr.setServiceVersion(info.get("version"));
		dvr.setServerType(info.get("servertype"));
		dvr.setLivePort(info.get("liveport"));
		dvr.setIsDio(!"0".equals(info.get("relays")));
		dvr.setIsPos("1".equals(info.get("haspos")));
		dvr.setIsPermissionViewLive("1".equals(info.get("live")));
		dvr.setIsPermissionViewPlayback("1".equals(info.get("playback")));
		dvr.setIsPermissionRelay("1".equals(info.get("relay")));
		dvr.setIsPermissionPTZ("1".equals(info.get("ptz")));
		dvr.setIsPermissionPosLive("1".equals(info.get("pos")));
		dvr.setIsPermissionAlarm("1".equals(info.get("alarm")));
		dvr.setIsPermissionAudioTalk("1".equals(info.get("audiotalk")));
		dvr.setIsPermissionAudioLive("1".equals(info.get("audiolive")));
		dvr.setIsPermissionAudioPlayback("1".equals(info.get("audioplayback")));
		dvr.setIsPermissionAudioExport("1".equals(info.get("audioexport")));

		List<Camera> cameras = new ArrayList<>();
		for (HashMap<String, String> r : records) {
			if (r.get("camera") == null)
				continue;
			int old = _app.indexOfCamera(dvr, r.get("camera"));
			Camera camera = old < 0 ? new Camera() : dvr.getCameraList().get(old);
			camera.setNumber(r.get("camera"));
			camera.setName(r.get("name"));
			camera.setPTZ("1".equals(r.get("ptz")));
			camera.setIsPos("1".equals(r.get("pos")));
			camera.setIsAudioTalk("1".equals(r.get("audiotalk")));
			camera.setDvr(dvr);
			cameras.add(camera);
		}
		dvr.setCameraList(cameras);
		dvr.setLoginTime(Calendar.getInstance());
		dvr.setIsLoggedIn(true);
		dvr.setIsNeedLogin(false);
	}
}
