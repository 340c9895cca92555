package com.evvavio.library.structure;

import java.util.HashMap;

/**
 * A saved live-view layout: its name, the layout string ("columns,rows", e.g. "2,4") and the
 * camera shown in each cell, keyed by cell index.
 */
public class ViewGroups {
    private String _name;
    private String _layoutString;
    private HashMap<Integer, Camera> _liveViewNetInfoMap = new HashMap<Integer, Camera>();

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getLayoutString() {
        return _layoutString;
    }

    public void setLayoutString(String layoutString) {
        _layoutString = layoutString;
    }

    public HashMap<Integer, Camera> getLiveViewNetInfoMap() {
        return _liveViewNetInfoMap;
    }

    public void setLiveViewNetInfoMap(HashMap<Integer, Camera> liveViewNetInfoMap) {
        _liveViewNetInfoMap = liveViewNetInfoMap;
    }
}
