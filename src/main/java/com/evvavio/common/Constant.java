/*
 * Holds shared String keys in nested classes: one tag for FCM logging, and under Sp the names of
 * stored VCM credentials, flags and the FCM token.
 */
package com.evvavio.common;

public interface Constant {
    class TAG {
        public static final String FCM_TAG = "FCM_TAG";
    }

    class Sp {
        public static final String VCM_USER_NAME = "VCM_USER_NAME";
        public static final String VCM_PASSWORD = "VCM_PASSWORD";
        public static final String VCM_LOGIN_DVR_FAIL = "VCM_LOGIN_DVR_FAIL";
        public static final String FCM_TOKEN = "FCM_TOKEN";
        public static final String PUSH_OPEN = "PUSH_OPEN";
    }
}
