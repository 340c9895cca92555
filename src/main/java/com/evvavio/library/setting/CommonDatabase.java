/*
 * Stores DVRs with their cameras, live-view grid cells and the image-quality and POS settings from
 * the Settings singleton into the app's SQLite settings database, and reads back a VCM's balance
 * servers. Rows are linked by group index (cloudIndex), DVR index and VCM flag rather than by row
 * id. These indexes must match positions in Settings' lists, so deleting a DVR or group also moves
 * the later indexes down in every linked table. Errors are logged and never thrown; where a
 * transaction is opened here, a failure rolls back all of its steps.
 */
package com.evvavio.library.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvavio.library.common.Encryption;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.ViewGroups;
import com.evvavio.library.structure.VigilDvr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The library's writes to the app's settings database (the tables DatabaseHelper creates). DVR
 * credentials are stored encrypted; a local or cloud DVR has a NULL vcmPath. The methods that take
 * a database work inside the caller's transaction and leave it open; the others open and close
 * their own.
 */
public class CommonDatabase {
	private static final String TAG = "CommonDatabase";
	private static final String DEFAULT_DB_NAME = "settinginfo.db";
	/**
	 * Matches a NULL or empty vcmPath. DVR_VCM's "!= ''" is never true for NULL in SQL, so the two
	 * clauses split the rows between them with no overlap.
	 */
	private static final String DVR_LOCAL = " AND (vcmPath IS NULL OR vcmPath = '')";
	private static final String DVR_VCM = " AND vcmPath != ''";

	private final Context _context;

	public CommonDatabase(Context context) {
		// Keeps the application context, not the one passed in, so holding this object does not
		// hold that caller's context.
		_context = context.getApplicationContext();
	}

	/**
	 * Opens the file Settings names, or settinginfo.db when it names none. It is opened read-write
	 * without a create flag, so a missing file throws; every caller catches that and logs it.
	 */
	private SQLiteDatabase open() {
		String name = Settings.getInstance().getDbName();
		return SQLiteDatabase.openDatabase(_context.getDatabasePath(name == null ? DEFAULT_DB_NAME : name).getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Flags are written as the text "1" or "0", and the queries below compare them as text, for
	 * example isVCM = '0'.
	 */
	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * The clause starts with " AND ", so it can only be appended to a WHERE that already has a
	 * condition.
	 */
	private static String dvrVcmWhere(boolean isVCM) {
		return isVCM ? DVR_VCM : DVR_LOCAL;
	}

	// ---- DVRs and cameras ----

	/** Inserts the DVR's row and one row for each of its cameras. */
	public void addDvrAndCameraList(SQLiteDatabase db, VigilDvr dvr) {
		ContentValues values = new ContentValues();
		values.put("name", dvr.getDvrName());
		values.put("timeDifference", dvr.getTimeDifference());
		values.put("isVigilConnect", flag(dvr.isVigilConnect()));
		values.put("isPos", flag(dvr.isPos()));
		values.put("cloudIndex", dvr.getCloudIndex());
		values.put("dvrIndex", dvr.getDvrIndex());
		values.put("alias", dvr.getAlias());
		values.put("ip", dvr.getIP());
		values.put("across_ip", dvr.getTraversalIp());
		values.put("external_ip", dvr.getExternalIp());
		values.put("port", dvr.getPort());
		values.put("dataPort", dvr.getDataPort());
		values.put("livePort", dvr.getLivePort());
		values.put("playbackPort", dvr.getPlaybackPort());
		values.put("cameraControlPort", dvr.getCameraControlPort());
		values.put("smartSearchPort", dvr.getSmartSearchPort());
		values.put("isPush", flag(dvr.isPush()));
		values.put("chatPort", dvr.getChatPort());
		values.put("dstMac", dvr.getDstMac());
		values.put("dstPort", dvr.getDstPort());
		// Only the user name and password are encrypted; deleteDvrInfo matches VCM rows on the
		// already encrypted values the caller passes in.
		values.put("userName", Encryption.Encrypt(dvr.getUserName()));
		values.put("password", Encryption.Encrypt(dvr.getPassword()));
		values.put("httpHeader", dvr.getHttpHeader());
		values.put("serial", dvr.getSerial());
		values.put("siteName", dvr.getSiteName());
		values.put("guid", dvr.getGuid());
		values.put("hasRegisteredForPush", flag(dvr.hasRegisteredForPush()));
		// A non-VCM DVR gets NULL so that DVR_LOCAL matches it and DVR_VCM does not.
		if (dvr.isVCM())
			values.put("vcmPath", dvr.getVcmPath());
		else
			values.putNull("vcmPath");
		values.put("isViewLive", flag(dvr.isPermissionViewLive()));
		values.put("isLoggedIn", flag(dvr.isLoggedIn()));
		values.put("isNeedLogin", flag(dvr.isNeedLogin()));
		values.put("isViewPlayback", flag(dvr.isPermissionViewPlayback()));
		values.put("isRelay", flag(dvr.isPermissionRelay()));
		values.put("isPTZ", flag(dvr.isPermissionPTZ()));
		values.put("isPosLive", flag(dvr.isPermissionPosLive()));
		values.put("isAlarm", flag(dvr.isPermissionAlarm()));
		values.put("isAudioTalk", flag(dvr.isPermissionAudioTalk()));
		values.put("isAudioLive", flag(dvr.isPermissionAudioLive()));
		values.put("isAudioPlayback", flag(dvr.isPermissionAudioPlayback()));
		values.put("isAudioExport", flag(dvr.isPermissionAudioExport()));
		values.put("serviceVersion", dvr.getServiceVersion());
		values.put("vigilVersion", dvr.getVigilVersion());
		values.put("serverType", dvr.getServerType());
		values.put("isHttpOnly", flag(dvr.isHttpOnly()));
		values.put("isHttpsOnly", flag(dvr.isHttpsOnly()));
		values.put("isSupportSmartSearch", flag(dvr.isSupportSmartSearch()));
		values.put("SupportCR", flag(dvr.isCRSupport()));
		values.put("isDio", flag(dvr.isDio()));
		db.insert("dvrInfo", null, values);

		List<Camera> cameras = dvr.getCameraList();
		// A null camera list writes only the DVR row.
		for (int i = 0; cameras != null && i < cameras.size(); i++) {
			Camera camera = cameras.get(i);
			values = new ContentValues();
			values.put("number", camera.getNumber());
			values.put("name", camera.getName());
			// Each camera row copies the DVR's VCM flag, group index and DVR index. These three
			// columns are its only link to the DVR row, and the delete and shift statements filter
			// on them.
			values.put("isVCM", flag(dvr.isVCM()));
			values.put("dvrIndex", dvr.getDvrIndex());
			values.put("cloudIndex", dvr.getCloudIndex());
			values.put("isPTZ", flag(camera.isPTZ()));
			values.put("isPos", flag(camera.isPos()));
			values.put("isDio", flag(camera.isDio()));
			values.put("isAudioTalk", flag(camera.isAudioTalk()));
			values.put("heatmap", flag(camera.isHeatmap()));
			values.put("posMap", camera.getPosMap());
			values.put("substream", flag(camera.isSubstream()));
			values.put("rapaidstream", flag(camera.isRapaidstream()));
			db.insert("camera", null, values);
		}
	}

	/**
	 * Removes one DVR row and its camera rows but leaves its grid cells and the later indexes as
	 * they are. For example, local DVR 2 gives "cloudIndex = ? AND dvrIndex = ? AND (vcmPath IS
	 * NULL OR vcmPath = '')" with the arguments "0" and "2".
	 */
	private void deleteDvrAndCameraList(SQLiteDatabase db, boolean isVCM, int cloudIndex, int dvrIndex) {
		String[] args = {"" + cloudIndex, "" + dvrIndex};
		db.delete("dvrInfo", "cloudIndex = ? AND dvrIndex = ?" + dvrVcmWhere(isVCM), args);
		db.delete("camera", "cloudIndex = ? AND dvrIndex = ? AND isVCM = ?", new String[]{args[0], args[1], flag(isVCM)});
	}

	/** Adds the DVR at this place in Settings. */
	public void addDvr(boolean isVCM, int cloudIndex, int dvrIndex) {
		SQLiteDatabase db = null;
		try {
			db = open();
			// Settings must already hold the DVR at this place; otherwise get throws and the error
			// is logged. There is no transaction here, so each insert commits on its own.
			addDvrAndCameraList(db, Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex));
		} catch (Exception ex) {
			Log.e(TAG, "addDvr: " + ex.getMessage());
		} finally {
			if (db != null)
				db.close();
		}
	}

	/** Replaces the stored DVR and cameras at this place with those in Settings. */
	public void updateDvr(boolean isVCM, int cloudIndex, int dvrIndex) {
		SQLiteDatabase db = null;
		try {
			db = open();
			// The delete and the re-insert share one transaction. If the insert fails,
			// endTransaction without setTransactionSuccessful rolls back, and the old rows stay.
			db.beginTransaction();
			deleteDvrAndCameraList(db, isVCM, cloudIndex, dvrIndex);
			addDvrAndCameraList(db, Settings.getInstance().getDvrList(cloudIndex, isVCM).get(dvrIndex));
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "updateDvr: " + ex.getMessage());
		} finally {
			if (db != null) {
				// The check covers a failure before beginTransaction took effect; endTransaction
				// outside a transaction would throw.
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}
		}
	}

	/** Stores the user names and passwords of these DVRs of one group. */
	public void updateVCMDvrAccount(int cloudIndex, List<VigilDvr> dvrList) {
		SQLiteDatabase db = null;
		try {
			db = open();
			db.beginTransaction();
			// Each DVR's own VCM flag picks the vcmPath filter. A DVR with no matching row updates
			// nothing, and a null list throws and is logged.
			for (VigilDvr dvr : dvrList) {
				ContentValues values = new ContentValues();
				values.put("userName", Encryption.Encrypt(dvr.getUserName()));
				values.put("password", Encryption.Encrypt(dvr.getPassword()));
				db.update("dvrInfo", values, "cloudIndex = ? AND dvrIndex = ?" + dvrVcmWhere(dvr.isVCM()),
						new String[]{"" + cloudIndex, "" + dvr.getDvrIndex()});
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "updateVCMDvrAccount: " + ex.getMessage());
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Deletes a local DVR (cloudIndex 0), or a whole cloud or VCM group with its account row, its
	 * DVRs, cameras and grid cells, and moves the later DVRs or groups down one index, as the
	 * caller then does in Settings.
	 *
	 * @param vcmInfo   name, ip, port and encrypted user name and password of the VCM
	 * @param cloudInfo e-mail and encrypted cloud name and password of the cloud
	 */
	public void deleteDvrInfo(boolean isVCM, int cloudIndex, int dvrIndex, String[] vcmInfo, String[] cloudInfo) {
		String vcm = flag(isVCM);
		SQLiteDatabase db = null;
		try {
			db = open();
			db.beginTransaction();
			// A VCM group takes this branch even at index 0; only a non-VCM DVR with cloudIndex 0
			// counts as local.
			if (isVCM || cloudIndex > 0) {
				if (isVCM) {
					// The five values must come in the order of the placeholders: name, ip, port,
					// user name, password.
					db.delete("vcmInfo", "vcmName = ? AND ip = ? AND port = ? AND userName = ? AND password = ?", vcmInfo);
					db.delete("balanceInfo", "balanceVcmIndex = ?", new String[]{"" + cloudIndex});
					// balanceVcmIndex is cast so that it compares and subtracts as a number. For
					// example, deleting VCM 1 turns indexes 2 and 3 into 1 and 2.
					db.execSQL("UPDATE balanceInfo SET balanceVcmIndex = CAST(balanceVcmIndex AS INTEGER) - 1"
							+ " WHERE CAST(balanceVcmIndex AS INTEGER) > ?",
							new Object[]{cloudIndex});
				} else {
					db.delete("cloudInfo", "eMail = ? AND cloudName = ? AND cloudPassword = ?", cloudInfo);
				}
				String[] args = {"" + cloudIndex};
				db.delete("dvrInfo", "cloudIndex = ?" + dvrVcmWhere(isVCM), args);
				String[] argsVcm = {"" + cloudIndex, vcm};
				db.delete("camera", "cloudIndex = ? AND isVCM = ?", argsVcm);
				db.delete("liveViewNetInfo", "cloudIndex = ? AND isVCM = ?", argsVcm);
				Object[] shiftVcm = {cloudIndex, vcm};
				// Later groups of the same kind move down one. For example, deleting cloud group 2
				// of groups 1 to 4 renumbers 3 and 4 to 2 and 3, which keeps the rows in step with
				// Settings' shortened list.
				db.execSQL("UPDATE dvrInfo SET cloudIndex = cloudIndex - 1 WHERE cloudIndex > ?" + dvrVcmWhere(isVCM), new Object[]{cloudIndex});
				db.execSQL("UPDATE camera SET cloudIndex = cloudIndex - 1 WHERE cloudIndex > ? AND isVCM = ?", shiftVcm);
				db.execSQL("UPDATE liveViewNetInfo SET cloudIndex = cloudIndex - 1 WHERE cloudIndex > ? AND isVCM = ?", shiftVcm);
			} else {
				// A local DVR: its rows and cells are removed, then local DVRs after it move down.
				// For example, deleting DVR 1 of 0 to 3 makes 2 and 3 into 1 and 2.
				deleteDvrAndCameraList(db, false, 0, dvrIndex);
				String[] args = {"" + dvrIndex};
				db.delete("liveViewNetInfo", "cloudIndex = 0 AND dvrIndex = ? AND isVCM = '0'", args);
				Object[] shift = {dvrIndex};
				db.execSQL("UPDATE dvrInfo SET dvrIndex = dvrIndex - 1 WHERE cloudIndex = 0 AND dvrIndex > ?" + DVR_LOCAL, shift);
				db.execSQL("UPDATE camera SET dvrIndex = dvrIndex - 1 WHERE cloudIndex = 0 AND dvrIndex > ? AND isVCM = '0'", shift);
				db.execSQL("UPDATE liveViewNetInfo SET dvrIndex = dvrIndex - 1 WHERE cloudIndex = 0 AND dvrIndex > ? AND isVCM = '0'", shift);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "deleteDvrInfo: " + ex.getMessage());
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}
		}
	}

	// ---- grid cells and view groups ----

	/** Inserts one cell row for each camera of the map under this view group name. */
	public void saveNetInfoFromMap(SQLiteDatabase db, HashMap<Integer, Camera> map, String viewGroupName) {
		// A cell whose camera or DVR is null is skipped, so after a rewrite that cell is no longer
		// stored.
		if (map == null)
			return;
		for (Map.Entry<Integer, Camera> entry : map.entrySet()) {
			Camera camera = entry.getValue();
			if (camera == null || camera.getDvr() == null)
				continue;
			ContentValues values = new ContentValues();
			values.put("viewGroupName", viewGroupName);
			// The map key, the cell position, is stored as text.
			values.put("indexKey", "" + entry.getKey());
			values.put("isVCM", flag(camera.isVCM()));
			values.put("cloudIndex", camera.getCloudIndex());
			values.put("dvrIndex", camera.getDvrIndex());
			values.put("cameraId", camera.getNumber());
			db.insert("liveViewNetInfo", null, values);
		}
	}

	/**
	 * Rewrites the cells of every saved view group from Settings. With a null database it opens
	 * its own.
	 */
	public void updateViewGroup(SQLiteDatabase db) {
		// When saving is off, nothing is written, even to a database the caller passed in.
		if (Settings.getInstance().isNotSave())
			return;
		if (db != null) {
			// With the caller's database, no transaction is begun or ended and the database is not
			// closed; the caller owns all three.
			writeViewGroups(db);
			return;
		}
		try {
			db = open();
			db.beginTransaction();
			writeViewGroups(db);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "updateViewGroup: " + ex.getMessage());
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}
		}
	}

	private void writeViewGroups(SQLiteDatabase db) {
		// Removes every cell of a named group before re-inserting, so the re-insert does not
		// duplicate cells. A row whose name is '' or NULL fails "<> ''" and is kept.
		db.delete("liveViewNetInfo", "viewGroupName <> ?", new String[]{""});
		for (ViewGroups group : Settings.getInstance().getViewGroups()) {
			saveNetInfoFromMap(db, group.getLiveViewNetInfoMap(), group.getName());
		}
	}

	// ---- settings ----

	public void saveImageQuality() {
		ContentValues values = new ContentValues();
		values.put("imageQuality", Settings.getInstance().getImageQuality());
		update("settingInfo", values);
	}

	public void savePosSettingInfo() {
		Settings settings = Settings.getInstance();
		ContentValues values = new ContentValues();
		values.put("showPosInfoString", settings.getPosShowOrHideFlagString());
		values.put("posInfoSeconds", settings.getPosRefreshSeconds());
		values.put("dwelltime", settings.getDwelltime());
		values.put("numberOfLines", settings.getNumberOfLines());
		values.put("columnWidth", settings.getColumnWidth());
		values.put("fontSize", settings.getFontSize());
		values.put("fontColor", settings.getFontColor());
		values.put("showHeader", flag(settings.isShowColumnHeader()));
		values.put("showPos", flag(settings.isShowPosInfo()));
		update("posSettingInfo", values);
	}

	/** Updates the table's single row. */
	private void update(String table, ContentValues values) {
		SQLiteDatabase db = null;
		try {
			db = open();
			// A null WHERE updates every row, so the table is expected to hold one row; an empty
			// table is left unchanged.
			db.update(table, values, null, null);
		} catch (Exception ex) {
			Log.e(TAG, "update " + table + ": " + ex.getMessage());
		} finally {
			if (db != null)
				db.close();
		}
	}

	/** The cloud-recording balance servers stored for this VCM. */
	public Vector<BalanceModel> getBalanceServers(int cloudIndex) {
		Vector<BalanceModel> servers = new Vector<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = open();
			// The index is matched as text against the stored value, and ordering by _id returns
			// servers in insertion order.
			cursor = db.rawQuery("SELECT balanceIP, balancePort, balanceVcmIndex FROM balanceInfo WHERE balanceVcmIndex = ? ORDER BY _id",
					new String[]{"" + cloudIndex});
			while (cursor.moveToNext()) {
				BalanceModel model = new BalanceModel();
				model.setBalanceIP(cursor.getString(0));
				model.setBalancePort(cursor.getString(1));
				model.setBalanceVcmIndex(cursor.getString(2));
				servers.add(model);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getBalanceServers: " + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		// Empty, never null, when there are no servers or the read failed.
		return servers;
	}
}
