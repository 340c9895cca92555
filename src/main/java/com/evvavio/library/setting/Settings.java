/*
 * Holds process-wide library state in one lazily created instance: device lists (cloud entries,
 * VCM groups, two sets of DVR groups, view groups), live-view containers and handlers,
 * point-of-sale overlay display options, and many flags. Most members are plain getter and setter
 * pairs around a field. Push enablement and DVR sort order are written through SPUtils, and their
 * getters read storage back rather than the field, so those values survive a restart. An alarm
 * sound is loaded into a SoundPool by initAudioRing, started looping by playAudioRing and stopped
 * by stopAudioRing, and the three share soundPool and currentID.
 */
package com.evvavio.library.setting;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.live.LiveViewContainer;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.ViewGroups;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

/**
 * Describe：单例设置或seting服务,主要存储DVR，VCM，等
 **/
public class Settings {
    /**
     * Set by the first getInstance call and never reset in this class, so every caller shares the
     * same lists and flags.
     */
    private static Settings _instance;

    /**
     * Ten slots, the same count as the keys from getPosInfoKey and the fields in the default
     * show/hide flag string; the array is public, so callers can replace its elements.
     */
    public final String[] _posMaxLongColumn = {"", "", "", "", "", "", "", "",
            "", ""};// pos值所占列最大长度

    private final List<VCMGroup> _vcmGroup = new ArrayList<VCMGroup>();
    private final List<VigilCloud> _vigilCloud = new ArrayList<VigilCloud>();
    /**
     * Each inner list is one DVR group, addressed by its index in getDvrList; the VCM variant is
     * the field below, and getDvrGroup picks between the two.
     */
    private final List<List<VigilDvr>> _vigilDvr = new ArrayList<>();
    private final List<List<VigilDvr>> _vcmDvr = new ArrayList<>();
    private final List<ViewGroups> _viewGroups = new ArrayList<ViewGroups>();
    /**
     * getTalkData hands out this list itself, so callers add and remove talk buffers directly on
     * it.
     */
    private final ArrayList<byte[]> _sendTalkData = new ArrayList<>();
    private List<LiveViewContainer> _liveViewContainerFragments;
    private LiveViewContainer _liveViewContainer;
    private HashMap<Integer, Camera> _liveViewNetInfoMap;
    private Vector<Vector<String>> _posInfoVector;


    private String _pushUrl;
    private String _tableName;
    private String _versionNo;
    private String _helpUrl;
    private String _contactUrl;
    private String _dbName;
    private String _imagePath;
    private String _mailUrl;
    private String _currentLayout = "2,4";
    private Handler _handlerForUnLock;
    private Handler _handlerForLibCall;
    /**
     * Stream ID returned by the latest SoundPool.play; it stays 0 until the first ring.
     */
    private int currentID;
    /**
     * Ratio of current to maximum music-stream volume, from 0 to 1, computed in playAudioRing.
     */
    private float volume;
    private SoundPool soundPool;
    private static final String TAG = "Settings";
    private String _classNameForLiveViewContainer = "com.evvavio.live.MainActivity";
    private Handler _handlerForContainer;
    /**
     * Key 1 maps to the sample ID of the ring sound; it is the only key put into the map.
     */
    private HashMap<Integer, Integer> soundIdMap;
    private boolean _clearLayout = false;
    private boolean _showLive = false;
    private boolean _isShowEagleEye = true;
    private boolean _isNotSave = false;
    private boolean _isSendingPtzCommand = false;
    private boolean _isShowColumnHeader = true;
    private boolean _isShowPosInfo = false;
    private boolean _isPush = false;
    private boolean _isOpenDisturb = false;
    private String _disturbStartTime = "";
    private String _disturbEndTime = "";
    private boolean _hasRegisteredForPush = false;
    private boolean _isSd = false;
    private boolean _isHasSent = false;
    private boolean _isFromUri = false;
    private boolean _isChangingFormat = false;
    /**
     * Semicolon-separated 1/0 values; with the default, the first four are shown and the last six
     * hidden.
     */
    private String _posShowOrHideFlag = "1;1;1;1;0;0;0;0;0;0;";// 显示或隐藏的项

    private int _disconnectIndex3G = 1;
    private int _disconnectIndexWIFI = 4;
    private int _maxPresetNum = 20;
    private int _imageQuality = 70;
    private int _posInfoSeconds = 10;
    private int _dwellTime = 300;
    private int _numberOfLines = 8;
    private int _columnWidth = 10;
    private int _fontSize = 8;
    private int _fontColor = 0xFFFFFF;
    private int _handlerId = 0;
    private int _dbVersion = 0;
    private String _keepAliveDate;


    /**
     * Public and static, so it is shared across all code in the process; this class only gives it
     * a starting value.
     */
    public static int FFmpegInitValue = -10;

    /**
     * Builds a pool that plays at most two streams on the music stream and queues the ring sample
     * for loading. SoundPool loads the sample asynchronously, so a play issued before loading
     * finishes may not sound. Each call creates a new pool and map.
     */
    public void initAudioRing(Context context) {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        soundIdMap = new HashMap<>();
        soundIdMap.put(1, soundPool.load(context, R.raw.audio_ring, 0));


    }

    public void playAudioRing(Context context) {
        // Lazy setup, so a first ring works without an earlier initAudioRing call.
        if (soundPool == null) {
            initAudioRing(context);
        }
        if (soundPool == null) return;
        // While a format change is flagged through setIsChangingFormat, ringing is suppressed.
        if (_isChangingFormat) return;
        // The volume follows the current music-stream level. For example, level 6 of maximum 15
        // gives 0.4 for both channels, and the float cast on the numerator stops the division from
        // truncating to 0.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // 获取声音管理器中音乐流的当前音量
        volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Loop count -1 repeats the ring until stopAudioRing stops it; priority 0 and rate 1 play
        // it at normal speed. currentID keeps only the stream from the latest call, so a ring
        // still looping from an earlier call is stopped first.
        soundPool.stop(currentID);
        // soundIdMap.get(1) is the sample queued in initAudioRing.
        currentID = soundPool.play(soundIdMap.get(1), volume, volume, 0, -1, 1);
    }

    /**
     * Stops only the stream in currentID, then blocks the calling thread for 50 ms. If no pool
     * exists yet, it does nothing.
     */
    public void stopAudioRing() {
        if (soundPool == null) return;
        soundPool.stop(currentID);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and created on the first getLibApp call; the same instance is reused afterwards.
     */
    private static LibraryApp _libApp;


    /**
     * Lazy creation with an unguarded null check, so the first call happens at whatever point a
     * caller first needs the settings.
     */
    public static Settings getInstance() {
        if (_instance == null) {
            _instance = new Settings();
        }
        return _instance;
    }

    /**
     * Defaults to true, from the field declared at the end of the class.
     */
    public boolean isFromLive() {
        return _isFromLive;
    }

    public void setIsFromLive(boolean isFromLive) {
        this._isFromLive = isFromLive;
    }

    public boolean isDoorOffline() {
        return _isDoorOffline;
    }

    public void setIsDoorOffline(boolean _isDoorOffline) {
        this._isDoorOffline = _isDoorOffline;
    }

    /**
     * Declared after its accessors; Java initialises it to false when the instance is constructed,
     * whatever its position in the class.
     */
    private boolean _isDoorOffline = false;

    public Handler getHandlerForUnLock() {
        return _handlerForUnLock;
    }

    public void setHandlerForUnLock(Handler handler) {
        this._handlerForUnLock = handler;
    }

    public Handler getHandlerForLibCall() {
        return _handlerForLibCall;
    }

    public void setHandlerForLibCall(Handler handler) {
        this._handlerForLibCall = handler;
    }

    public String getVersionNo() {
        return _versionNo;
    }

    public void setVersionNo(String versionNo) {
        _versionNo = versionNo;
    }

    public LiveViewContainer getLiveViewContainer() {
        return _liveViewContainer;
    }

    public void setLiveViewContainer(
            LiveViewContainer liveViewContainer) {
        _liveViewContainer = liveViewContainer;
    }

    public List<LiveViewContainer> getLiveViewContainerFragments() {
        return _liveViewContainerFragments;
    }

    public void setLiveViewContainerFragments(List<LiveViewContainer> fragments) {
        _liveViewContainerFragments = fragments;
    }

    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String tbName) {
        _tableName = tbName;
    }

    public String getHelpUrl() {
        return _helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this._helpUrl = helpUrl;
    }

    public String getContactUrl() {
        return _contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this._contactUrl = contactUrl;
    }

    public String getDbName() {
        return _dbName;
    }

    public void setDbName(String dbName) {
        this._dbName = dbName;
    }

    public int getDbVersion() {
        return _dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this._dbVersion = dbVersion;
    }

    public boolean isHasSent() {
        return _isHasSent;
    }

    public void setIsHasSent(boolean isHasSent) {
        this._isHasSent = isHasSent;
    }

    public String getKeepAliveDate() {
        return _keepAliveDate;
    }

    public void setKeepAliveDate(String keepAliveDate) {
        this._keepAliveDate = keepAliveDate;
    }

    public boolean isHasRegisteredForPush() {
        return _hasRegisteredForPush;
    }

    public void setHasRegisteredForPush(boolean hasRegisteredForPush) {
        this._hasRegisteredForPush = hasRegisteredForPush;
    }

    public String getPushUrl() {
        return _pushUrl;
    }

    public void setPushUrl(String PushUrl) {
        this._pushUrl = PushUrl;
    }

    public int getHandlerId() {
        return _handlerId;
    }

    public void setHandlerId(int handlerId) {
        this._handlerId = handlerId;
    }

    /**
     * Reads and writes of this flag are both logged under TAG.
     */
    public boolean isSd() {
        Log.d(TAG, "isSd: _isSd = " + _isSd);
        return _isSd;
    }

    public void setIsSd(boolean isSd) {
        Log.d(TAG, "setIsSd() called with: isSd = [" + isSd + "]");
        this._isSd = isSd;
    }

    /**
     * Reads the stored "push_open" value, defaulting to false, and never the _isPush field, so the
     * result reflects the last setIsPush even across restarts.
     */
    public boolean isPush() {
        return SPUtils.getInstance().getBoolean("push_open", false);

    }

    /**
     * Writes the value to storage and to the field. Turning push on also marks the app as
     * registered; turning it off leaves that flag as it was.
     */
    public void setIsPush(boolean _isPush) {
        SPUtils.getInstance().put("push_open", _isPush);
        this._isPush = _isPush;
        if (_isPush) {
            _hasRegisteredForPush = true;// 打开推送，
        }
    }

    public boolean isOpenDisturb() {
        return _isOpenDisturb;
    }

    public void setIsOpenDisturb(boolean isOpenDisturb) {
        this._isOpenDisturb = isOpenDisturb;
    }

    public String getDisturbStartTime() {
        return _disturbStartTime;
    }

    public void setDisturbStartTime(String disturbStartTime) {
        this._disturbStartTime = disturbStartTime;
    }

    public String getDisturbEndTime() {
        return _disturbEndTime;
    }

    public void setDisturbEndTime(String disturbEndTime) {
        this._disturbEndTime = disturbEndTime;
    }

    public boolean isShowPosInfo() {
        return _isShowPosInfo;
    }

    public synchronized void setIsShowPosInfo(boolean isShowPosInfo) {
        this._isShowPosInfo = isShowPosInfo;
    }

    public int getNumberOfLines() {
        return _numberOfLines;
    }

    public void setNumberOfLines(int numberOfLines) {
        this._numberOfLines = numberOfLines;
    }

    /**
     * Returns a new ten-element array on every call, so changing it does not affect later calls.
     */
    public String[] getPosInfoKey() {
        String[] posInfoKey = new String[]{"quantity", "item", "value_num",
                "value_char", "register_num", "cashier", "receipt_num",
                "server_time", "idx", "terminal_num"};
        return posInfoKey;
    }

    /**
     * Creates the vector on first use and returns the same instance afterwards; Vector locks on
     * each single operation.
     */
    public Vector<Vector<String>> getPosInfoVector() {
        if (_posInfoVector == null) {
            _posInfoVector = new Vector<Vector<String>>();
        }
        return _posInfoVector;
    }

    /**
     * Needs getPosInfoVector to have run first, because the field starts as null. An index outside
     * the vector throws.
     */
    public synchronized void removePosInfoVector(int startIndex) {
        _posInfoVector.remove(startIndex);
    }

    /**
     * With the default string, trim leaves it unchanged and split gives ten entries, "1" four
     * times then "0" six times; the empty piece after the final semicolon is dropped by split.
     */
    public String[] getPosShowOrHideFlagArray() {
        return _posShowOrHideFlag.trim().split(";");
    }

    public String getPosShowOrHideFlagString() {
        return _posShowOrHideFlag;
    }

    /**
     * The new value is expected in the same semicolon-separated form that
     * getPosShowOrHideFlagArray splits.
     */
    public synchronized void setPosShowOrHideFlag(String posShowOrHideFlag) {
        this._posShowOrHideFlag = posShowOrHideFlag;
    }

    public int getFontColor() {
        return _fontColor;
    }

    public synchronized void setFontColor(int fontColor) {
        this._fontColor = fontColor;
    }

    public boolean isShowColumnHeader() {
        return _isShowColumnHeader;
    }

    public synchronized void setIsShowColumnHeader(boolean isShowColumnHeader) {
        this._isShowColumnHeader = isShowColumnHeader;
    }

    public int getDwelltime() {
        return _dwellTime;
    }

    public synchronized void setDwelltime(int dwelltime) {
        this._dwellTime = dwelltime;
    }

    public int getColumnWidth() {
        return _columnWidth;
    }

    public synchronized void setColumnWidth(int columnWidth) {
        this._columnWidth = columnWidth;
    }

    public int getFontSize() {
        return _fontSize;
    }

    public synchronized void setFontSize(int fontSize) {
        this._fontSize = fontSize;
    }

    public int getPosRefreshSeconds() {
        return _posInfoSeconds;
    }

    public synchronized void setPosRefreshSeconds(int posInfoSeconds) {
        this._posInfoSeconds = posInfoSeconds;
    }

    public boolean isSendingPtzCommand() {
        return _isSendingPtzCommand;
    }

    public synchronized void setSendingPtzCommand(boolean isSendingPtzCommand) {
        this._isSendingPtzCommand = isSendingPtzCommand;
    }

    /**
     * Returns null until setLiveViewNetInfoMap has been called.
     */
    public HashMap<Integer, Camera> getLiveViewNetInfoMap() {
        return _liveViewNetInfoMap;
    }

    public synchronized void setLiveViewNetInfoMap(
            HashMap<Integer, Camera> netMap) {
        _liveViewNetInfoMap = netMap;
    }

    /**
     * Returns the live list, so additions made by callers are seen by everyone else using the
     * singleton.
     */
    public List<VigilCloud> getVigilCloud() {
        return _vigilCloud;
    }

    public List<VCMGroup> getVCMGroup() {
        return _vcmGroup;
    }

    /**
     * Removes by position; an index outside the list throws.
     */
    public synchronized void removeVigilCloud(int index) {
        _vigilCloud.remove(index);
    }

    /**
     * True selects the VCM DVR groups, false the Vigil DVR groups; the returned list is live in
     * both cases.
     */
    public List<List<VigilDvr>> getDvrGroup(boolean isVCM) {
        if (isVCM) {
            return _vcmDvr;
        } else {
            return _vigilDvr;
        }

    }

    /**
     * Returns null when the index is at or past the end of the chosen list, while a negative index
     * throws from get. For example, with two Vigil groups, index 2 gives null. Only the non-VCM
     * branch logs.
     */
    public List<VigilDvr> getDvrList(int dvrGroupIndex, boolean isVCM) {
        if (isVCM) {
            if (dvrGroupIndex >= _vcmDvr.size()) {
                return null;
            } else {
                return _vcmDvr.get(dvrGroupIndex);
            }
        } else {
            if (dvrGroupIndex >= _vigilDvr.size()) {
                return null;
            } else {
                Log.d(TAG, "getDvrList() called with: _vigilDvr = " + _vigilDvr.get(dvrGroupIndex));
                return _vigilDvr.get(dvrGroupIndex);
            }
        }
    }

    /**
     * Sorts in place, ascending by DVR index, through integer subtraction; a null or empty list is
     * left alone.
     */
    public void sorTime(List<VigilDvr> list){
        if (list != null && !list.isEmpty()){
            list.sort((o1, o2) -> o1.getDvrIndex() - o2.getDvrIndex());
        }
    }

    /**
     * Sorts in place by name using the English collator, which orders letters before case, so
     * "apple" comes before "Banana".
     */
    public void sorAZ(List<VigilDvr> list){
        if (list != null && !list.isEmpty()){
            list.sort((o1, o2) -> ENGLISH_COLLATOR.compare(o1.getDvrName(), o2.getDvrName()));
        }
    }

    /**
     * Swapping the arguments of the same collator comparison gives descending order by name.
     */
    public void sorZA(List<VigilDvr> list){
        if (list != null && !list.isEmpty()){
            list.sort((o1, o2) -> ENGLISH_COLLATOR.compare(o2.getDvrName(), o1.getDvrName()));
        }
    }

     /**
      * A separate collator for each Settings object, built when the object is constructed; both
      * name sorts share it.
      */
     Collator ENGLISH_COLLATOR = Collator
            .getInstance(Locale.ENGLISH);

    /**
     * Persists the enum name under SORT_TYPE and also sets mSortType, which getSortType does not
     * read.
     */
    public void setSortType(SortType type){
        Log.d(TAG, "setSortType: type = " + type.name());
        mSortType = type;
        SPUtils.getInstance().put(SORT_TYPE, type.name());
    }

    /**
     * Reads the stored name, defaulting to "TIME". Any stored value other than "TIME" or "AZ",
     * including an unknown string, falls through to ZA.
     */
    public SortType getSortType(){

        String sort = SPUtils.getInstance().getString(SORT_TYPE, "TIME");
        if (Objects.equals(sort, "TIME")) return SortType.TIME;
        else if (Objects.equals(sort, "AZ")) return SortType.AZ;
        else return SortType.ZA;
    }

    private final String SORT_TYPE = "SORT_TYPE";
    private SortType mSortType = SortType.TIME;


    public boolean isShowEagleEye() {
        return _isShowEagleEye;
    }

    public synchronized void setShowEagleEye(boolean isShowEagleEye) {
        this._isShowEagleEye = isShowEagleEye;
    }

    public int getImageQuality() {
        return _imageQuality;
    }

    public synchronized void setImageQuality(int imageQuality) {
        this._imageQuality = imageQuality;
    }

    public boolean isNotSave() {
        return _isNotSave;
    }

    public synchronized void setNotSave(boolean isNotSave) {
        this._isNotSave = isNotSave;
    }

    public int getMaxPresetNum() {
        return _maxPresetNum;
    }

    public synchronized void setMaxPresetNum(int maxPresetNum) {
        this._maxPresetNum = maxPresetNum;
    }

    public String getMailUrl() {
        return _mailUrl;
    }

    public synchronized void setMailUrl(String mailUrl) {
        this._mailUrl = mailUrl;
    }

    public String getImagePath() {
        return _imagePath;
    }

    public synchronized void setImagePath(String imagePath) {
        this._imagePath = imagePath;
    }

    public boolean isClearLayout() {
        return _clearLayout;
    }

    public synchronized void setClearLayout(boolean clearLayout) {
        this._clearLayout = clearLayout;
    }

    public boolean isShowLive() {
        return _showLive;
    }

    public synchronized void setShowLive(boolean showLive) {
        this._showLive = showLive;
    }

    public int getDisconnectIndex3G() {
        return _disconnectIndex3G;
    }

    public synchronized void setDisconnectIndex3G(int disconnectIndex3G) {
        this._disconnectIndex3G = disconnectIndex3G;
    }

    public int getDisconnectIndexWIFI() {
        return _disconnectIndexWIFI;
    }

    public synchronized void setDisconnectIndexWIFI(int disconnectIndexWIFI) {
        this._disconnectIndexWIFI = disconnectIndexWIFI;
    }

    public List<ViewGroups> getViewGroups() {
        return _viewGroups;
    }

    public synchronized void removeViewGroup(int index) {
        _viewGroups.remove(index);
    }

    public synchronized void addViewGroup(ViewGroups group) {
        _viewGroups.add(group);
    }

    public String getCurrentLayout() {
        return _currentLayout;
    }

    public synchronized void setCurrentLayout(String layoutString) {
        _currentLayout = layoutString;
    }

    /**
     * The instance is created once. Initialize runs on every call that passes a non-null activity,
     * while a null activity returns the instance without initialising it.
     */
    public LibraryApp getLibApp(Activity activity) {
        if (_libApp == null) {
            _libApp = new LibraryApp();
        }
        if (activity != null)
            _libApp.initialize(activity);
        return _libApp;
    }

    public Handler getHandlerForContainer() {
        return _handlerForContainer;
    }

    public void setHandlerForContainer(Handler _handlerForContainer) {
        this._handlerForContainer = _handlerForContainer;
    }

    /**
     * Removes a VCM group by position; an index outside the list throws.
     */
    public void removeVCM(int index) {
        _vcmGroup.remove(index);
    }

    /**
     * True adds FLAG_FULLSCREEN and false clears it. The call to setAttributes is what makes the
     * window apply the changed flags.
     */
    public void setShowBar(Activity activity, boolean showBar)// 按位或为true，全屏
    {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (showBar) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(params);
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(params);
        }
    }

    public String getClassNameForLiveViewContainer() {
        return _classNameForLiveViewContainer;
    }

    public void setClassNameForLiveViewContainer(
            String _classNameForLiveViewContainer) {
        this._classNameForLiveViewContainer = _classNameForLiveViewContainer;
    }

    public void setIsFromUri(boolean isFromUri) {
        this._isFromUri = isFromUri;
    }

    public boolean isFromUri() {
        return _isFromUri;
    }

    /**
     * Returns the shared talk-data list itself, not a copy.
     */
    public ArrayList<byte[]> getTalkData() {
        return _sendTalkData;
    }

    /**
     * While this is true, playAudioRing returns without playing.
     */
    public void setIsChangingFormat(boolean isChangingFormat) {
        _isChangingFormat = isChangingFormat;
    }

    public boolean isChangingFormat() {
        return _isChangingFormat;
    }

    /**
     * Declared last but initialised at construction, so isFromLive returns true until it is
     * changed.
     */
    private boolean _isFromLive = true;
}
