package com.evvavio.library.crs;

import java.util.HashMap;

/**
 * One row of a cloud-recording balance server's reply, column name to value.
 */
public class CRModel {
    private final HashMap<String, String> _fields = new HashMap<String, String>();

    public void setAllFields(HashMap<String, String> fields) {
        _fields.clear();
        _fields.putAll(fields);
    }
}
