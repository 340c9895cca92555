/*
 * Stand-in for the push/alarm server the app calls at http://pushservice.example (com.evvavio.push.PushServer
 * and its callers; reached through the JVM proxy, see WebFront). It decrypts the {"jsonkey": ...}
 * bodies with the app's com.evvavio.library.common.Encryption and keeps, in memory: FCM tokens,
 * the DVRs each token subscribed with their checked alarm settings, alarms, acknowledgements and
 * suppressions, and answers the alarm lists from that state. The DVRs' alarm settings, camera and
 * input names and the starting alarms come from the data file (stubs/data/push.txt); more alarms
 * come in through addAlarm; fcmMessage gives the FCM message it pushes for an alarm, which the
 * host hands to the app (there is no FCM here). Error replies are HTTP 500 with a quoted code, as
 * PushServer reads them: "1" token not registered (the app turns push off), "4" unknown DVR or
 * alarm, "5" unreadable body. See README.md.
 */
package com.evvavio.stubs.push;

import com.evvavio.library.common.Encryption;
import com.evvavio.stubs.servers.DataFile;
import com.evvavio.stubs.servers.WebFront;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushStandIn implements WebFront.Handler, Closeable {

	public static final String HOST = "pushservice.example";

	/** A DVR as the push server knows it: its alarm settings and the names of its cameras and inputs. */
	private static final class Dvr {
		final Map<String, String[]> settings = new LinkedHashMap<>(); // id → {type, VAName, cameraNumbers, inputNumber}
		List<String> cameraNames = List.of();
		List<String> inputNames = List.of();
	}

	/** A token's subscription to one DVR: the DVR as the app sent it and its checked setting ids. */
	private static final class Subscription {
		JSONObject dvr;
		Set<String> checked = new HashSet<>();
	}

	private static final class Token {
		boolean registered = true;
		final Map<String, Subscription> subscriptions = new LinkedHashMap<>(); // key: serial, else "guid:" + Guid
	}

	private static final class Alarm {
		String guid, serial, settingId, camNums, start, end, customText;
		String ackUser, ackToken;
	}

	private static final class Suppression {
		String alarmGuid, user;
		long until;
	}

	private final WebFront _front;
	private final Map<String, Dvr> _dvrs = new HashMap<>();
	private final Map<String, Token> _tokens = new HashMap<>();
	private final List<Alarm> _alarms = new ArrayList<>(); // oldest first
	private final Map<String, Suppression> _suppressions = new HashMap<>(); // key: serial + "#" + settingId

	private PushStandIn(WebFront front, File dataFile) throws IOException {
		_front = front;
		for (String[] r : DataFile.read(dataFile)) {
			switch (r[0]) {
				case "dvr":
					Dvr dvr = _dvrs.computeIfAbsent(r[1], k -> new Dvr());
					dvr.cameraNames = names(DataFile.field(r, 2));
					dvr.inputNames = names(DataFile.field(r, 3));
					break;
				case "setting":
					_dvrs.computeIfAbsent(r[1], k -> new Dvr()).settings.put(r[2],
							new String[] {r[3], DataFile.field(r, 4), DataFile.field(r, 5), DataFile.field(r, 6)});
					break;
				case "alarm":
					addAlarm(r[1], r[2], r[3], r[4], r[5], DataFile.field(r, 6), DataFile.field(r, 7));
					break;
				default:
					throw new IOException("unknown record " + r[0] + " in " + dataFile);
			}
		}
		front.mount(HOST, this);
	}

	/** Serves pushservice.example on front with the DVRs and alarms of dataFile. */
	public static PushStandIn start(WebFront front, File dataFile) throws IOException {
		return new PushStandIn(front, dataFile);
	}

	@Override
	public void close() {
		_front.mount(HOST, null);
	}

	private static List<String> names(String commaList) {
		return commaList.isEmpty() ? List.of() : Arrays.asList(commaList.split(","));
	}

	/**
	 * An alarm of the DVR serial raised by its alarm setting settingId on the cameras camNums
	 * (comma list), start and end as "yyyy-MM-dd HH:mm:ss" (end may be ""). Returns false, and
	 * keeps nothing, when the DVR or setting is unknown or the setting is suppressed.
	 */
	public synchronized boolean addAlarm(String alarmGuid, String serial, String settingId, String camNums, String start,
			String end, String customText) {
		Dvr dvr = _dvrs.get(serial);
		if (dvr == null || !dvr.settings.containsKey(settingId) || remaining(serial + "#" + settingId) > 0) {
			return false;
		}
		Alarm a = new Alarm();
		a.guid = alarmGuid;
		a.serial = serial;
		a.settingId = settingId;
		a.camNums = camNums;
		a.start = start;
		a.end = end;
		a.customText = customText;
		_alarms.add(a);
		return true;
	}

	/**
	 * The FCM data message this server sends the apps subscribed to the alarm, as the "aps" value
	 * MyFirebaseMessagingService reads: {"alert": "<text> <start>", "alarm": "{NM, PP[, VN]}"},
	 * PP "0#serial#settingId#type#alarmGuid#cameras"; null for an unknown alarm.
	 */
	public synchronized String fcmMessage(String alarmGuid) throws JSONException {
		for (Alarm a : _alarms) {
			if (a.guid.equals(alarmGuid)) {
				String[] setting = _dvrs.get(a.serial).settings.get(a.settingId);
				JSONObject item = describe(a.serial, a.settingId, a.guid, a.camNums);
				JSONObject alarm = new JSONObject().put("NM", item.getString("CameraName"))
						.put("PP", String.join("#", "0", a.serial, a.settingId, setting[0], a.guid, a.camNums));
				if (setting[0].length() == 3) {
					alarm.put("VN", setting[1]);
				}
				String text = a.customText.isEmpty() ? item.getString("CameraName") : a.customText;
				return new JSONObject().put("alert", text + " " + a.start).put("alarm", alarm.toString()).toString();
			}
		}
		return null;
	}

	/** Whether the token is registered (push on for that app). */
	public synchronized boolean isRegistered(String token) {
		return _tokens.containsKey(token) && _tokens.get(token).registered;
	}

	/** The DVR entry the token's app last sent for its subscription to the DVR serial, or null. */
	public synchronized JSONObject subscribedDvr(String token, String serial) {
		Token t = _tokens.get(token);
		Subscription sub = t == null ? null : t.subscriptions.get(serial);
		return sub == null ? null : sub.dvr;
	}

	@Override
	public synchronized String[] handle(WebFront.Request r) {
		String answer;
		try {
			answer = answer(r.method, r.path.toLowerCase(), r.query, r.body);
		} catch (JSONException | RuntimeException e) {
			answer = "5";
		}
		// PushServer reads a 500 body without its first and last characters as the error code
		return answer.length() == 1 ? new String[] {"500", "application/json", "\"" + answer + "\""}
				: new String[] {"200", "application/json", answer};
	}

	/** The JSON reply, or a one-character error code. */
	private String answer(String method, String path, Map<String, String> query, byte[] body) throws JSONException {
		if (method.equals("GET")) {
			String tokenId = query.get("token");
			Token token = _tokens.get(tokenId);
			int page = Integer.parseInt(query.getOrDefault("pageindex", "1"));
			int size = Integer.parseInt(query.getOrDefault("pagesize", "30"));
			switch (path) {
				case "/historyalarm/current":
					return alarms(token, tokenId, false, null, page, size);
				case "/historyalarm/history":
					String serials = query.get("dvrserialnos");
					return alarms(token, tokenId, true, serials == null || serials.isEmpty() ? null : new HashSet<>(Arrays.asList(serials.split("\\|"))), page, size);
				case "/suppression/getlist":
					return suppressions(token, page, size);
				case "/historyalarm/getonealarm":
					for (Alarm a : _alarms) {
						if (a.guid.equals(query.get("alarmguid"))) {
							return new JSONObject().put("EndTime", a.end).toString();
						}
					}
					return "4";
				case "/alarmsettingssubscription/getsubscription":
					return alarmSettings(token, query.get("dvrserialno"));
				default:
					return "5";
			}
		}
		if (path.startsWith("/subscriber/keepalive/")) {
			Token token = _tokens.get(path.substring("/subscriber/keepalive/".length()));
			return token != null && token.registered ? ok() : "1";
		}
		JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
		if (json.has("jsonkey")) {
			json = new JSONObject(Encryption.Decrypt(json.getString("jsonkey")));
		}
		switch (path) {
			case "/subscriber/register":
				_tokens.computeIfAbsent(json.getString("NewToken"), k -> new Token()).registered = true;
				return ok();
			case "/subscriber/unregister":
				Token off = _tokens.get(json.getString("NewToken"));
				if (off != null) {
					off.registered = false;
				}
				return ok();
			case "/subscriber/delete":
				_tokens.remove(json.getString("NewToken"));
				return ok();
			case "/subscriber/updateregister":
				Token moved = _tokens.remove(json.optString("OldToken"));
				moved = moved == null ? new Token() : moved;
				moved.registered = true;
				_tokens.put(json.getString("NewToken"), moved);
				for (Alarm a : _alarms) {
					if (json.optString("OldToken").equals(a.ackToken)) {
						a.ackToken = json.getString("NewToken");
					}
				}
				return ok();
			default:
				break;
		}
		Token token = _tokens.get(json.optString("Token"));
		if (token == null) {
			return "1";
		}
		switch (path) {
			case "/alarmsettingssubscription/setsubscription": {
				JSONObject dvr = json.getJSONArray("VirtualVigilServerList").getJSONObject(0);
				if (!_dvrs.containsKey(dvr.optString("DvrSerialNo"))) {
					return "4";
				}
				Subscription sub = new Subscription();
				sub.dvr = dvr;
				JSONArray settings = json.getJSONArray("AlarmSettings");
				for (int i = 0; i < settings.length(); i++) {
					if ("true".equals(settings.getJSONObject(i).getString("IsChecked"))) {
						sub.checked.add(settings.getJSONObject(i).getString("AlarmSettingId"));
					}
				}
				token.subscriptions.put(key(dvr), sub);
				return ok();
			}
			case "/vigilserversubscription/deletedvrinfo":
			case "/vigilserversubscription/unregisterdvrinfo": {
				JSONArray list = json.getJSONArray("VirtualVigilServerList");
				for (int i = 0; i < list.length(); i++) {
					token.subscriptions.remove(key(list.getJSONObject(i)));
				}
				return ok();
			}
			case "/vigilserversubscription/modifydvrinfo": {
				JSONArray list = json.getJSONArray("VirtualVigilServerList");
				for (int i = 0; i < list.length(); i++) {
					Subscription sub = token.subscriptions.get(key(list.getJSONObject(i)));
					if (sub == null) {
						return "4";
					}
					sub.dvr = list.getJSONObject(i);
				}
				return ok();
			}
			case "/acknowledgement/acknowledge": {
				JSONArray list = json.getJSONArray("AcknowledgementList");
				for (int i = 0; i < list.length(); i++) {
					Alarm a = visibleAlarm(token, list.getJSONObject(i).getString("AlarmGuid"));
					if (a == null) {
						return "4";
					}
					if (a.ackToken == null) {
						a.ackToken = json.getString("Token");
						a.ackUser = user(token, a.serial);
					}
				}
				return ok();
			}
			case "/suppression/suppress": {
				JSONArray list = json.getJSONArray("SuppressionList");
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					String serial = item.getString("DvrSerialNo");
					if (!token.subscriptions.containsKey(serial)) {
						return "4";
					}
					String key = serial + "#" + item.getString("AlarmSettingId");
					long seconds = Long.parseLong(item.getString("TimeInterval"));
					if (seconds == 0) {
						_suppressions.remove(key);
					} else {
						Suppression s = new Suppression();
						s.alarmGuid = item.getString("AlarmGuid");
						s.user = user(token, serial);
						s.until = System.currentTimeMillis() + seconds * 1000;
						_suppressions.put(key, s);
					}
				}
				return ok();
			}
			default:
				return "5";
		}
	}

	private static String ok() {
		return "{\"Result\":\"OK\"}";
	}

	private static String key(JSONObject dvr) {
		String serial = dvr.optString("DvrSerialNo");
		return serial.isEmpty() ? "guid:" + dvr.optString("Guid") : serial;
	}

	/** The user name the token's app uses on the DVR, as it sent it. */
	private static String user(Token token, String serial) {
		Subscription sub = token.subscriptions.get(serial);
		return sub == null ? "" : sub.dvr.optString("UserName");
	}

	/** Whether the token subscribed to the alarm's DVR and setting. */
	private static boolean visible(Token token, Alarm a) {
		Subscription sub = token == null ? null : token.subscriptions.get(a.serial);
		return sub != null && sub.checked.contains(a.settingId);
	}

	private Alarm visibleAlarm(Token token, String alarmGuid) {
		for (Alarm a : _alarms) {
			if (a.guid.equals(alarmGuid) && visible(token, a)) {
				return a;
			}
		}
		return null;
	}

	/** Seconds the suppression key still runs, 0 when none. */
	private long remaining(String key) {
		Suppression s = _suppressions.get(key);
		return s == null ? 0 : Math.max(0, (s.until - System.currentTimeMillis() + 999) / 1000);
	}

	/** Current (not acknowledged) or history (acknowledged) alarms the token sees, newest first. */
	private String alarms(Token token, String tokenId, boolean acknowledged, Set<String> serials, int page, int size) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (int i = _alarms.size() - 1; i >= 0; i--) {
			Alarm a = _alarms.get(i);
			if (!visible(token, a) || (a.ackToken != null) != acknowledged || (serials != null && !serials.contains(a.serial))) {
				continue;
			}
			Dvr dvr = _dvrs.get(a.serial);
			String[] setting = dvr.settings.get(a.settingId);
			JSONObject item = describe(a.serial, a.settingId, a.guid, a.camNums);
			item.put("TimeInterval", JSONObject.NULL);
			item.put("AlarmInput", setting[3]);
			item.put("AlarmName", "0".equals(setting[0]) ? item.getString("InputName") : item.getString("CameraName"));
			item.put("CamNum", a.camNums);
			item.put("CustomText", a.customText);
			item.put("StartTime", a.start);
			// "" for an alarm that has not ended: the app's playback then takes 30 s from the start
			item.put("EndTime", a.end);
			item.put("OperationUser", acknowledged ? a.ackUser : "");
			item.put("Status", acknowledged ? "Acknowledged" : "Active");
			if (acknowledged && !a.ackToken.equals(tokenId)) {
				item.put("AckBy", a.ackUser);
			}
			items.add(item);
		}
		return new JSONObject().put("HistoryAlarms", page(items, page, size)).toString();
	}

	private String suppressions(Token token, int page, int size) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (Map.Entry<String, Suppression> e : _suppressions.entrySet()) {
			String[] key = e.getKey().split("#", 2);
			long seconds = remaining(e.getKey());
			if (seconds == 0 || token == null || !token.subscriptions.containsKey(key[0])) {
				continue;
			}
			String camNums = "";
			for (Alarm a : _alarms) {
				if (a.guid.equals(e.getValue().alarmGuid)) {
					camNums = a.camNums;
				}
			}
			JSONObject item = describe(key[0], key[1], e.getValue().alarmGuid, camNums);
			item.put("TimeInterval", seconds + ".0");
			item.put("SuppressUser", e.getValue().user);
			items.add(item);
		}
		return new JSONObject().put("SuppressionList", page(items, page, size)).toString();
	}

	/** The fields history and suppression items share. */
	private JSONObject describe(String serial, String settingId, String alarmGuid, String camNums) throws JSONException {
		Dvr dvr = _dvrs.get(serial);
		String[] setting = dvr.settings.get(settingId);
		List<String> cameras = new ArrayList<>();
		for (String n : names(camNums)) {
			int i = Integer.parseInt(n.trim()) - 1;
			cameras.add(i >= 0 && i < dvr.cameraNames.size() ? dvr.cameraNames.get(i) : "Camera " + n.trim());
		}
		int input = setting[3].isEmpty() ? -1 : Integer.parseInt(setting[3]) - 1;
		return new JSONObject()
				.put("AlarmGuid", alarmGuid)
				.put("InputName", input >= 0 && input < dvr.inputNames.size() ? dvr.inputNames.get(input) : "")
				.put("AlarmType", setting[0])
				.put("AlarmSettingId", settingId)
				.put("CameraName", String.join(",", cameras))
				.put("VAName", setting[1])
				.put("DvrSerialNo", serial);
	}

	private static JSONArray page(List<JSONObject> items, int page, int size) {
		JSONArray array = new JSONArray();
		for (int i = (page - 1) * size; i >= 0 && i < items.size() && i < page * size; i++) {
			array.put(items.get(i));
		}
		return array;
	}

	/** The DVR's alarm settings, checked as the token subscribed, as ParseJson.getAlarmSettings reads them. */
	private String alarmSettings(Token token, String serial) throws JSONException {
		Dvr dvr = _dvrs.get(serial);
		if (dvr == null) {
			return "4";
		}
		Subscription sub = token == null ? null : token.subscriptions.get(serial);
		JSONArray settings = new JSONArray();
		for (Map.Entry<String, String[]> s : dvr.settings.entrySet()) {
			settings.put(new JSONObject()
					.put("AlarmSettingId", s.getKey())
					.put("AlarmType", s.getValue()[0])
					.put("VAName", s.getValue()[1])
					.put("CameraNumbers", s.getValue()[2])
					.put("InputNumber", s.getValue()[3])
					.put("IsChecked", sub != null && sub.checked.contains(s.getKey()) ? "true" : "false"));
		}
		return new JSONObject()
				.put("AlarmSettings", settings)
				.put("CameraNames", new JSONArray(dvr.cameraNames))
				.put("DIInputNames", new JSONArray(dvr.inputNames))
				.toString();
	}
}
