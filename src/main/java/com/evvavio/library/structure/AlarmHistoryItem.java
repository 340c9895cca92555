package com.evvavio.library.structure;

/**
 * One alarm: a push, a history entry or a suppression. alarmKind is "0" for an alarm, "1" for an
 * acknowledgement and "2" for a suppression; alarmType is "0" input, "1" motion, "2" ns, or a
 * video-analytics code. Times are "yyyy-MM-dd HH:mm:ss". Text fields start empty, so callers can
 * compare them without a null check; untilTime stays null until a suppression's end is worked out.
 * The camera and DVR GUID are filled in later by looking up the DVR serial.
 */
public class AlarmHistoryItem {
    private String _alarmGuid = "";
    private String _alarmKind = "";
    private String _alarmType = "";
    private String _alarmInput = "";
    private String _alarmName = "";
    private String _alarmSettingId = "";
    private String _inputName = "";
    private String _camNum = "";
    private String _cameraName = "";
    private String _customText = "";
    private String _startTime = "";
    private String _endTime = "";
    private String _untilTime;
    private String _vaName = "";
    private String _dvrSerialNo = "";
    private String _dvrGuid = "";
    private String _operationUser = "";
    private String _status = "";
    // the user who acknowledged the alarm, as the history reports it
    private String _ackBy = "";
    // seconds
    private int _timeInterval;
    private Camera _camera;

    /**
     * Whether the history names a user who acknowledged the alarm.
     */
    public boolean isAckByOther() {
        return _ackBy != null && !_ackBy.isEmpty() && !"null".equals(_ackBy);
    }

    public void setAckBy(String ackBy) {
        _ackBy = ackBy;
    }

    /**
     * The fields that tell one alarm message from another; equal strings mean the same alarm.
     */
    public String getStringInfo() {
        return _alarmKind + "#" + _dvrSerialNo + "#" + _alarmSettingId + "#" + _alarmType + "#" + _alarmGuid
                + "#" + _camNum + "#" + _timeInterval + "#" + _operationUser + "#" + _startTime + "#" + _status;
    }

    public String getAlarmGuid() {
        return _alarmGuid;
    }

    public void setAlarmGuid(String alarmGuid) {
        _alarmGuid = alarmGuid;
    }

    public String getAlarmKind() {
        return _alarmKind;
    }

    public void setAlarmKind(String alarmKind) {
        _alarmKind = alarmKind;
    }

    public String getAlarmType() {
        return _alarmType;
    }

    public void setAlarmType(String alarmType) {
        _alarmType = alarmType;
    }

    public void setAlarmInput(String alarmInput) {
        _alarmInput = alarmInput;
    }

    public void setAlarmName(String alarmName) {
        _alarmName = alarmName;
    }

    public String getAlarmSettingId() {
        return _alarmSettingId;
    }

    public void setAlarmSettingId(String alarmSettingId) {
        _alarmSettingId = alarmSettingId;
    }

    public String getInputName() {
        return _inputName;
    }

    public void setInputName(String inputName) {
        _inputName = inputName;
    }

    public String getCamNum() {
        return _camNum;
    }

    public void setCamNum(String camNum) {
        _camNum = camNum;
    }

    public String getCameraName() {
        return _cameraName;
    }

    public void setCameraName(String cameraName) {
        _cameraName = cameraName;
    }

    public void setCustomText(String customText) {
        _customText = customText;
    }

    public String getStartTime() {
        return _startTime;
    }

    public void setStartTime(String startTime) {
        _startTime = startTime;
    }

    public String getEndTime() {
        return _endTime;
    }

    public void setEndTime(String endTime) {
        _endTime = endTime;
    }

    public String getUntilTime() {
        return _untilTime;
    }

    public void setUntilTime(String untilTime) {
        _untilTime = untilTime;
    }

    public String getVAName() {
        return _vaName;
    }

    public void setVAName(String vaName) {
        _vaName = vaName;
    }

    public String getDvrSerialNo() {
        return _dvrSerialNo;
    }

    public void setDvrSerialNo(String dvrSerialNo) {
        _dvrSerialNo = dvrSerialNo;
    }

    public String getDvrGuid() {
        return _dvrGuid;
    }

    public void setDvrGuid(String dvrGuid) {
        _dvrGuid = dvrGuid;
    }

    public String getOperationUser() {
        return _operationUser;
    }

    public void setOperationUser(String operationUser) {
        _operationUser = operationUser;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public int getTimeInterval() {
        return _timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        _timeInterval = timeInterval;
    }

    public Camera getCamera() {
        return _camera;
    }

    public void setCamera(Camera camera) {
        _camera = camera;
    }
}
