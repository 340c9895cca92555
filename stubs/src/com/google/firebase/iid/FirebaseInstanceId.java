// Stand-in for Firebase Instance ID (firebase-iid, not served here). No Firebase server is
// reachable from this machine, so the FCM token is made on the device: a random one, kept in the
// app's preferences so the same token comes back on every start, as a real one does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final String PREFS = "stand_in_firebase_iid";
	private static FirebaseInstanceId instance;
	private final Context context;

	private FirebaseInstanceId(Context context) {
		this.context = context;
	}

	/** Like the real one, bound to the application the process runs. */
	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			try {
				Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
				instance = new FirebaseInstanceId(app);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("no application", e);
			}
		}
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).apply();
		}
		final String result = token;
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return result;
			}
		});
	}
}
