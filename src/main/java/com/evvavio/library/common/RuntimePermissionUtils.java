package com.evvavio.library.common;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for one runtime permission. When it is already granted the caller hears of it at once;
 * otherwise the system asks the user and the activity's onRequestPermissionsResult follows.
 */
public class RuntimePermissionUtils {
	private static RuntimePermissionUtils _instance;

	public interface GrantedToDo {
		void onGrantedPermission(int requestCode);
	}

	public static RuntimePermissionUtils getInstance() {
		if (_instance == null)
			_instance = new RuntimePermissionUtils();
		return _instance;
	}

	public void grantPermission(Activity activity, String permission, int requestCode, GrantedToDo grantedToDo) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			grantedToDo.onGrantedPermission(requestCode);
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
		}
	}
}
