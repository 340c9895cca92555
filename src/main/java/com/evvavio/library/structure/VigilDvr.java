/*
 * Holds everything the app knows about one DVR as plain fields behind getters and setters, with a
 * fixed serialVersionUID so the object can be serialized. Apart from the accessors, four methods
 * derive answers from the fields: isVCM reads the VCM path, isNotRefreshed reads the login time,
 * and isIncludeCamera goes through indexOfCamera, which matches the camera list by camera number.
 * No setter checks or converts its value, so ports stay as the text given and both lists stay null
 * until set. The show-live and permission flags start true and every other flag starts false, so a
 * new DVR allows everything until told otherwise.
 */
package com.evvavio.library.structure;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * One DVR (server): its address and ports, credentials (plain text; the database layer encrypts
 * them), state flags, permissions and cameras. Local and cloud DVRs have no VCM path; a DVR from
 * a VCM carries the VCM's DVRGroupKey as its path. cloudIndex is the group the DVR belongs to and
 * dvrIndex its position in that group's list.
 */
public class VigilDvr implements Serializable {
    /**
     * Without an explicit value, Java derives one from the class shape, and any change to the
     * class would make DVRs serialized earlier fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * getDvrName, not the alias, is what AlarmSettingsActivity shows as its title.
     */
    private String _alias;
    private String _dvrName;
    private String _ip;
    /**
     * All ports are kept as strings exactly as set; nothing here parses or range-checks them, so a
     * caller that needs a number must parse the text and handle bad values itself.
     */
    private String _port;
    private String _livePort;
    private String _dataPort;
    private String _playbackPort;
    private String _cameraControlPort;
    private String _smartSearchPort;
    private String _chatPort;
    private String _externalIp;
    private String _traversalIp;
    private String _dstMac;
    private String _dstPort;
    private String _userName;
    private String _password;
    private String _httpHeader;
    /**
     * AlarmSettingsActivity sends this value as DvrSerialNo to identify the DVR to the push
     * server.
     */
    private String _serial;
    private String _siteName;
    private String _guid;
    // null for local and cloud DVRs: the database deletes their rows by "vcmPath is NULL"
    private String _vcmPath;
    private String _serviceVersion;
    private String _vigilVersion;
    private String _serverType;
    private String _crip;
    /**
     * Unlike the other ports, this one is an int, and it reads 0 until it is set.
     */
    private int _crport;
    /**
     * Both indexes default to 0, so a DVR that was never placed reads as the first entry of the
     * first group; CommonDatabase.updateDvr is handed these two values to find the DVR.
     */
    private int _cloudIndex;
    private int _dvrIndex;
    private long _timeDifference;
    // set by a login; null until the DVR has been logged in during this run
    private Calendar _loginTime;
    /**
     * Null until setCameraList is called. indexOfCamera treats null as empty, but getCameraList
     * hands out the field itself, null included, and edits to the returned list change this DVR.
     */
    private List<Camera> _cameraList;
    /**
     * Null until setDioList is called; this class only stores and returns it.
     */
    private List<String> _dioList;

    private boolean _isCRSupport;
    private boolean _isDio;
    private boolean _isHttpOnly;
    private boolean _isHttpsOnly;
    private boolean _isLoggedIn;
    private boolean _isNeedLogin;
    private boolean _isPos;
    private boolean _isPush;
    private boolean _isVigilConnect;
    private boolean _isRegisteredForPush;
    private boolean _isSupportSmartSearch;
    /**
     * This is the one capability flag that starts true; every other capability and state flag
     * above starts false.
     */
    private boolean _isSupportShowLive = true;

    // Permissions hold unless the DVR denies them ("0" in the database).
    private boolean _isPermissionViewLive = true;
    /**
     * The ten permission flags change only through their setters, so a false from the DVR has to
     * be stored for any of them to stop holding.
     */
    private boolean _isPermissionViewPlayback = true;
    private boolean _isPermissionRelay = true;
    private boolean _isPermissionPTZ = true;
    private boolean _isPermissionPosLive = true;
    private boolean _isPermissionAlarm = true;
    private boolean _isPermissionAudioTalk = true;
    private boolean _isPermissionAudioLive = true;
    private boolean _isPermissionAudioPlayback = true;
    private boolean _isPermissionAudioExport = true;

    // merge and selection marks used by RefreshServer and DialogDvrFilter
    private boolean _isSelected;
    private boolean _isUpdated;
    /**
     * Only hasPutValue sets this and no method clears it, so once a merge marks a DVR it stays
     * marked for the object's life.
     */
    private boolean _isHasPutValue;

    /**
     * A DVR is a VCM DVR exactly when it has a VCM path.
     */
    public boolean isVCM() {
        // An empty path counts as no path, so both null and "" make this return false.
        return _vcmPath != null && !_vcmPath.isEmpty();
    }

    /**
     * True until a login in this run has refreshed the cameras.
     */
    public boolean isNotRefreshed() {
        // Calling setLoginTime(null) makes this true again; any non-null Calendar, whatever time
        // it holds, makes it false.
        return _loginTime == null;
    }

    /**
     * Whether a camera with the same number is in this DVR's camera list.
     */
    public boolean isIncludeCamera(Camera camera) {
        // A null camera, or one whose number is null, gives false, because indexOfCamera never
        // matches a null number.
        return camera != null && indexOfCamera(camera.getNumber()) >= 0;
    }

    /** Index of the camera with this number in the camera list, -1 if it has none. */
    public int indexOfCamera(String number) {
        // The null check sits in the loop condition, so a missing list returns -1 without an
        // exception. Entries with a null number are skipped and the first match wins: with numbers
        // "1", "3", "3" and the argument "3", the result is 1. Matching uses exact string
        // equality, so "03" does not find "3".
        for (int i = 0; _cameraList != null && i < _cameraList.size(); i++) {
            if (_cameraList.get(i).getNumber() != null && _cameraList.get(i).getNumber().equals(number)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the DVR as already holding values taken over during a list merge.
     */
    public void hasPutValue() {
        _isHasPutValue = true;
    }

    public String getAlias() {
        return _alias;
    }

    public void setAlias(String alias) {
        _alias = alias;
    }

    public String getDvrName() {
        return _dvrName;
    }

    public void setDvrName(String dvrName) {
        _dvrName = dvrName;
    }

    public String getIP() {
        return _ip;
    }

    public void setIP(String ip) {
        _ip = ip;
    }

    public String getPort() {
        return _port;
    }

    public void setPort(String port) {
        _port = port;
    }

    public String getLivePort() {
        return _livePort;
    }

    public void setLivePort(String livePort) {
        _livePort = livePort;
    }

    public String getDataPort() {
        return _dataPort;
    }

    public void setDataPort(String dataPort) {
        _dataPort = dataPort;
    }

    public String getPlaybackPort() {
        return _playbackPort;
    }

    public void setPlaybackPort(String playbackPort) {
        _playbackPort = playbackPort;
    }

    public String getCameraControlPort() {
        return _cameraControlPort;
    }

    public void setCameraControlPort(String cameraControlPort) {
        _cameraControlPort = cameraControlPort;
    }

    public String getSmartSearchPort() {
        return _smartSearchPort;
    }

    public void setSmartSearchPort(String smartSearchPort) {
        _smartSearchPort = smartSearchPort;
    }

    public String getChatPort() {
        return _chatPort;
    }

    public void setChatPort(String chatPort) {
        _chatPort = chatPort;
    }

    public String getExternalIp() {
        return _externalIp;
    }

    public void setExternalIp(String externalIp) {
        _externalIp = externalIp;
    }

    public String getTraversalIp() {
        return _traversalIp;
    }

    public void setTraversalIp(String traversalIp) {
        _traversalIp = traversalIp;
    }

    public String getDstMac() {
        return _dstMac;
    }

    public void setDstMac(String dstMac) {
        _dstMac = dstMac;
    }

    public String getDstPort() {
        return _dstPort;
    }

    public void setDstPort(String dstPort) {
        _dstPort = dstPort;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getHttpHeader() {
        return _httpHeader;
    }

    public void setHttpHeader(String httpHeader) {
        _httpHeader = httpHeader;
    }

    public String getSerial() {
        return _serial;
    }

    public void setSerial(String serial) {
        _serial = serial;
    }

    public String getSiteName() {
        return _siteName;
    }

    public void setSiteName(String siteName) {
        _siteName = siteName;
    }

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String guid) {
        _guid = guid;
    }

    public String getVcmPath() {
        return _vcmPath;
    }

    public void setVcmPath(String vcmPath) {
        _vcmPath = vcmPath;
    }

    public String getServiceVersion() {
        return _serviceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        _serviceVersion = serviceVersion;
    }

    public String getVigilVersion() {
        return _vigilVersion;
    }

    public void setVigilVersion(String vigilVersion) {
        _vigilVersion = vigilVersion;
    }

    public String getServerType() {
        return _serverType;
    }

    public void setServerType(String serverType) {
        _serverType = serverType;
    }

    /**
     * These accessors are lower-case after get and set, as getcrip and setcrport, so a search must
     * use those exact names.
     */
    public String getcrip() {
        return _crip;
    }

    public void setcrip(String crip) {
        _crip = crip;
    }

    public int getcrport() {
        return _crport;
    }

    public void setcrport(int crport) {
        _crport = crport;
    }

    public int getCloudIndex() {
        return _cloudIndex;
    }

    public void setCloudIndex(int cloudIndex) {
        _cloudIndex = cloudIndex;
    }

    public int getDvrIndex() {
        return _dvrIndex;
    }

    public void setDvrIndex(int dvrIndex) {
        _dvrIndex = dvrIndex;
    }

    public long getTimeDifference() {
        return _timeDifference;
    }

    public void setTimeDifference(long timeDifference) {
        _timeDifference = timeDifference;
    }

    public Calendar getLoginTime() {
        return _loginTime;
    }

    public void setLoginTime(Calendar loginTime) {
        _loginTime = loginTime;
    }

    public List<Camera> getCameraList() {
        return _cameraList;
    }

    /**
     * The given list is stored as it is, so a list the caller keeps editing stays shared with this
     * DVR.
     */
    public void setCameraList(List<Camera> cameraList) {
        _cameraList = cameraList;
    }

    public List<String> getDioList() {
        return _dioList;
    }

    public void setDioList(List<String> dioList) {
        _dioList = dioList;
    }

    public boolean isCRSupport() {
        return _isCRSupport;
    }

    public void setCRSupport(boolean isCRSupport) {
        _isCRSupport = isCRSupport;
    }

    public boolean isDio() {
        return _isDio;
    }

    public void setIsDio(boolean isDio) {
        _isDio = isDio;
    }

    public boolean isHttpOnly() {
        return _isHttpOnly;
    }

    public void setIsHttpOnly(boolean isHttpOnly) {
        _isHttpOnly = isHttpOnly;
    }

    public boolean isHttpsOnly() {
        return _isHttpsOnly;
    }

    public void setIsHttpsOnly(boolean isHttpsOnly) {
        _isHttpsOnly = isHttpsOnly;
    }

    public boolean isLoggedIn() {
        return _isLoggedIn;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        _isLoggedIn = isLoggedIn;
    }

    public boolean isNeedLogin() {
        return _isNeedLogin;
    }

    public void setIsNeedLogin(boolean isNeedLogin) {
        _isNeedLogin = isNeedLogin;
    }

    public boolean isPos() {
        return _isPos;
    }

    public void setIsPos(boolean isPos) {
        _isPos = isPos;
    }

    public boolean isPush() {
        return _isPush;
    }

    public void setIsPush(boolean isPush) {
        _isPush = isPush;
    }

    public boolean isVigilConnect() {
        return _isVigilConnect;
    }

    public void setIsVigilConnect(boolean isVigilConnect) {
        _isVigilConnect = isVigilConnect;
    }

    /**
     * The getter is named hasRegisteredForPush, not isRegisteredForPush;
     * AlarmSettingsActivity.markSubscribed sets this flag together with isPush.
     */
    public boolean hasRegisteredForPush() {
        return _isRegisteredForPush;
    }

    public void setRegisteredForPush(boolean isRegisteredForPush) {
        _isRegisteredForPush = isRegisteredForPush;
    }

    public boolean isSupportSmartSearch() {
        return _isSupportSmartSearch;
    }

    public void setSupportSmartSearch(boolean isSupportSmartSearch) {
        _isSupportSmartSearch = isSupportSmartSearch;
    }

    public boolean isSupportShowLive() {
        return _isSupportShowLive;
    }

    public void setSupportShowLive(boolean isSupportShowLive) {
        _isSupportShowLive = isSupportShowLive;
    }

    public boolean isPermissionViewLive() {
        return _isPermissionViewLive;
    }

    public void setIsPermissionViewLive(boolean isPermissionViewLive) {
        _isPermissionViewLive = isPermissionViewLive;
    }

    public boolean isPermissionViewPlayback() {
        return _isPermissionViewPlayback;
    }

    public void setIsPermissionViewPlayback(boolean isPermissionViewPlayback) {
        _isPermissionViewPlayback = isPermissionViewPlayback;
    }

    public boolean isPermissionRelay() {
        return _isPermissionRelay;
    }

    public void setIsPermissionRelay(boolean isPermissionRelay) {
        _isPermissionRelay = isPermissionRelay;
    }

    public boolean isPermissionPTZ() {
        return _isPermissionPTZ;
    }

    public void setIsPermissionPTZ(boolean isPermissionPTZ) {
        _isPermissionPTZ = isPermissionPTZ;
    }

    public boolean isPermissionPosLive() {
        return _isPermissionPosLive;
    }

    public void setIsPermissionPosLive(boolean isPermissionPosLive) {
        _isPermissionPosLive = isPermissionPosLive;
    }

    public boolean isPermissionAlarm() {
        return _isPermissionAlarm;
    }

    public void setIsPermissionAlarm(boolean isPermissionAlarm) {
        _isPermissionAlarm = isPermissionAlarm;
    }

    public boolean isPermissionAudioTalk() {
        return _isPermissionAudioTalk;
    }

    public void setIsPermissionAudioTalk(boolean isPermissionAudioTalk) {
        _isPermissionAudioTalk = isPermissionAudioTalk;
    }

    public boolean isPermissionAudioLive() {
        return _isPermissionAudioLive;
    }

    public void setIsPermissionAudioLive(boolean isPermissionAudioLive) {
        _isPermissionAudioLive = isPermissionAudioLive;
    }

    public boolean isPermissionAudioPlayback() {
        return _isPermissionAudioPlayback;
    }

    public void setIsPermissionAudioPlayback(boolean isPermissionAudioPlayback) {
        _isPermissionAudioPlayback = isPermissionAudioPlayback;
    }

    public boolean isPermissionAudioExport() {
        return _isPermissionAudioExport;
    }

    public void setIsPermissionAudioExport(boolean isPermissionAudioExport) {
        _isPermissionAudioExport = isPermissionAudioExport;
    }

    /**
     * _isSelected and _isUpdated start false and keep whatever value was set last; nothing in this
     * class resets them between merges or filters.
     */
    public boolean isSelected() {
        return _isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        _isSelected = isSelected;
    }

    public boolean isUpdated() {
        return _isUpdated;
    }

    public void setIsUpdated(boolean isUpdated) {
        _isUpdated = isUpdated;
    }

    /**
     * This getter reads the mark that hasPutValue sets; the two names differ only in the "is"
     * prefix.
     */
    public boolean isHasPutValue() {
        return _isHasPutValue;
    }
}
