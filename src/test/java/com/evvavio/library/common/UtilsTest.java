/*
 * Tests two helpers in Utils. The first is isFastDoubleClick, timed with Robolectric's shadow
 * system clock. The second is mergeSort, which sorts a Vector of row maps in place over an
 * inclusive index range: by DVRGroupKey, then by Name, ignoring case, keeping equal rows in their
 * order and putting rows without a group key last. The helpers row and sortedNames build the rows
 * and read back the sorted names.
 */
package com.evvavio.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The app-wide click guard, and the order of VCM rows: VCMSocket sorts the VCM's server rows with
 * Utils.mergeSort(rows, 0, size - 1) before it numbers the DVRs, so this order is the DVRs' index
 * order and the VCM tree's order.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void secondClickWithinHalfASecondIsDropped() {
        // well past any click an earlier test made
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // After the hour's advance, no earlier accepted click is recent, so this call is accepted.
        assertFalse(Utils.isFastDoubleClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // This call comes 300 ms after the accepted one, so it counts as a double click.
        assertTrue(Utils.isFastDoubleClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // This call is 600 ms after the accepted click but only 300 ms after the dropped one. It
        // is accepted, so a dropped call does not restart the interval.
        assertFalse(Utils.isFastDoubleClick());
    }

    /**
     * A null groupKey leaves DVRGroupKey out of the map entirely, which is the case the second
     * sort test relies on.
     */
    private static HashMap<String, String> row(String groupKey, String name) {
        HashMap<String, String> row = new HashMap<String, String>();
        if (groupKey != null) {
            row.put("DVRGroupKey", groupKey);
        }
        row.put("Name", name);
        row.put("UseVigilConnect", "0");
        return row;
    }

    private static List<String> sortedNames(Vector<HashMap<String, String>> rows) {
        // The upper bound is inclusive, hence size - 1. The vector is sorted in place, and the
        // loop then reads that new order.
        Utils.mergeSort(rows, 0, rows.size() - 1);
        List<String> names = new ArrayList<String>();
        for (HashMap<String, String> row : rows) {
            names.add(row.get("Name"));
        }
        return names;
    }

    @Test
    public void rowsSortByGroupKeyThenNameIgnoringCase() {
        Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
        rows.add(row("Servers\\West\\", "gate"));
        rows.add(row("Servers\\", "Lobby"));
        rows.add(row("servers\\east\\", "Dock"));
        rows.add(row("Servers\\", "atrium"));
        rows.add(row("Servers\\West\\", "Annex"));

        // Ignoring case, "servers\" sorts before "servers\east\", which sorts before
        // "servers\west\". Within each group, atrium comes before Lobby and Annex before gate.
        assertEquals(List.of("atrium", "Lobby", "Dock", "Annex", "gate"), sortedNames(rows));
    }

    @Test
    public void rowsWithoutGroupKeySortLastAndEqualRowsKeepTheirOrder() {
        Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
        rows.add(row(null, "broken"));
        rows.add(row("Servers\\", "Cam"));
        rows.add(row("Servers\\", "cam"));

        // Cam and cam are equal when case is ignored, so they keep their insertion order. The
        // keyless row sorts last even though it was added first.
        assertEquals(List.of("Cam", "cam", "broken"), sortedNames(rows));
    }
}
