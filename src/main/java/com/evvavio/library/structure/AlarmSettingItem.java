package com.evvavio.library.structure;

/**
 * One alarm setting of a DVR as the push server lists it: the alarm type, the video-analytics
 * name, the cameras or input it watches, and whether the user subscribed to it.
 */
public class AlarmSettingItem {
    private String _alarmSettingId;
    private String _alarmType;
    private String _vaName;
    private String _cameraNumbers;
    private String _inputNumber;
    private boolean _isChecked;

    public String getAlarmSettingId() {
        return _alarmSettingId;
    }

    public void setAlarmSettingId(String alarmSettingId) {
        _alarmSettingId = alarmSettingId;
    }

    public String getAlarmType() {
        return _alarmType;
    }

    public void setAlarmType(String alarmType) {
        _alarmType = alarmType;
    }

    public String getVAName() {
        return _vaName;
    }

    public void setVAName(String vaName) {
        _vaName = vaName;
    }

    public String getCameraNumbers() {
        return _cameraNumbers;
    }

    public void setCameraNumbers(String cameraNumbers) {
        _cameraNumbers = cameraNumbers;
    }

    public String getInputNumber() {
        return _inputNumber;
    }

    public void setInputNumber(String inputNumber) {
        _inputNumber = inputNumber;
    }

    public boolean isChecked() {
        return _isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        _isChecked = isChecked;
    }
}
