/*
 * Checks that what CommonDatabase and DatabaseHelper write survives a simulated restart. restart
 * clears the view groups of the shared Settings singleton and calls readAllSettings, so every
 * check after it reads state rebuilt from the database. addDvr places a DVR in Settings at the
 * next index of its cloud and then stores it with CommonDatabase.addDvr, so the in-memory and
 * stored indexes agree. names and query read results back. startFromVersion lowers SQLite's
 * user_version so that the next DatabaseHelper runs its upgrade.
 */
package com.evvavio.library.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.RefreshServer;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.ViewGroups;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.VigilClientApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * What CommonDatabase writes is what DatabaseHelper reads back at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDatabaseTest {
	/**
	 * Settings is a single instance shared by every test, so each test reloads it from the
	 * database before use.
	 */
	private final Settings _settings = Settings.getInstance();
	private VigilClientApp _app;
	private DatabaseHelper _helper;
	private CommonDatabase _db;

	@Before
	public void emptyDatabase() {
		_app = (VigilClientApp) RuntimeEnvironment.getApplication();
		_helper = new DatabaseHelper(_app);
		// Settings is rebuilt from the database before the CommonDatabase under test is created.
		restart();
		_db = new CommonDatabase(_app);
	}

	/** What a new start knows: only the database. */
	private void restart() {
		// View groups are cleared here by hand. The DVR, cloud and VCM lists the checks read come
		// back through readAllSettings.
		_settings.getViewGroups().clear();
		_helper.readAllSettings();
	}

	private VigilDvr addDvr(boolean isVCM, int cloudIndex, String name, String... cameraNumbers) {
		VigilDvr dvr = new VigilDvr();
		dvr.setDvrName(name);
		// The last octet is 20 plus the name's length; "Lobby", for example, gets 192.168.1.25.
		dvr.setIP("192.168.1." + (20 + name.length()));
		dvr.setPort("80");
		dvr.setUserName("admin");
		// The password includes the name, so each DVR's stored value differs.
		dvr.setPassword("s3cret " + name);
		if (isVCM)
			dvr.setVcmPath("Servers\\");
		List<Camera> cameras = new ArrayList<>();
		for (String number : cameraNumbers) {
			Camera camera = new Camera();
			camera.setNumber(number);
			camera.setName(name + " " + number);
			camera.setDvr(dvr);
			cameras.add(camera);
		}
		dvr.setCameraList(cameras);
		List<List<VigilDvr>> groups = _settings.getDvrGroup(isVCM);
		// The group list is padded with empty lists, so a DVR can go into cloud 1 or 2 while the
		// lower lists stay empty.
		while (groups.size() <= cloudIndex)
			groups.add(new ArrayList<>());
		dvr.setCloudIndex(cloudIndex);
		// The DVR's index is the list's size before the add, which is the next free zero-based
		// place.
		dvr.setDvrIndex(groups.get(cloudIndex).size());
		groups.get(cloudIndex).add(dvr);
		// CommonDatabase.addDvr gets only the indexes, so the DVR must already be in Settings at
		// that place.
		_db.addDvr(isVCM, cloudIndex, dvr.getDvrIndex());
		return dvr;
	}

	private List<String> names(int cloudIndex, boolean isVCM) {
		List<String> names = new ArrayList<>();
		for (VigilDvr dvr : _settings.getDvrList(cloudIndex, isVCM))
			names.add(dvr.getDvrIndex() + ":" + dvr.getDvrName() + ":" + dvr.getCameraList().size());
		return names;
	}

	private String query(String sql) {
		SQLiteDatabase db = _helper.getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			// The result is the first row's first column, or null when the query returns no rows.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			// The database is closed after each query.
			db.close();
		}
	}

	@Test
	public void aDvrWithItsCamerasIsAddedAndUpdated() {
		VigilDvr dvr = addDvr(false, 0, "Lobby", "1", "2");
		dvr.getCameraList().get(1).setPTZ(true);
		dvr.setIsPermissionRelay(false);
		dvr.setServiceVersion("7.70.1500");
		// updateDvr rewrites the DVR at this place from Settings, including the PTZ flag and relay
		// right set on it just before.
		_db.updateDvr(false, 0, 0);
		restart();

		VigilDvr read = _settings.getDvrList(0, false).get(0);
		assertEquals("Lobby", read.getDvrName());
		assertEquals(dvr.getIP() + ":80", read.getIP() + ":" + read.getPort());
		assertEquals("admin", read.getUserName());
		assertEquals("s3cret Lobby", read.getPassword());
		assertFalse(read.isPermissionRelay());
		// The view-live right was never changed, so it comes back true.
		assertTrue(read.isPermissionViewLive());
		assertEquals("7.70.1500", read.getServiceVersion());
		assertFalse(read.isVCM());
		assertEquals(2, read.getCameraList().size());
		assertTrue(read.getCameraList().get(1).isPTZ());
		// The cameras read back refer to the very DVR object they belong to.
		assertSame(read, read.getCameraList().get(0).getDvr());
		// vcmPath IS NULL selects the local DVR's row.
		String stored = query("SELECT password FROM dvrInfo WHERE vcmPath IS NULL");
		assertNotEquals("s3cret Lobby", stored);
		// The stored password is not the plain text, but Encryption.Decrypt gives it back.
		assertEquals("s3cret Lobby", Encryption.Decrypt(stored));

		read.setDvrName("Lobby 2");
		read.getCameraList().remove(1);
		// The update replaces the stored cameras, so the removed second camera is gone after the
		// restart.
		_db.updateDvr(false, 0, 0);
		restart();
		assertEquals("[0:Lobby 2:1]", names(0, false).toString());
	}

	@Test
	public void deletingALocalDvrMovesTheLaterOnesAndTheirGridCellsDown() {
		VigilDvr first = addDvr(false, 0, "A", "1");
		VigilDvr second = addDvr(false, 0, "Bb", "1", "2");
		VigilDvr third = addDvr(false, 0, "Ccc", "1");
		HashMap<Integer, Camera> grid = new HashMap<>();
		grid.put(1, second.getCameraList().get(1));
		grid.put(2, third.getCameraList().get(0));
		grid.put(3, first.getCameraList().get(0));
		_settings.setLiveViewNetInfoMap(grid);
		_helper.saveCurrentLiveView();

		// For a local DVR both account arrays are left all null. The cloud and VCM deletions below
		// fill them with the account's fields.
		_db.deleteDvrInfo(false, 0, 0, new String[5], new String[3]);
		restart();

		// Bb moves from 1 to 0 and Ccc from 2 to 1. Cell 3 held the deleted DVR's camera and is
		// gone, while cells 1 and 2 keep theirs.
		assertEquals("[0:Bb:2, 1:Ccc:1]", names(0, false).toString());
		HashMap<Integer, Camera> read = _settings.getLiveViewNetInfoMap();
		assertEquals(2, read.size());
		assertEquals("Bb 2", read.get(1).getName());
		assertEquals("Ccc 1", read.get(2).getName());
	}

	@Test
	public void deletingACloudOrVcmRemovesItsAccountAndDvrsAndMovesTheLaterOnesDown() {
		// Cloud accounts east and west take cloud indexes 1 and 2, since index 0 is the local
		// list. VCMs east and west take VCM indexes 0 and 1.
		for (String name : new String[]{"east", "west"}) {
			VigilCloud cloud = new VigilCloud();
			cloud.setEmail(name + "@example.com");
			cloud.setCloudName(name);
			cloud.setPassword("pw " + name);
			_settings.getVigilCloud().add(cloud);
			_helper.addNewCloud();
			VCMGroup vcm = new VCMGroup();
			vcm.setName(name);
			vcm.setIP("10.0.0." + name.length());
			vcm.setPort(9000);
			vcm.setUserName("vcm " + name);
			vcm.setPassword("pw " + name);
			_settings.getVCMGroup().add(vcm);
			_helper.addNewVCM();
		}
		addDvr(false, 1, "East DVR", "1");
		addDvr(false, 2, "West DVR", "1");
		addDvr(true, 0, "East VCM DVR", "1");
		addDvr(true, 1, "West VCM DVR", "1", "2");
		Vector<BalanceModel> balance = new Vector<>();
		for (int vcm = 0; vcm < 2; vcm++) {
			BalanceModel model = new BalanceModel();
			model.setBalanceIP("10.0.1." + vcm);
			model.setBalancePort("2000" + vcm);
			// The vector is reused, cleared each round so that each VCM stores exactly one balance
			// server.
			balance.clear();
			balance.add(model);
			_helper.addBalanceInfo(vcm, balance);
		}

		VigilCloud east = _settings.getVigilCloud().get(0);
		// The cloud account is given as email, encrypted name and encrypted password.
		_db.deleteDvrInfo(false, 1, 0, new String[5],
				new String[]{east.getEmail(), Encryption.Encrypt(east.getCloudName()), Encryption.Encrypt(east.getPassword())});
		VCMGroup eastVcm = _settings.getVCMGroup().get(0);
		// The VCM account is given as name, IP, port, encrypted user name and encrypted password.
		_db.deleteDvrInfo(true, 0, 0, new String[]{eastVcm.getName(), eastVcm.getIP(), "9000",
				Encryption.Encrypt(eastVcm.getUserName()), Encryption.Encrypt(eastVcm.getPassword())}, new String[3]);
		restart();

		assertEquals(1, _settings.getVigilCloud().size());
		assertEquals("west", _settings.getVigilCloud().get(0).getCloudName());
		// The west cloud's DVRs move from cloud index 2 to 1.
		assertEquals("[0:West DVR:1]", names(1, false).toString());
		assertEquals(1, _settings.getVCMGroup().size());
		assertEquals("vcm west", _settings.getVCMGroup().get(0).getUserName());
		// The west VCM's DVRs move from VCM index 1 to 0 and still read as VCM DVRs.
		assertEquals("[0:West VCM DVR:2]", names(0, true).toString());
		assertTrue(_settings.getDvrList(0, true).get(0).isVCM());
		Vector<BalanceModel> read = _db.getBalanceServers(0);
		assertEquals(1, read.size());
		assertEquals("10.0.1.1:20001", read.get(0).getBalanceIP() + ":" + read.get(0).getBalancePort());
	}

	@Test
	public void viewGroupsPosSettingsImageQualityAndDvrAccountsAreSaved() {
		VigilDvr dvr = addDvr(false, 0, "Gate", "1", "2");
		ViewGroups group = new ViewGroups();
		group.setName("Entrance");
		group.setLayoutString("1,2");
		group.setLiveViewNetInfoMap(new HashMap<>());
		group.getLiveViewNetInfoMap().put(1, dvr.getCameraList().get(0));
		_settings.addViewGroup(group);
		_helper.addViewGroup();
		group.getLiveViewNetInfoMap().put(2, dvr.getCameraList().get(1));
		// Cell 2 was added after addViewGroup, so only this update stores it.
		_db.updateViewGroup(null);

		_settings.setFontSize(14);
		_settings.setFontColor(0xFF00FF00);
		_settings.setIsShowColumnHeader(false);
		_settings.setPosShowOrHideFlag("1;0;1;0;1;0;1;0;1;0;");
		_db.savePosSettingInfo();
		_settings.setImageQuality(20);
		_db.saveImageQuality();
		dvr.setUserName("viewer");
		dvr.setPassword("other");
		_db.updateVCMDvrAccount(0, _settings.getDvrList(0, false));

		// These values are changed in memory after saving, so the checks after restart prove that
		// the stored values were read.
		_settings.setFontSize(8);
		_settings.setImageQuality(70);
		restart();
		ViewGroups read = _settings.getViewGroups().get(0);
		assertEquals("Entrance 1,2", read.getName() + " " + read.getLayoutString());
		assertEquals("Gate 2", read.getLiveViewNetInfoMap().get(2).getName());
		assertEquals(14, _settings.getFontSize());
		assertEquals(0xFF00FF00, _settings.getFontColor());
		assertFalse(_settings.isShowColumnHeader());
		assertEquals("1;0;1;0;1;0;1;0;1;0;", _settings.getPosShowOrHideFlagString());
		assertEquals(20, _settings.getImageQuality());
		VigilDvr account = _settings.getDvrList(0, false).get(0);
		assertEquals("viewer other", account.getUserName() + " " + account.getPassword());
	}

	/** The database as an app of this older version left it, read by the next start. */
	private DatabaseHelper startFromVersion(int version) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		// The lowered version makes the next DatabaseHelper open an older database and run its
		// upgrade.
		db.setVersion(version);
		db.close();
		return new DatabaseHelper(_app);
	}

	@Test
	public void anUpgradeFromVersion12IsKept() {
		startFromVersion(12).readAllSettings();
		// The upgrade leaves user_version at 13.
		assertEquals("13", query("PRAGMA user_version"));
	}

	@Test
	public void credentialsStayReadableWhenSettingsAreReadAgainAfterAnUpgradeFromVersion11() {
		SQLiteDatabase db = _helper.getWritableDatabase();
		// The password is inserted as plain text, the way the version-11 database is set up here.
		db.execSQL("INSERT INTO dvrInfo (name, cloudIndex, dvrIndex, userName, password) VALUES ('Gate', 0, 0, 'admin', 'gate1')");
		db.close();
		DatabaseHelper helper = startFromVersion(11);
		helper.readAllSettings();
		// Reading twice checks that the password still comes back as inserted after a second read.
		helper.readAllSettings();
		assertEquals("gate1", _settings.getDvrList(0, false).get(0).getPassword());
	}

	@Test
	public void refreshingACloudReplacesItsRowsLeftByTheUpgrade() {
		VigilCloud cloud = new VigilCloud();
		cloud.setCloudName("east");
		cloud.setPassword("pw");
		_settings.getVigilCloud().add(cloud);
		_helper.addNewCloud();
		addDvr(false, 1, "Shop", "1");
		SQLiteDatabase db = _helper.getWritableDatabase();
		// Every row gets an empty vcmPath, standing for rows left by the upgrade.
		db.execSQL("UPDATE dvrInfo SET vcmPath = ''");
		db.close();
		List<VigilDvr> dvrs = _settings.getDvrList(1, false);
		new RefreshServer(_app, _app).refreshDvrList(dvrs, new ArrayList<>(dvrs), new Handler(Looper.getMainLooper()));
		restart();
		// Only one Shop row remains after the refresh.
		assertEquals("[0:Shop:1]", names(1, false).toString());
	}
}
