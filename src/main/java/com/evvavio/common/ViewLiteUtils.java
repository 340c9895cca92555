/*
 * Fetches a Firebase Cloud Messaging token and passes it to a callback. initFCM counts its fetch
 * attempts in a static counter and retries on its own when Firebase completes without a token.
 * Once the count passes requestNum it returns an empty token instead of fetching. A token that
 * does arrive is kept in mFcmTokenNew and resets the counter.
 */
package com.evvavio.common;

import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class ViewLiteUtils {

    private static final String TAG = "ViewLiteUtils";

    /**
     * The last token received; it stays empty until a fetch succeeds and keeps its old value when
     * a later fetch fails.
     */
    public static String mFcmTokenNew = "";
    /**
     * Number of fetches started since the last token arrived; it is shared by all callers.
     */
    public static int getFcmCount = 0;

    public static void initFCM(int requestNum, FcmResInterface resInterface) {

        Log.d(TAG, "initFCM() called with: getFcmCount = [" + getFcmCount + "]");
        // A null callback returns at once and does not count as an attempt.
        if (resInterface == null) return;

        // The counter is static and is reset when a token arrives. With requestNum 3, four fetches
        // in a row that end without a token make the fifth call get an empty token.
        if (getFcmCount > requestNum) {

            resInterface.getFcmToken("");
            return;
        }

        // Counted before the asynchronous call, so a fetch still in flight already counts toward
        // the limit.
        getFcmCount++;

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {

                // On failure the callback gets an empty token.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    LogUtils.file("getInstanceId failed");
                    // A failed task does not reset the counter, so repeated failures also move
                    // toward the limit.
                    resInterface.getFcmToken("");

                    return;
                }

                if (!ObjectUtils.isEmpty(task.getResult())) {

                    String token = task.getResult().getToken();
                    if (ObjectUtils.isNotEmpty(token)) {
                        mFcmTokenNew = token;
                        getFcmCount = 0;
                        Log.d(TAG, "initFCM: token received");
                        LogUtils.file("initFCM: token received");

                        resInterface.getFcmToken(token);

                    } else {
                        Log.e(TAG, "initFCM: token get fail");
                        LogUtils.file("initFCM: token get fail");
                        ToastUtils.showShort("get token failed");

                        // The retry goes through the same counter, so a run of empty tokens ends
                        // with an empty-token callback once the limit is passed.
                        initFCM(requestNum, resInterface);
                    }

                }

            }
        });

    }


    /**
     * FCM token 结果回调
     */
    public interface FcmResInterface {

        /**
         * Receives the token, or an empty string when the fetch failed or the attempt limit was
         * reached.
         */
        void getFcmToken(String token);
    }
}
