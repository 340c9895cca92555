/*
 * Feeds TreeElement.getTree node vectors built from DVRs and checks the group and leaf nodes it
 * returns. A second test sends a list of visible nodes through Java serialization and checks that
 * a node shared by a child list and the list itself comes back as one object.
 */
package com.evvavio.vcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvavio.library.structure.VigilDvr;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The VCM tree VCMTreeActivity.showTree builds from its DVRs' DVRGroupKey paths.
 */
public class TreeElementTest {

    private static VigilDvr dvr(String vcmPath, String name, int dvrIndex, boolean isLoggedIn) {
        VigilDvr dvr = new VigilDvr();
        dvr.setVcmPath(vcmPath);
        dvr.setDvrName(name);
        // Every DVR gets cloud index 2, which is why each leaf value below has 2 as its middle
        // field.
        dvr.setCloudIndex(2);
        dvr.setDvrIndex(dvrIndex);
        dvr.setIsLoggedIn(isLoggedIn);
        return dvr;
    }

    // the items as VCMTreeActivity.showTree makes them
    private static Vector<TreeElement> tree(VigilDvr... dvrList) {
        Vector<Vector<String>> nodes = new Vector<>();
        for (VigilDvr dvr : dvrList) {
            Vector<String> vItem = new Vector<>();
            // Each node vector is [full path, value]: path Servers\Floor 1\ and name Gate give
            // Servers\Floor 1\Gate, and a logged-out DVR 2 gives the value 0,2,2.
            vItem.add(dvr.getVcmPath() + dvr.getDvrName());
            vItem.add((dvr.isLoggedIn() ? "1," : "0,") + dvr.getCloudIndex() + "," + dvr.getDvrIndex());
            nodes.add(vItem);
        }
        return TreeElement.getTree(nodes);
    }

    @Test
    public void groupKeysBecomeNestedGroupsAndDvrsLeaves() {
        Vector<TreeElement> roots = tree(
                dvr("Servers\\", "Lobby", 0, true),
                dvr("Servers\\Floor 1\\", "Dock", 1, false),
                dvr("Servers\\Floor 1\\", "Gate", 2, false),
                dvr("Remote\\", "Depot", 3, false));

        // Groups come from the backslash-separated path segments; the roots keep the order in
        // which their names first appear, so Servers comes before Remote.
        assertEquals(2, roots.size());
        TreeElement servers = roots.get(0);
        assertEquals("Servers", servers.getCaption());
        assertTrue(servers.isHasChild());
        assertFalse(servers.isExpanded());
        assertEquals(0, servers.getLevel());
        assertEquals("Remote", roots.get(1).getCaption());

        List<TreeElement> children = servers.getChildList();
        assertEquals(2, children.size());
        TreeElement lobby = children.get(0);
        assertEquals("Lobby", lobby.getCaption());
        assertFalse(lobby.isHasChild());
        // A leaf has no child list at all, not an empty one.
        assertNull(lobby.getChildList());
        assertEquals("1,2,0", lobby.getValue());

        TreeElement floor = children.get(1);
        assertEquals("Floor 1", floor.getCaption());
        assertEquals(2, floor.getChildList().size());
        assertEquals("Gate", floor.getChildList().get(1).getCaption());
        assertEquals("0,2,2", floor.getChildList().get(1).getValue());
        // Level counts the segments above the node: Servers is 0, Floor 1 is 1, Gate is 2.
        assertEquals(2, floor.getChildList().get(1).getLevel());
    }

    @Test
    public void storedVisibleListKeepsSharedNodes() throws Exception {
        TreeElement servers = tree(dvr("Servers\\", "Lobby", 0, false)).get(0);
        ArrayList<TreeElement> visible = new ArrayList<>();
        visible.add(servers);
        visible.add(servers.getChildList().get(0));

        // as DatabaseHelper.saveSettingInfo writes settingInfo.treeList and readAllSettings reads it
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new ObjectOutputStream(baos).writeObject(visible);
        @SuppressWarnings("unchecked")
        ArrayList<TreeElement> read = (ArrayList<TreeElement>) new ObjectInputStream(
                new ByteArrayInputStream(baos.toByteArray())).readObject();

        // Java serialization writes an object once per stream and refers back to it after that, so
        // the child in the Servers list and the second list element are read back as the same
        // object.
        assertSame(read.get(0).getChildList().get(0), read.get(1));
        assertEquals("0,2,0", read.get(1).getValue());
    }
}
