package com.evvavio.vcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A node of the VCM DVR tree: a group (folder of the VCM's DVRGroupKey) with children, or a DVR
 * leaf whose value is "loggedIn(0|1),groupIndex,dvrIndex". The visible list of nodes is stored
 * serialized in the database, so the class keeps a fixed serialVersionUID and Object identity.
 */
public class TreeElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String _caption;
    private String _value;
    private int _level;
    private boolean _isExpanded;
    private final boolean _isHasChild;
    private final List<TreeElement> _childList;

    private TreeElement(String caption, String value, int level, boolean isHasChild) {
        _caption = caption;
        _value = value;
        _level = level;
        _isHasChild = isHasChild;
        _childList = isHasChild ? new ArrayList<TreeElement>() : null;
    }

    /**
     * Builds the tree from items of two strings each: [0] the DVR's path, its backslash-separated
     * DVRGroupKey followed by its name (e.g. "Servers\Lobby\DVR 1"), and [1] the leaf value. Groups
     * of the same name under the same parent are one node; nodes keep the order in which they
     * first appear. Returns the top-level nodes, all collapsed, each at the level of its depth.
     */
    public static Vector<TreeElement> getTree(Vector<Vector<String>> nodes) {
        Vector<TreeElement> roots = new Vector<TreeElement>();

        for (Vector<String> node : nodes) {
            List<String> parts = new ArrayList<String>();
            for (String part : node.get(0).split("\\\\")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }

            List<TreeElement> siblings = roots;
            for (int level = 0; level < parts.size() - 1; level++) {
                TreeElement group = null;
                for (TreeElement element : siblings) {
                    if (element.isHasChild() && element.getCaption().equals(parts.get(level))) {
                        group = element;
                        break;
                    }
                }
                if (group == null) {
                    group = new TreeElement(parts.get(level), null, level, true);
                    siblings.add(group);
                }
                siblings = group.getChildList();
            }

            String caption = parts.isEmpty() ? node.get(0) : parts.get(parts.size() - 1);
            siblings.add(new TreeElement(caption, node.get(1), Math.max(parts.size() - 1, 0), false));
        }
        return roots;
    }

    public String getCaption() {
        return _caption;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    public int getLevel() {
        return _level;
    }

    public void setLevel(int level) {
        _level = level;
    }

    public boolean isExpanded() {
        return _isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        _isExpanded = isExpanded;
    }

    public boolean isHasChild() {
        return _isHasChild;
    }

    public List<TreeElement> getChildList() {
        return _childList;
    }
}
