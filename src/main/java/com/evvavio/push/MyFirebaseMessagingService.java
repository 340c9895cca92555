/*
 * Turns Firebase data messages into alarm alerts. The "aps" JSON is parsed by ParseJson.getAlarm,
 * then dropped if parsing fails, push is off in Settings, or DialogShowAlarm already holds the
 * item; otherwise it is added to DialogShowAlarm._itemList and AlarmHistoryActivity is flagged to
 * refresh. With the screen off, or the app not in the foreground, generateNotification posts a
 * system notification, and setAlarmParams fits its sound and vibration to the ringer mode and the
 * do-not-disturb window. With the screen on and the app in front, MainActivity's handler is
 * signalled and notifyAlarmRing sounds the alarm, but only in normal ringer mode and outside that
 * window. The static notificationId and timeBuffer are shared by every call.
 */
package com.evvavio.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tencent.bugly.R;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.DateUtils;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.MLog;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.live.MainActivity;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag shared by the service and its nested handler, which reads it statically.
     */
    private static final String TAG = "FCM_TAG";
    /**
     * Channel that generateNotification creates on demand on Android 8.0+ and that
     * getChannelNotification posts to.
     */
    private static final String VIEW_LIVE_ALARM_NOTIFICATION_CHANNEL_ID = "VIEW_LIVE_ALARM_NOTIFICATION_CHANNEL_ID";//Android 8.0 +    Self-Define NotificationChannel_id
    public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
    /**
     * Serves both as the PendingIntent request code and as the notification id, and is bumped
     * after each notify so successive alarms stay separate notifications; being static, it starts
     * again at 0 whenever the class is loaded anew.
     */
    private static int notificationId = 0;
    /**
     * Taken from VigilClientApp when the service is constructed; used for system services, the
     * foreground check and notification building.
     */
    private Context context = VigilClientApp.getContext();
    /**
     * Scratch buffer for the current "HH:mm" string, shared by onMessageReceived and
     * setAlarmParams; each use clears it with setLength(0) first.
     */
    private static StringBuffer timeBuffer = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        MLog.d(TAG, "onMessageReceived() called with: remoteMessage = [" + remoteMessage.getData() + "]");

        // The payload must carry an "aps" entry whose string holds the "alarm" and "alert" fields
        // that ParseJson.getAlarm reads; a missing or empty entry ends handling without any alert.
        String message = remoteMessage.getData().get("aps");
        if (StringUtils.isEmpty(message)){
            MLog.d(TAG, "onMessageReceived() StringUtils.isEmpty(message)");
            return;
        }
        // A null result means getAlarm hit a JSONException.
        AlarmHistoryItem item = ParseJson.getAlarm(message);
        if (item == null) {
            MLog.d(TAG, "item == null");
            return;
        }
        if (!Settings.getInstance().isPush()) {
            MLog.d(TAG, "!Settings.getInstance().isPush()");
            return;
        }
        // The duplicate check runs before the item is listed, so an alarm that DialogShowAlarm
        // already reports is neither listed again nor announced.
        if (DialogShowAlarm.isContains(item)) {
            MLog.d(TAG, "DialogShowAlarm.isContains(item)");
            return;
        }
        // The refresh flag and the list entry are set before the screen and foreground checks, so
        // they hold on every path, including the ones that stay silent.
        AlarmHistoryActivity._isToRefreshData = true;
        DialogShowAlarm._itemList.add(item);
        MLog.d(TAG, "onMessageReceived() isAppForeground(context) =  [" + isAppForeground(context) + "]");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        // With the screen off, a notification is posted even when the app is in the foreground.
        if (!powerManager.isScreenOn()) {
            generateNotification(context, item, message);
        } else {
            if (isAppForeground(context)) {
                // The handler can be null when MainActivity has not registered one; in that case
                // only the sound step below runs.
                VigilClientApp app = (VigilClientApp) getApplicationContext();
                if (app.getLibraryApp().getHandlerForMainActivity() != null) {
                    app.getLibraryApp().getHandlerForMainActivity().sendEmptyMessage(5);
                }
                // In silent or vibrate ringer mode the foreground path ends here, with no sound
                // and no vibration.
                if (isPlaySound(context)) {
                    // If either do-not-disturb bound is empty, DatabaseHelper.readSettings runs
                    // before the window check reads Settings again.
                    if (Settings.getInstance().getDisturbStartTime().isEmpty() || Settings.getInstance().getDisturbEndTime().isEmpty()) {
                        DatabaseHelper databaseHelper = new DatabaseHelper(app);
                        databaseHelper.readSettings();
                    }
                    if (Settings.getInstance().isOpenDisturb()) {
                        if (timeBuffer == null) {
                            timeBuffer = new StringBuffer();
                        }
                        // Builds the current time as zero-padded "HH:mm" (7:05 gives "07:05"), so
                        // a plain string compareTo orders it like a clock time against bounds in
                        // the same format.
                        timeBuffer.setLength(0);
                        Calendar curCalendar = Calendar.getInstance();
                        timeBuffer.append(curCalendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + curCalendar.get(Calendar.HOUR_OF_DAY) : curCalendar.get(Calendar.HOUR_OF_DAY));
                        timeBuffer.append(":");
                        timeBuffer.append(curCalendar.get(Calendar.MINUTE) < 10 ? "0" + curCalendar.get(Calendar.MINUTE) : curCalendar.get(Calendar.MINUTE));
                        //ex: disturbStart = 09:00 disturbEnd = 10:00
                        if (Settings.getInstance().getDisturbStartTime().compareTo(Settings.getInstance().getDisturbEndTime()) < 0) {
                            // Both ends are inclusive: with start "09:00" and end "10:00", "10:00"
                            // returns silently and "10:01" rings.
                            if (timeBuffer.toString().compareTo(Settings.getInstance().getDisturbStartTime()) >= 0 && timeBuffer.toString().compareTo(Settings.getInstance().getDisturbEndTime()) <= 0) {
                                return;
                            }
                        } else {//ex: disturbStart = 20:00  disturbEnd = 09:00
                            // This window wraps past midnight. With start "20:00" and end "09:00",
                            // both "23:15" and "08:59" return silently, while "12:00" rings. Equal
                            // start and end match neither branch, so nothing is suppressed.
                            if (Settings.getInstance().getDisturbStartTime().compareTo(Settings.getInstance().getDisturbEndTime()) > 0) {
                                if (timeBuffer.toString().compareTo(Settings.getInstance().getDisturbStartTime()) >= 0 && timeBuffer.toString().compareTo("24:00") <= 0 ||
                                        timeBuffer.toString().compareTo("00:00") >= 0 && timeBuffer.toString().compareTo(Settings.getInstance().getDisturbEndTime()) <= 0) {
                                    return;
                                }

                            }
                        }
                    }
                    // Reached when do-not-disturb is off or the current time lies outside its
                    // window.
                    notifyAlarmRing();
                }
            } else {
                generateNotification(context, item, message);
            }
        }
    }

    /**
     * Acts on the current ringer mode: nothing in silent mode, a 500 ms vibration in vibrate mode,
     * and in normal mode the default notification sound, played through a fresh MediaPlayer that
     * is prepared synchronously.
     */
    private void notifyAlarmRing() {
        MLog.d(TAG, "notifyAlarmRing() called");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT://靜音
                break;
            case AudioManager.RINGER_MODE_VIBRATE://震動
                Vibrator lvVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (lvVibrator != null) {
                    lvVibrator.vibrate(500);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL://一般
                // A new player is made for each alarm and released either when an IOException
                // occurs or once playback completes.
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(getBaseContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    break;
                }
                // The player is released once the sound has played.
                mediaPlayer.setOnCompletionListener(player -> player.release());
                mediaPlayer.start();
                break;
        }
    }

    /**
     * Returns true only if the list of running processes holds one named after this package with
     * IMPORTANCE_FOREGROUND; a null context or a missing ActivityManager gives false.
     */
    private static boolean isAppForeground(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for normal ringer mode and for any mode value not listed; false for silent mode, for
     * vibrate mode, or when the AudioManager is missing.
     */
    private boolean isPlaySound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        int mode = audioManager.getRingerMode();
        switch (mode) {
            case AudioManager.RINGER_MODE_SILENT://靜音:無聲音
            case AudioManager.RINGER_MODE_VIBRATE://震動:無聲音
                return false;
            case AudioManager.RINGER_MODE_NORMAL://一般:有聲音
                return true;
        }
        return true;
    }

    /**
     * Builds the tap intent, the text and the notification, then lets setAlarmParams adjust its
     * sound and vibration before posting it under the current notificationId.
     */
    private void generateNotification(Context context, AlarmHistoryItem item, String notificationJSON) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(getApplicationContext().getPackageName());
        // The raw alarm JSON travels as the "Alarm" extra. CLEAR_TOP with SINGLE_TOP lets a
        // MainActivity already on top receive the intent instead of a new instance being started.
        intent.putExtra("Alarm", notificationJSON);
        intent.setAction(android.content.Intent.ACTION_MAIN);
        intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, MainActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int pendingIntentFlags;
        // FLAG_IMMUTABLE exists only from API 23 on, so older releases pass FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the pre-increment notificationId, so each notification gets its own
        // PendingIntent carrying its own "Alarm" extra. FLAG_UPDATE_CURRENT puts that extra in a
        // PendingIntent an earlier process left with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                pendingIntentFlags);
        String title = context.getString(R.string.app_name);
        String text = notificationJSON;
        // Also stored in a static MainActivity field, so the activity can read the latest alarm
        // without the intent.
        MainActivity._alarmMessage = notificationJSON;
        // The last 19 characters of the status are taken as its time and reformatted by
        // DateUtils.getModeFormatTime; with a 40-character status, the first 21 are kept as they
        // are. The status must be at least 19 characters long.
        if (item != null) {
            String message = item.getStatus();
            message = message.substring(0, message.length() - 19);
            message += DateUtils.getModeFormatTime(context, item.getStatus().substring(item.getStatus().length() - 19));
            text = message;
        }
        Notification lvNotification;
        // On Android 8.0+ the channel must exist before a notification is posted to it; it is
        // created once, and later calls find it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(VIEW_LIVE_ALARM_NOTIFICATION_CHANNEL_ID) == null) {
                createNotificationChannel(notificationManager);
            }
            NotificationCompat.Builder builder = getChannelNotification(title, text, contentIntent);
            if (builder == null) {
                return;
            }
            lvNotification = builder.build();
        } else {
            // Before Android 8.0 there is no channel, and auto-cancel is set again on the built
            // flags.
            lvNotification = getNotification_25(title, text, contentIntent).build();
            lvNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        setAlarmParams(lvNotification, context, (VigilClientApp) getApplication());
        // Post-increment: this notification uses the same value as the PendingIntent request code,
        // and the next alarm gets that value plus one.
        notificationManager.notify(notificationId++, lvNotification);
    }

    private void refreshPush(String refreshToken, String oldTOken) {
        MLog.d(TAG, "refreshPush() called with: refreshToken = [" + refreshToken + "], oldTOken = [" + oldTOken + "]");
        Handler mHandler = new MyHandler(this);
    }

    /**
     * Puts both tokens, the platform "Android" and the service type "FCM" into JSON, encrypts its
     * text with Encryption.Encrypt and wraps the result under "jsonkey". On an exception it
     * returns the last value assigned: "" if the first toString was never reached, or the
     * unwrapped JSON if encryption or wrapping failed.
     */
    public String getUpdataString(String newToken, String oldTOken) {
        JSONObject jsonObject = null;
        String json = "";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("NewToken", newToken);
            jsonObject.put("OldToken", oldTOken);
            jsonObject.put("Platform", "Android");
            jsonObject.put("serviceType","FCM");
            json = jsonObject.toString();
            Log.d(TAG, "getJSONString() called data =" + json);
            JSONObject json_data = new JSONObject();
            json_data.put("jsonkey", Encryption.Encrypt(json));
            json = json_data.toString();

        } catch (Exception e) {

        }
        return json;
    }

    /**
     * Holds the service through a WeakReference, so a queued message does not keep the service
     * reachable; handleMessage only logs msg.what.
     */
    static class MyHandler extends Handler {
        private final WeakReference<MyFirebaseMessagingService> _outer;

        public MyHandler(MyFirebaseMessagingService service) {
            _outer = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MLog.d(TAG, "refreshPush handleMessage() called with: msg = [" + msg.what + "]");
            MyFirebaseMessagingService outer = _outer.get();

        }
    }

    /**
     * Static, so it takes the app and context as arguments. It first sets the notification's sound
     * and vibration from the ringer mode, then clears both when the current time lies in the
     * do-not-disturb window. The window rules are the same as in onMessageReceived, including
     * inclusive ends and wrapping past midnight.
     */
    private static void setAlarmParams(Notification _assist_Notification, Context context, VigilClientApp app) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        int mode = audioManager.getRingerMode();
        switch (mode) {
            case AudioManager.RINGER_MODE_SILENT://靜音:無聲音、無震動
                _assist_Notification.sound = null;
                _assist_Notification.vibrate = null;
                break;
            case AudioManager.RINGER_MODE_VIBRATE://震動:無聲音、震動
                _assist_Notification.sound = null;
                _assist_Notification.defaults |= Notification.DEFAULT_VIBRATE;
                break;
            case AudioManager.RINGER_MODE_NORMAL://一般:有聲音
                _assist_Notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // getVibrateSetting returns 0 only for VIBRATE_SETTING_OFF, so both ON and
                // ONLY_SILENT count as vibration on.
                boolean isVibrateOpen = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) != 0;
                if (isVibrateOpen) {
                    _assist_Notification.defaults |= Notification.DEFAULT_VIBRATE;
                } else {
                    _assist_Notification.vibrate = null;
                }
                break;
        }
        // Empty bounds trigger the same settings reload as on the foreground path, before the
        // window is checked.
        if (Settings.getInstance().getDisturbStartTime().isEmpty() || Settings.getInstance().getDisturbEndTime().isEmpty()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(app);
            databaseHelper.readSettings();
        }

        if (Settings.getInstance().isOpenDisturb()) {
            if (timeBuffer == null) {
                timeBuffer = new StringBuffer();
            }
            timeBuffer.setLength(0);
            Calendar curCalendar = Calendar.getInstance();
            timeBuffer.append(curCalendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + curCalendar.get(Calendar.HOUR_OF_DAY) : curCalendar.get(Calendar.HOUR_OF_DAY));
            timeBuffer.append(":");
            timeBuffer.append(curCalendar.get(Calendar.MINUTE) < 10 ? "0" + curCalendar.get(Calendar.MINUTE) : curCalendar.get(Calendar.MINUTE));
            //ex: disturbStart = 09:00 disturbEnd = 10:00
            if (Settings.getInstance().getDisturbStartTime().compareTo(Settings.getInstance().getDisturbEndTime()) < 0) {
                if (timeBuffer.toString().compareTo(Settings.getInstance().getDisturbStartTime()) >= 0 && timeBuffer.toString().compareTo(Settings.getInstance().getDisturbEndTime()) <= 0) {
                    _assist_Notification.sound = null;
                    _assist_Notification.vibrate = null;
                }
            } else {//ex: disturbStart = 20:00  disturbEnd = 09:00
                // Equal start and end times match neither branch, so the ringer-mode settings
                // above are kept.
                if (Settings.getInstance().getDisturbStartTime().compareTo(Settings.getInstance().getDisturbEndTime()) > 0) {
                    if (timeBuffer.toString().compareTo(Settings.getInstance().getDisturbStartTime()) >= 0 && timeBuffer.toString().compareTo("24:00") <= 0 ||
                            timeBuffer.toString().compareTo("00:00") >= 0 && timeBuffer.toString().compareTo(Settings.getInstance().getDisturbEndTime()) <= 0) {
                        _assist_Notification.sound = null;
                        _assist_Notification.vibrate = null;
                    }
                }
            }
        }
    }

    /**
     * Builds on the alarm channel with high priority, public visibility, auto-cancel and a shown
     * timestamp; returns null below Android 8.0, where channels do not exist.
     */
    private NotificationCompat.Builder getChannelNotification(String title, String text, PendingIntent contentIntent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        return new NotificationCompat.Builder(getBaseContext(), VIEW_LIVE_ALARM_NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), com.evvavio.vigilclientview2.R.mipmap.ic_launcher))
                .setSmallIcon(com.evvavio.vigilclientview2.R.drawable.alarm)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Same content as the channel builder but without a channel id, for releases before Android
     * 8.0. It also asks for the default sound and vibration.
     */
    private NotificationCompat.Builder getNotification_25(String title, String text, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(getBaseContext())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), com.evvavio.vigilclientview2.R.mipmap.ic_launcher))
                .setSmallIcon(com.evvavio.vigilclientview2.R.drawable.alarm)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    }

    //Android 8.0 + Create NotificationChannel
    private void createNotificationChannel(NotificationManager notificationManager) {
        // Creates the alarm channel with high importance and lights enabled; generateNotification
        // calls it only when no channel with this id exists yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        int importance = NotificationManager.IMPORTANCE_HIGH;    //Set the importance level
        NotificationChannel notificationChannel = new NotificationChannel(VIEW_LIVE_ALARM_NOTIFICATION_CHANNEL_ID, "ViewLite Alarm Notification", importance);
        notificationChannel.enableLights(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Static, so it can be called without a service instance; it cancels every notification this
     * app has posted, not only alarm ones.
     */
    public static void clearNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancelAll();
    }
}
