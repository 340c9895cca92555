// Stand-in for Google Play services' availability check (play-services-base, not on this class
// path). The stand-in Firebase classes beside it take the place of Play services on this
// machine, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
