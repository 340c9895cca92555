/*
 * Turns JSON strings into AlarmSettingItem and AlarmHistoryItem objects. Every method parses with
 * org.json and catches JSONException by printing the stack trace. On such a failure the list
 * methods return whatever they built before it, getEndTime returns "" and getAlarm returns null.
 * Items get an alarm kind: "0" for history entries and "2" for suppression entries, while getAlarm
 * takes it from the first field of the push payload's "PP" string.
 */
package com.evvavio.push;

import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.library.structure.AlarmSettingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {

    /**
     * Returns a Vector with exactly three lists in fixed order: index 0 holds the alarm settings,
     * index 1 the camera names and index 2 the DI input names. The lists are added before parsing,
     * so the Vector has three entries even when the JSON fails to parse.
     */
    public static Vector<Object> getAlarmSettings(String _Json) {
        Vector<Object> v_Result = new Vector<Object>();
        List<AlarmSettingItem> l_AlarmSettings = new ArrayList<AlarmSettingItem>();
        List<String> l_CameraNames = new ArrayList<String>();
        List<String> l_DIInputNames = new ArrayList<String>();

        v_Result.add(l_AlarmSettings);
        v_Result.add(l_CameraNames);
        v_Result.add(l_DIInputNames);

        try {
            JSONObject mObject = new JSONObject(_Json);

            JSONArray m_AlarmSettingsArray = mObject.getJSONArray("AlarmSettings");

            for (int i = 0; i < m_AlarmSettingsArray.length(); i++) {
                JSONObject _Item = m_AlarmSettingsArray.getJSONObject(i);
                AlarmSettingItem mAlarmSettingItem = new AlarmSettingItem();
                mAlarmSettingItem.setAlarmSettingId(_Item.getString("AlarmSettingId"));
                mAlarmSettingItem.setAlarmType(_Item.getString("AlarmType"));
                mAlarmSettingItem.setVAName(_Item.getString("VAName"));
                mAlarmSettingItem.setCameraNumbers(_Item.getString("CameraNumbers"));
                mAlarmSettingItem.setInputNumber(_Item.getString("InputNumber"));
                // Only a value that reads back as exactly "true" sets the box; "True", "false" or
                // anything else leaves it unchecked.
                mAlarmSettingItem.setIsChecked("true".equals(_Item.getString("IsChecked")));
                l_AlarmSettings.add(mAlarmSettingItem);
            }
            // All three arrays are required. A missing "CameraNames" throws after the settings are
            // filled, leaving both name lists empty.
            JSONArray m_CameraArray = mObject.getJSONArray("CameraNames");
            for (int i = 0; i < m_CameraArray.length(); i++) {
                l_CameraNames.add(m_CameraArray.getString(i));
            }

            JSONArray m_DIArray = mObject.getJSONArray("DIInputNames");
            for (int i = 0; i < m_DIArray.length(); i++) {
                l_DIInputNames.add(m_DIArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v_Result;
    }

    /**
     * Reads each entry of "HistoryAlarms". Every key except "AckBy" is required, and a missing one
     * stops parsing while the entries already built are kept.
     */
    public static List<AlarmHistoryItem> getAlarmHistory(String _Json) {
        List<AlarmHistoryItem> mResult = new ArrayList<AlarmHistoryItem>();
        try {
            JSONObject mObject = new JSONObject(_Json);

            JSONArray m_HistoryAlarmsArray = mObject.getJSONArray("HistoryAlarms");

            for (int i = 0; i < m_HistoryAlarmsArray.length(); i++) {
                JSONObject _Item = m_HistoryAlarmsArray.getJSONObject(i);
                AlarmHistoryItem mAlarmHistoryItem = new AlarmHistoryItem();
                mAlarmHistoryItem.setAlarmGuid(_Item.getString("AlarmGuid"));
                String timeInterval = _Item.getString("TimeInterval");
                // A JSON null reads back as the string "null" and leaves the interval unset. The
                // fraction is cut off: "12.5" gives 12, and "12" is used as is.
                if (!timeInterval.equals("null")) {
                    mAlarmHistoryItem.setTimeInterval(Integer.parseInt(timeInterval.split("\\.")[0]));
                }
                mAlarmHistoryItem.setInputName(_Item.getString("InputName"));
                // History entries are always marked kind "0".
                mAlarmHistoryItem.setAlarmKind("0");
                mAlarmHistoryItem.setAlarmType(_Item.getString("AlarmType"));
                mAlarmHistoryItem.setAlarmInput(_Item.getString("AlarmInput"));
                mAlarmHistoryItem.setAlarmName(_Item.getString("AlarmName"));
                mAlarmHistoryItem.setAlarmSettingId(_Item.getString("AlarmSettingId"));
                // CamNum and CameraName may be comma lists; getFirstValue keeps only the first
                // value, so "3,4" gives "3".
                mAlarmHistoryItem.setCamNum(getFirstValue(_Item.getString("CamNum")));
                mAlarmHistoryItem.setCameraName(getFirstValue(_Item.getString("CameraName")));
                mAlarmHistoryItem.setCustomText(_Item.getString("CustomText"));
                mAlarmHistoryItem.setStartTime(_Item.getString("StartTime"));
                mAlarmHistoryItem.setEndTime(_Item.getString("EndTime"));
                mAlarmHistoryItem.setVAName(_Item.getString("VAName"));
                mAlarmHistoryItem.setDvrSerialNo(_Item.getString("DvrSerialNo"));
                mAlarmHistoryItem.setOperationUser(_Item.getString("OperationUser"));
                mAlarmHistoryItem.setStatus(_Item.getString("Status"));
                // AckBy is optional, and it stays unset when the entry lacks it.
                if (_Item.has("AckBy")) {
                    mAlarmHistoryItem.setAckBy(_Item.getString("AckBy"));
                }
                mResult.add(mAlarmHistoryItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Like getAlarmHistory, but reads "SuppressionList" entries, marks them kind "2" and stores
     * "SuppressUser" as the operation user. It keeps CameraName whole and sets no camera number,
     * times or status.
     */
    public static List<AlarmHistoryItem> getSuppressionList(String _Json) {
        List<AlarmHistoryItem> mResult = new ArrayList<AlarmHistoryItem>();
        try {
            JSONObject mObject = new JSONObject(_Json);
            JSONArray m_SuppressionListArray = mObject.getJSONArray("SuppressionList");

            for (int i = 0; i < m_SuppressionListArray.length(); i++) {
                JSONObject _Item = m_SuppressionListArray.getJSONObject(i);
                AlarmHistoryItem mAlarmHistoryItem = new AlarmHistoryItem();
                mAlarmHistoryItem.setAlarmGuid(_Item.getString("AlarmGuid"));
                String timeInterval = _Item.getString("TimeInterval");
                // Same interval rule as in the history parser: "null" leaves the interval unset
                // and any fraction is dropped.
                if (!timeInterval.equals("null")) {
                    mAlarmHistoryItem.setTimeInterval(Integer.parseInt(timeInterval.split("\\.")[0]));
                }
                mAlarmHistoryItem.setInputName(_Item.getString("InputName"));
                mAlarmHistoryItem.setAlarmKind("2");
                mAlarmHistoryItem.setAlarmType(_Item.getString("AlarmType"));
                mAlarmHistoryItem.setAlarmSettingId(_Item.getString("AlarmSettingId"));
                mAlarmHistoryItem.setCameraName(_Item.getString("CameraName"));
                mAlarmHistoryItem.setVAName(_Item.getString("VAName"));
                mAlarmHistoryItem.setDvrSerialNo(_Item.getString("DvrSerialNo"));
                mAlarmHistoryItem.setOperationUser(_Item.getString("SuppressUser"));
                mResult.add(mAlarmHistoryItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Returns the top-level "EndTime" value, or "" when that key is missing or the text is not
     * valid JSON.
     */
    public static String getEndTime(String _Json) {
        try {
            JSONObject mObject = new JSONObject(_Json);
            return mObject.getString("EndTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The outer object holds "alarm" as a string that is parsed a second time, plus the "alert"
     * text. "PP" is split on '#': field 0 is the kind, 1 the DVR serial, 2 the setting id and 3
     * the alarm type, and the fields after that depend on the kind. For example,
     * "0#SN#12#ABC#G1#3,4" gives kind "0", serial "SN", setting "12", type "ABC", guid "G1" and
     * camera "3".
     */
    public static AlarmHistoryItem getAlarm(String _Json) {
        AlarmHistoryItem mAlarmHistoryItem = new AlarmHistoryItem();
        try {
            JSONObject mObject = new JSONObject(_Json);
            JSONObject alarmObject = new JSONObject(mObject.getString("alarm"));
            mAlarmHistoryItem.setCameraName(alarmObject.getString("NM"));
            String[] pp = alarmObject.getString("PP").split("#");
            mAlarmHistoryItem.setDvrSerialNo(pp[1]);
            mAlarmHistoryItem.setAlarmSettingId(pp[2]);
            mAlarmHistoryItem.setAlarmKind(pp[0]);
            mAlarmHistoryItem.setAlarmType(pp[3]);
            // VN is read only when the alarm type is exactly three characters long, and in that
            // case it must be present.
            if (pp[3].length() == 3) {
                mAlarmHistoryItem.setVAName(alarmObject.getString("VN"));
            }
            String alert = mObject.getString("alert");
            mAlarmHistoryItem.setStatus(alert);
            // Kind "1" reads the user and the guid. Kind "0" takes the start time from the last 19
            // characters of the alert, then the guid and the first camera. Any other kind reads
            // the user and a whole-number interval from field 4.
            switch (pp[0]) {
                case "1":
                    mAlarmHistoryItem.setOperationUser(alarmObject.getString("US"));
                    mAlarmHistoryItem.setAlarmGuid(pp[4]);
                    break;
                case "0":
                    mAlarmHistoryItem.setStartTime(alert.substring(alert.length() - 19));
                    mAlarmHistoryItem.setAlarmGuid(pp[4]);
                    // indexOf greater than 0 needs a comma after the first character, so "3,4"
                    // gives "3", while ",5" is kept whole.
                    if (pp[5].indexOf(",") > 0) {
                        mAlarmHistoryItem.setCamNum(pp[5].split(",")[0]);
                    } else {
                        mAlarmHistoryItem.setCamNum(pp[5]);
                    }
                    break;
                default:
                    mAlarmHistoryItem.setOperationUser(alarmObject.getString("US"));
                    // The fraction is dropped before parsing, so "30.5" becomes 30, while a value
                    // starting with "." is left as it is.
                    if (pp[4].indexOf(".") > 0) {
                        pp[4] = pp[4].substring(0, pp[4].indexOf("."));
                    }
                    mAlarmHistoryItem.setTimeInterval(Integer.parseInt(pp[4]));
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return mAlarmHistoryItem;
    }

    /**
     * Returns the text before the first comma, or the whole string when it has no comma; "2,5,7"
     * gives "2".
     */
    private static String getFirstValue(String attribute) {
        if (!attribute.contains(",")) {
            return attribute;
        } else {
            String[] cameraNumArray = attribute.split(",");
            return cameraNumArray[0];
        }
    }
}
