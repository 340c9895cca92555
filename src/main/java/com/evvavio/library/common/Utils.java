package com.evvavio.library.common;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Utils {
    private static final long DOUBLE_CLICK_TIME = 500;
    // so that the first click passes however soon after boot it comes
    private static long _lastClickTime = -DOUBLE_CLICK_TIME;

    /**
     * One guard for every click in the app: true when this click comes less than
     * DOUBLE_CLICK_TIME ms after the last one that got through, which the caller then drops.
     * The time is SystemClock's (which Robolectric drives); a click at the same instant, or
     * with the clock set back, counts as a new one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long interval = time - _lastClickTime;
        if (interval > 0 && interval < DOUBLE_CLICK_TIME) {
            return true;
        }
        _lastClickTime = time;
        return false;
    }

    /**
     * Sorts the VCM server rows from index low to high (both included) in place, in tree order:
     * by "DVRGroupKey", then by "Name", ignoring case. Rows without a value sort after the others,
     * and equal rows keep their order.
     */
    public static void mergeSort(Vector<HashMap<String, String>> rows, int low, int high) {
        if (low >= high) {
            return;
        }
        int middle = (low + high) / 2;
        mergeSort(rows, low, middle);
        mergeSort(rows, middle + 1, high);

        List<HashMap<String, String>> merged = new ArrayList<HashMap<String, String>>(high - low + 1);
        int left = low;
        int right = middle + 1;
        while (left <= middle && right <= high) {
            if (compareRows(rows.get(right), rows.get(left)) < 0) {
                merged.add(rows.get(right++));
            } else {
                merged.add(rows.get(left++));
            }
        }
        while (left <= middle) {
            merged.add(rows.get(left++));
        }
        while (right <= high) {
            merged.add(rows.get(right++));
        }
        for (int i = 0; i < merged.size(); i++) {
            rows.set(low + i, merged.get(i));
        }
    }

    private static int compareRows(HashMap<String, String> a, HashMap<String, String> b) {
        int result = compareValues(a.get("DVRGroupKey"), b.get("DVRGroupKey"));
        return result != 0 ? result : compareValues(a.get("Name"), b.get("Name"));
    }

    private static int compareValues(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareToIgnoreCase(b);
    }
}
