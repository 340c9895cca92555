package com.evvavio.library.structure;

/**
 * One entry of a pop-up menu.
 */
public class PopItem {
    private String _title;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
