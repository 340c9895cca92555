/*
 * Tests Permissions checks, through its shared instance. Given a DVR, each right id reads one
 * VigilDvr flag, and a new VigilDvr has all of them; id 5 and a null DVR give false. Given a
 * position (right, cloud index, DVR index, isVCM), it looks the DVR up in Settings' group lists
 * and gives false for a place outside them. getNoPermissionMessageResID maps each right id to its
 * string.
 */
package com.evvavio.library.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvavio.library.R;
import com.evvavio.library.structure.VigilDvr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rights a DVR gave the user's account: 1 live view, 2 playback, 3 relay, 4 POS, 6 alarm
 * settings, each from its own flag, for a DVR or for the DVR at a place in the server lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
	private final Permissions _permissions = Permissions.getInstance();

	@Test
	public void eachRightComesFromItsOwnFlag() {
		VigilDvr dvr = new VigilDvr();
		// A new VigilDvr grants every right.
		for (int id : new int[]{1, 2, 3, 4, 6})
			assertTrue("right " + id, _permissions.checkPermission(id, dvr));

		dvr.setIsPermissionViewLive(false);
		dvr.setIsPermissionRelay(false);
		dvr.setIsPermissionAlarm(false);
		assertFalse(_permissions.checkPermission(1, dvr));
		assertTrue(_permissions.checkPermission(2, dvr));
		assertFalse(_permissions.checkPermission(3, dvr));
		assertTrue(_permissions.checkPermission(4, dvr));
		assertFalse(_permissions.checkPermission(6, dvr));
		dvr.setIsPermissionViewPlayback(false);
		dvr.setIsPermissionPosLive(false);
		assertFalse(_permissions.checkPermission(2, dvr));
		assertFalse(_permissions.checkPermission(4, dvr));

		// 5 is not one of the right ids, so it is refused even on a new DVR.
		assertFalse(_permissions.checkPermission(5, new VigilDvr()));
		assertFalse(_permissions.checkPermission(1, null));
	}

	@Test
	public void aPlaceInTheServerListsMeansTheDvrThere() {
		VigilDvr allowed = new VigilDvr();
		VigilDvr denied = new VigilDvr();
		denied.setIsPermissionRelay(false);
		// Settings is a shared singleton, so both lists are cleared first; local cloud 0 then
		// holds allowed at 0 and denied at 1.
		Settings.getInstance().getDvrGroup(false).clear();
		Settings.getInstance().getDvrGroup(true).clear();
		Settings.getInstance().getDvrGroup(false).add(new ArrayList<>(Arrays.asList(allowed, denied)));

		assertTrue(_permissions.checkPermission(3, 0, 0, false));
		assertFalse(_permissions.checkPermission(3, 0, 1, false));
		// DVR index 2 is past the end of the list.
		assertFalse(_permissions.checkPermission(3, 0, 2, false));
		// Cloud 1 does not exist.
		assertFalse(_permissions.checkPermission(3, 1, 0, false));
		// The VCM lists are empty, so place 0, 0 there has no DVR.
		assertFalse(_permissions.checkPermission(3, 0, 0, true));
	}

	@Test
	public void eachMissingRightHasItsMessage() {
		assertEquals(R.string.library_permission_view_live, _permissions.getNoPermissionMessageResID(1));
		assertEquals(R.string.library_permission_view_playback, _permissions.getNoPermissionMessageResID(2));
		assertEquals(R.string.library_permission_relay, _permissions.getNoPermissionMessageResID(3));
		assertEquals(R.string.library_permission_pos, _permissions.getNoPermissionMessageResID(4));
		assertEquals(R.string.library_permission_alarm, _permissions.getNoPermissionMessageResID(6));
	}
}
