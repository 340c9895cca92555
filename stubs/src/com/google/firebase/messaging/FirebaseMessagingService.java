// Stand-in for Firebase Cloud Messaging's service (firebase-messaging, not served here). No FCM
// connection exists on this machine: a message arrives when the host calls onMessageReceived on
// the app's service with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
