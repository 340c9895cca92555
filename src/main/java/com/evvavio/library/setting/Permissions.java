package com.evvavio.library.setting;

import com.evvavio.library.R;
import com.evvavio.library.structure.VigilDvr;

import java.util.List;

/**
 * What the DVR's user account may do, from the permission flags the DVR reported at login:
 * 1 live view, 2 playback, 3 relay, 4 POS, 6 alarm settings.
 */
public class Permissions {
	public static final int VIEW_LIVE = 1;
	public static final int VIEW_PLAYBACK = 2;
	public static final int RELAY = 3;
	public static final int POS = 4;
	public static final int ALARM = 6;

	private static Permissions _instance;

	public static Permissions getInstance() {
		if (_instance == null)
			_instance = new Permissions();
		return _instance;
	}

	public boolean checkPermission(int id, VigilDvr dvr) {
		if (dvr == null)
			return false;
		switch (id) {
		case VIEW_LIVE:
			return dvr.isPermissionViewLive();
		case VIEW_PLAYBACK:
			return dvr.isPermissionViewPlayback();
		case RELAY:
			return dvr.isPermissionRelay();
		case POS:
			return dvr.isPermissionPosLive();
		case ALARM:
			return dvr.isPermissionAlarm();
		default:
			return false;
		}
	}

	public boolean checkPermission(int id, int cloudIndex, int dvrIndex, boolean isVCM) {
		List<VigilDvr> dvrList = Settings.getInstance().getDvrList(cloudIndex, isVCM);
		if (dvrList == null || dvrIndex < 0 || dvrIndex >= dvrList.size())
			return false;
		return checkPermission(id, dvrList.get(dvrIndex));
	}

	/** The string resource that tells the user the permission is missing. */
	public int getNoPermissionMessageResID(int id) {
		switch (id) {
		case VIEW_LIVE:
			return R.string.library_permission_view_live;
		case VIEW_PLAYBACK:
			return R.string.library_permission_view_playback;
		case RELAY:
			return R.string.library_permission_relay;
		case POS:
			return R.string.library_permission_pos;
		default:
			return R.string.library_permission_alarm;
		}
	}
}
