/*
 * Turns a list of alarm records into rows inside a caller-supplied LinearLayout, in one of four
 * display modes fixed at construction: current, history and suppressed lists shown from a
 * fragment, or a push list shown from a dialog. setListView inflates one row per record and
 * resolves the record's site name, DVR GUID and camera through getSiteName, which first checks two
 * per-instance caches and then searches the settings' DVR groups. It then starts thumbnail loads
 * on background threads, fills in the time and user texts and shrinks their font to the available
 * width. Taps on a row or its image go to the dialog in push mode and to the shared alarm menu
 * otherwise.
 */
package com.evvavio.push;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.DateUtils;
import com.evvavio.library.common.Utils;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.AlarmHistoryItem;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Each instance holds its own lookup caches, so site lookups repeated across rows of one list are
 * served from memory after the first search.
 */
public class AlarmListAdapter {
    private VigilClientApp _app;
    private Context _context;
    private FragmentAlarm _fragment = null;
    private DialogShowAlarm _dialog = null;
    /**
     * Display mode; one of CURRENT, HISTORY, SUPPRESS or ALARM_PUSH, and it decides iteration
     * order, which views are visible and where clicks go.
     */
    private int _type = 0;
    private LinearLayout _llList;
    private LayoutInflater _inflater = null;
    /**
     * Width in pixels left for the time texts, computed once in the constructor and passed to the
     * font fitting in setListView.
     */
    private int textWidth = 0;

    /**
     * Static so that any instance can close the menu opened by another before showing a new one,
     * keeping at most one open through showMenu.
     */
    public static DialogAlarmMenu _menu;

    private final static int CURRENT = 0;
    private final static int HISTORY = 1;
    private final static int SUPPRESS = 2;
    /**
     * Push mode walks the list backwards and sends clicks to _dialog rather than to the menu.
     */
    private final static int ALARM_PUSH = -1;
    /**
     * Compared with an item's alarm kind, and also used as the image view tag that marks a
     * thumbnail as already requested by a tap.
     */
    private final static String ALARM = "0";
    private final static String ACKNOWLEDGE = "1";
    
    /**
     * Shared by all instances and filled on the first call to getVaType.
     */
    private static HashMap<String, String> _vaType = null;
    /**
     * Maps a DVR serial to "siteName,guid"; it is read back in getSiteName by splitting at the
     * last comma.
     */
    private final Map<String, String> _dvrMap = new HashMap<String, String>();
    /**
     * Maps "serial-cameraNumber" to the whole three-element result vector, so a hit returns the
     * same Vector instance each time.
     */
    private final Map<String, Object> _cameraMap = new HashMap<String, Object>();

    /**
     * Used for the fragment-hosted lists; _dialog stays null here, and the click handlers use
     * _dialog only in ALARM_PUSH mode.
     */
    AlarmListAdapter(VigilClientApp app, Context context, FragmentAlarm fragment, int type, LinearLayout llList) {
        _app = app;
        _context = context;
        _fragment = fragment;
        _type = type;
        _llList = llList;

        _inflater = LayoutInflater.from(_context);
        // Screen width minus two outer paddings, one inner padding, two circle strokes and the
        // content height; for example 1080 - 2*16 - 8 - 2*2 - 120 = 916 px.
        textWidth = _app.getScreenUtils().getScreenWidth()
                - _context.getResources().getDimensionPixelSize(R.dimen.alarm_item_padding) * 2
                - _context.getResources().getDimensionPixelSize(R.dimen.alarm_item_padding2)
                - _context.getResources().getDimensionPixelSize(R.dimen.circle_stroke_width) * 2
                - _context.getResources().getDimensionPixelSize(R.dimen.alarm_item_content_height);
    }

    /**
     * Used for the push list in a dialog; _fragment stays null and is handed as null to the menu
     * in showMenu.
     */
    AlarmListAdapter(VigilClientApp app, Context context, DialogShowAlarm dialog, int type, LinearLayout llList) {
        _app = app;
        _context = context;
        _dialog = dialog;
        _type = type;
        _llList = llList;

        _inflater = LayoutInflater.from(_context);
        textWidth = _app.getScreenUtils().getScreenWidth()
                - _context.getResources().getDimensionPixelSize(R.dimen.alarm_item_padding) * 2
                - _context.getResources().getDimensionPixelSize(R.dimen.alarm_item_padding2)
                - _context.getResources().getDimensionPixelSize(R.dimen.circle_stroke_width) * 2
                - _context.getResources().getDimensionPixelSize(R.dimen.alarm_item_content_height);
    }

    /**
     * Looks up a display name for a numeric code string; codes not in the table, including null,
     * give an empty string, never null.
     */
    static String getVaType(String t) {
        if (_vaType == null) {
            _vaType = new HashMap<>();

            _vaType.put("101", "Tripwire");
            _vaType.put("102", "Occupancy Count");
            _vaType.put("103", "Loitering Alarm");
            _vaType.put("104", "Advanced Motion Alarm");
            _vaType.put("105", "Density Alarm");
            _vaType.put("106", "Appearing Object");
            _vaType.put("107", "Disappearing Object");
            _vaType.put("108", "Video Tampering");
            _vaType.put("109", "Multiple Tripwire");
            _vaType.put("110", "Overhead Person Counting");
            _vaType.put("111", "Advanced Dwell/Loitering");
            _vaType.put("112", "External");
            _vaType.put("113", "Heatmap");
            _vaType.put("114", "Face Recognition");
            _vaType.put("117", "All-in-One Camera Alarm");
        }

        String ret = _vaType.get(t);
        if (ret == null) ret = "";
        return ret;

    }

    /**
     * Clears the layout and rebuilds every row; as a side effect each record gets its camera and
     * DVR GUID set, and suppressed records also get their until time.
     */
    public void setListView(final List<AlarmHistoryItem> datalist) {
        int le = datalist.size();	// 列表循环计数
        int index = 0;		// 获取元素时自动的增量

        // 清空原listLayout内容
        _llList.removeAllViews();

        // 推送时倒序遍历
        if (_type == ALARM_PUSH) {
            // Reverse walk example: with 3 items, index starts at 2 and le becomes 0, so the loop
            // visits 2, 1, 0 and stops when index reaches -1.
            index = le - 1;
            le = 0;
        }

        // 主循环 当前选择为混合/历史/抑制，或者为推送
        while ((_type == ALARM_PUSH && index >= le) || (_type != ALARM_PUSH && index < le)) {
            // 生成listview容器中添加内容的布局，并添加到_llList列表中
            int resource = R.layout.layout_alarm_item;
            LinearLayout l = new LinearLayout(_context);
            // The throwaway LinearLayout parent only supplies layout parameters to the inflated
            // root; attachToRoot is false, so the row is then added to _llList itself.
            View v = _inflater.inflate(resource, l, false);
            _llList.addView(v);

            // 添加内部监听
            final AlarmHistoryItem item = datalist.get(index);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ignores a second tap that comes too quickly after the first one.
                    if (Utils.isFastDoubleClick()) return;
                    
                    if (_type == ALARM_PUSH) {
                        _dialog.onItemClick(item);
                    } else {
                        showMenu(item);
                    }
                }
            });

            // 添加图像显示的内容
            final ListItemView listItemView = new ListItemView();
            listItemView.flImg = v.findViewById(R.id.fl_img);
            listItemView.imgView = v.findViewById(R.id.img_view);
            listItemView.pbWait = v.findViewById(R.id.pb_wait);
            listItemView.imgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View imgView) {
                    if (Utils.isFastDoubleClick()) return;

                    // The first tap on the image marks it with a tag and requests a thumbnail;
                    // every later tap acts like a tap on the row. The tag is set even when there
                    // is no camera, so a second tap still opens the menu or dialog.
                    if (imgView.getTag() == null) {
                        imgView.setTag(ALARM);

                        if (item.getCamera() != null) {
                            GetThumbnailThread thread = new GetThumbnailThread(_app.getLibraryApp(), _context, item.getCamera(), -2, item.getStartTime(), -1, (ImageView) imgView, listItemView.pbWait);
                            thread.start();
                        }
                    } else {
                        if (_type == ALARM_PUSH) {
                            _dialog.onItemClick(item);
                        } else {
                            showMenu(item);
                        }
                    }
                }
            });

            // 设定站点名称
            listItemView.tvSiteName = v.findViewById(R.id.tv_siteName);

            // 设定布局类型
            listItemView.llType = v.findViewById(R.id.ll_type);
            listItemView.imgType = v.findViewById(R.id.img_type);
            listItemView.tvType = v.findViewById(R.id.tv_type);

            // 设定触发时间
            listItemView.tvStartTime = v.findViewById(R.id.tv_startTime);
            listItemView.tvSuppressTime_ = v.findViewById(R.id.tv_suppressTime_);
            listItemView.tvSuppressTime = v.findViewById(R.id.tv_suppressTime);

            // 设定是否已读
            listItemView.redLine = v.findViewById(R.id.img_readed);
            // Push rows show only the marker, image and status text; suppressed rows hide the
            // marker and the whole image frame; history rows keep the marker only for items
            // acknowledged by another user.
            if (_type == ALARM_PUSH) {
                listItemView.redLine.setVisibility(View.VISIBLE);
                listItemView.llType.setVisibility(View.GONE);
                listItemView.tvStartTime.setVisibility(View.GONE);
                listItemView.tvSuppressTime_.setVisibility(View.GONE);
                listItemView.tvSuppressTime.setVisibility(View.GONE);
            }else if (_type == SUPPRESS) {
                listItemView.redLine.setVisibility(View.GONE);
                v.findViewById(R.id.fl_img).setVisibility(View.GONE);
            }else if (_type == HISTORY) {
                if (!datalist.get(index).isAckByOther()) {
                    listItemView.redLine.setVisibility(View.GONE);
                }
            }

            // 设定所需要的DVR站点和摄像机信息，站点Name,GUID,摄像机信息
            Vector<Object> dvr = getSiteName(datalist.get(index).getDvrSerialNo(), datalist.get(index).getCamNum());
            datalist.get(index).setCamera((Camera)dvr.get(0));  // camera
            String name = (String)dvr.get(1);                   // dvr name
            datalist.get(index).setDvrGuid((String)dvr.get(2)); // dvr guid

            //	判断是否为抑制
            if (_type !=SUPPRESS) {
                // 添加图标
                if (_type == HISTORY) {
                    // History rows get an opaque green frame behind the thumbnail.
                    listItemView.flImg.setBackgroundColor(0xff00ff00);
                }

                if (_type == ALARM_PUSH){
                    // In push mode, only the alarm kind loads a thumbnail; acknowledged and other
                    // kinds show a fixed icon on a no-image background instead.
                    if (datalist.get(index).getAlarmKind().equals(ALARM)) {
                        listItemView.imgView.setBackgroundResource(R.drawable.alarm_background);
                        getPlaybackImage(listItemView.imgView, listItemView.pbWait, (Camera)dvr.get(0), datalist.get(index).getStartTime());
                    } else {
                        if (datalist.get(index).getAlarmKind().equals(ACKNOWLEDGE)) {
                            listItemView.imgView.setImageResource(R.drawable.acknowledged);
                        }else {
                            listItemView.imgView.setImageResource(R.drawable.suppressed);
                        }

                        listItemView.imgView.setBackgroundResource(R.drawable.library_viewnoimage);
                    }
                }else{
                    listItemView.imgView.setBackgroundResource(R.drawable.alarm_background);
                    getPlaybackImage(listItemView.imgView, listItemView.pbWait, (Camera)dvr.get(0), datalist.get(index).getStartTime());
                }
            }

            // 设定站点名称
            if (_type == ALARM_PUSH) {
                // The status is treated as a prefix followed by a 19-character timestamp, and only
                // the timestamp is reformatted; for a 30-character status the first 11 characters
                // are kept as they are. A status shorter than 19 characters makes substring throw.
                String time = datalist.get(index).getStatus();
                String remoteTime = time.substring(time.length() - 19);
                remoteTime = DateUtils.getModeFormatTime(_context, remoteTime);
                time = time.substring(0, time.length() - 19) + remoteTime;

                // In push mode the site name field shows the status text in place of the site
                // name.
                name = time;
            }
            listItemView.tvSiteName.setText(name);

            if (_type != ALARM_PUSH) {
                name = datalist.get(index).getCameraName();
                // Codes "0", "1" and "2" each get their own icon, and "0" shows the input name
                // instead of the camera name; any other code, including null, gets the fourth icon
                // and the text "VAName(cameraName)", with a space before the parenthesis when the
                // code is null.
                if ("0".equals(datalist.get(index).getAlarmType())) {
                    listItemView.imgType.setImageResource(R.drawable.alarm_type_io);
                    name = datalist.get(index).getInputName();
                } else if ("1".equals(datalist.get(index).getAlarmType())) {
                    listItemView.imgType.setImageResource(R.drawable.alarm_type_mo);
                } else if ("2".equals(datalist.get(index).getAlarmType())) {
                    listItemView.imgType.setImageResource(R.drawable.alarm_type_ns);
                } else {
                    listItemView.imgType.setImageResource(R.drawable.alarm_type_va);
                    if (datalist.get(index).getAlarmType() == null) {
                        name = datalist.get(index).getVAName()+" ("+name+")";
                    } else if (getVaType(datalist.get(index).getAlarmType()).isEmpty()) {
                        name = datalist.get(index).getVAName()+"("+name+")";
                    } else {
                        name = datalist.get(index).getVAName()+"("+name+")";
                    }
                }
                listItemView.tvType.setText(name);

                // 设置时间显示
                String startTime;
                // A suppressed row shows now plus the item's interval in seconds, and this value
                // is stored back on the item before it is reformatted for display.
                if (_type == SUPPRESS) {
                    startTime = getUntilTime(datalist.get(index).getTimeInterval());
                    datalist.get(index).setUntilTime(startTime);
                    startTime = _context.getString(R.string.expires) + " " + DateUtils.getModeFormatTime(_context, startTime);
                } else {
                    startTime = _context.getString(R.string.trigger) + " " + DateUtils.getModeFormatTime(_context, datalist.get(index).getStartTime());
                }
                listItemView.tvStartTime.setText(startTime);

                // 设定在原View框下适配的字体
                int textSize = _app.getLibraryApp().getFitFontSize(startTime, textWidth, (int) listItemView.tvStartTime.getTextSize());
                listItemView.tvStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                String text = startTime;
                if (_type == CURRENT) {
                    text = _context.getString(R.string.autoSuppress) + " " + DateUtils.getModeFormatTime(_context, getUntilTime(datalist.get(index).getTimeInterval())) + " ";
                } else if (_type == HISTORY) {
                    text = _context.getString(R.string.acknowledgeBy) + " " + datalist.get(index).getOperationUser() + " ";
                } else if (_type == SUPPRESS) {
                    text = _context.getString(R.string.suppressBy);
                }
                // The label goes in tvSuppressTime_ and the value, with a leading space, in
                // tvSuppressTime; for these three modes this replaces the text assigned just
                // above.
                if (_type == CURRENT) {
                    listItemView.tvSuppressTime_.setText(R.string.autoSuppress);
                    text = " " + DateUtils.getModeFormatTime(_context, getUntilTime(datalist.get(index).getTimeInterval()));
                } else if (_type == HISTORY) {
                    listItemView.tvSuppressTime_.setText(R.string.acknowledgeBy);
                    listItemView.tvSuppressTime_.setTextColor(0xff00ff00);
                    text = " " + datalist.get(index).getOperationUser();
                } else if (_type == SUPPRESS) {
                    listItemView.tvSuppressTime_.setText(R.string.suppressBy);
                    text = " " + datalist.get(index).getOperationUser();
                }

                listItemView.tvSuppressTime.setText(text);
                // The size is fitted to the label and value together and then set on both views,
                // so the two halves of the line always share one font size.
                textSize = _app.getLibraryApp().getFitFontSize(text + listItemView.tvSuppressTime_.getText().toString(), textWidth, (int) listItemView.tvSuppressTime.getTextSize());
                listItemView.tvSuppressTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                listItemView.tvSuppressTime_.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            // 更改记录数，循环到下一次
            index = index + (_type == ALARM_PUSH ? -1 : 1);
        }
    }

    /**
     * Holds the views found in one inflated row so they can be filled in without repeated lookups.
     */
    private class ListItemView {     //自定义控件集合
        FrameLayout flImg;
        ImageView imgView;
        ProgressBar pbWait;
        TextView tvSiteName;
        LinearLayout llType;
        ImageView imgType;
        TextView tvType;
        TextView tvStartTime;
        TextView tvSuppressTime_;
        TextView tvSuppressTime;
        ImageView redLine;
    }

    /**
     * Returns {camera, siteName, guid}. It checks the caches first, then searches the DVR groups
     * fetched with false and then those fetched with true, taking the first serial match. The site
     * name falls back to the DVR name when it is empty.
     */
    private Vector<Object> getSiteName(String DvrSerialNo, String CamNum){
        Vector<Object> v = new Vector<>();
        Camera camera = null;

        if (CamNum == null) {
            if (_dvrMap.containsKey(DvrSerialNo)) {
                // Split at the last comma only, as a site name may hold commas.
                String[] dvrKey = _dvrMap.get(DvrSerialNo).split(",(?=[^,]*$)");
                // A hit in the DVR cache carries no camera, so this path is used only when no
                // camera number was given.
                v.add(null);
                v.add(dvrKey[0]);
                v.add(dvrKey[1]);

                return v;
            }
        } else {
            // The key joins serial and camera number, so the same camera number on two DVRs is
            // cached separately.
            if (_cameraMap.containsKey(DvrSerialNo + "-" + CamNum)) {
                return (Vector<Object>) _cameraMap.get(DvrSerialNo + "-" + CamNum);
            }
        }

        // When no DVR groups are loaded yet, the settings are read from the database before
        // searching.
        boolean cfg = Settings.getInstance().getDvrGroup(false).isEmpty();
        if (cfg) {
            DatabaseHelper helper = new DatabaseHelper(_app);

            helper.readSettingInfo(_context);
        }

        // The group index bounds both getDvrGroup(false).get(index) and getDvrList(index, false),
        // so each group's list is assumed to be the same size as that group.
        for (int index = 0; index < Settings.getInstance().getDvrGroup(false).size(); index++) {
            for (int dvrIndex = 0; dvrIndex < Settings.getInstance().getDvrGroup(false).get(index).size(); dvrIndex++) {
                if (DvrSerialNo.equals(Settings.getInstance().getDvrList(index, false).get(dvrIndex).getSerial())) {
                    String keyName = Settings.getInstance().getDvrList(index, false).get(dvrIndex).getSiteName();
                    String keyGuid = Settings.getInstance().getDvrList(index, false).get(dvrIndex).getGuid();
                    if (keyName == null || keyName.isEmpty())
                        keyName = Settings.getInstance().getDvrList(index, false).get(dvrIndex).getDvrName();

                    // The camera stays null if no camera in the DVR's list has a matching number
                    // or the list is null.
                    if (CamNum != null && Settings.getInstance().getDvrList(index, false).get(dvrIndex).getCameraList() != null) {
                        for (int camIndex = 0; camIndex < Settings.getInstance().getDvrList(index, false).get(dvrIndex).getCameraList().size(); camIndex++) {
                            if (CamNum.equals(Settings.getInstance().getDvrList(index, false).get(dvrIndex).getCameraList().get(camIndex).getNumber())) {
                                camera = Settings.getInstance().getDvrList(index, false).get(dvrIndex).getCameraList().get(camIndex);
                                break;
                            }
                        }
                    }

                    // The DVR cache is filled even on a camera lookup, so a later lookup without a
                    // camera number for the same serial hits it.
                    _dvrMap.put(DvrSerialNo, keyName + "," + keyGuid);
                    v.add(camera);
                    v.add(keyName);
                    v.add(keyGuid);

                    // Only lookups with a camera number are stored in the camera cache; lookups
                    // without one rely on _dvrMap alone.
                    if (CamNum != null)
                        _cameraMap.put(DvrSerialNo + "-" + CamNum, v);

                    return v;
                }
            }
        }

        // Second pass over the groups fetched with true, using the same matching and caching as
        // the first pass.
        for (int index = 0; index < Settings.getInstance().getDvrGroup(true).size(); index++) {
            for (int dvrIndex = 0; dvrIndex < Settings.getInstance().getDvrGroup(true).get(index).size(); dvrIndex++) {
                if (DvrSerialNo.equals(Settings.getInstance().getDvrList(index, true).get(dvrIndex).getSerial())) {
                    String keyName = Settings.getInstance().getDvrList(index, true).get(dvrIndex).getSiteName();
                    String keyGuid = Settings.getInstance().getDvrList(index, true).get(dvrIndex).getGuid();
                    if (keyName == null || keyName.isEmpty())
                        keyName = Settings.getInstance().getDvrList(index, true).get(dvrIndex).getDvrName();

                    if (CamNum != null && Settings.getInstance().getDvrList(index, true).get(dvrIndex).getCameraList() != null) {
                        for (int camIndex = 0; camIndex < Settings.getInstance().getDvrList(index, true).get(dvrIndex).getCameraList().size(); camIndex++) {
                            if (CamNum.equals(Settings.getInstance().getDvrList(index, true).get(dvrIndex).getCameraList().get(camIndex).getNumber())) {
                                camera = Settings.getInstance().getDvrList(index, true).get(dvrIndex).getCameraList().get(camIndex);
                                break;
                            }
                        }
                    }

                    _dvrMap.put(DvrSerialNo, keyName + "," + keyGuid);
                    v.add(camera);
                    v.add(keyName);
                    v.add(keyGuid);

                    if (CamNum != null)
                        _cameraMap.put(DvrSerialNo + "-" + CamNum, v);

                    return v;
                }
            }
        }

        // When nothing matches, nothing is cached, so each later call for this serial searches the
        // settings again.
        v.add(null);
        v.add(null);
        v.add(null);
        return v;

    }

    // 从后台取得抓拍图像
    private void getPlaybackImage(ImageView view, ProgressBar pbWait, Camera camera, String startTime) {
        // Without a camera no thread is started, and the view keeps the background set by the
        // caller.
        if (camera != null) {
            GetThumbnailThread thread = new GetThumbnailThread(_app.getLibraryApp(), _context, camera, -1, startTime, -1, view, pbWait);
            thread.start();
        }
    }

    // 推算抑制结束时间
    private String getUntilTime(int i) {
        // Adds the given number of seconds to the current device time; a negative value moves the
        // result into the past.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, i);

        // Produces "yyyy-MM-dd HH:mm:ss" with zero padding and a 24-hour clock, always 19
        // characters long; for example, 3600 seconds added to 09:30:05 gives 10:30:05.
        return String.format(Locale.getDefault(), "%tY-%tm-%td %tH:%tM:%tS",
                c.getTime(),
                c.getTime(),
                c.getTime(),
                c.getTime(),
                c.getTime(),
                c.getTime());
    }

    /**
     * Closes any menu still open from any instance, then opens a new one built for this item's
     * site and passes it the current mode and the fragment, which is null for the dialog
     * constructor.
     */
    void showMenu(AlarmHistoryItem object) {
        if (_menu != null)
            _menu.close();

        _menu = new DialogAlarmMenu(_app, _context, getSiteName(object));
        _menu.setFragment(_fragment);
        _menu.showDialog(_type, object);
    }

    /**
     * Resolves the item's site through the cached lookup, stores the camera and GUID on the item,
     * and in push mode returns the status text instead of the site name.
     */
    private String getSiteName(AlarmHistoryItem item) {
        Vector<Object> dvr = getSiteName(item.getDvrSerialNo(), item.getCamNum());
        item.setCamera((Camera)dvr.get(0));
        String name = (String)dvr.get(1);

        item.setDvrGuid((String)dvr.get(2));

        if (_type == ALARM_PUSH)
            name = item.getStatus();

        return name;
    }
}
