/*
 * Shows a tree as a flat list: each visible row is one TreeElement in itemList, expanding a node
 * splices its descendants in right after it, and collapsing removes them. getView indents rows by
 * level. Group rows get an expand or collapse arrow, and leaf rows show a DVR that getDvr looks up
 * in Settings. getItemLength measures the widest visible row and writes that width into _aParams,
 * which every row receives, so it must run again after the list changes before new widths appear.
 */
package com.evvavio.vcm;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends ArrayAdapter<TreeElement> {

    private Context _context;
    private VigilClientApp _app;
    /**
     * Running count of visible descendants, filled by computeNodeItemCount and reset by
     * setNodeCount.
     */
    int _nodeCount = 0;
    final static int CAN_SEE_NEW_COUNT = 10;
    /**
     * Chooses the width formula in getMaxItemLength: in push mode, leaf rows whose value starts
     * with "1" reserve extra room.
     */
    boolean _isForPush = false;
    /**
     * Set true by expandAllNode and by checkExpandAnyNode, and false by collapseAllNode.
     */
    boolean _isExpandAll = false;

    /**
     * Caches one inflated row's child views and is stored as the row's tag, so a recycled row
     * skips the findViewById lookups.
     */
    class ViewHolder {
        RelativeLayout dvr_row;
        RelativeLayout dvr_content;

        TextView caption;
        ImageView icon;
        ImageView imgGoto;
        ImageView imgLine;
        ImageView cloudIcon;

    }

    private LayoutInflater mInflater = null;
    /**
     * The same list handed to the ArrayAdapter constructor; expandNode and collapseAllNode edit it
     * in place.
     */
    private List<TreeElement> itemList = null;
    private int viewResourceId = 0;

    private ImageButton _btnExpandImageView = null;
    /**
     * A single LayoutParams shared by every row, with a fixed item_height; getItemLength resizes
     * its width for all rows at once.
     */
    private AbsListView.LayoutParams _aParams = null;
    /**
     * Used only to measure caption widths at the item text size.
     */
    private Paint _paint = null;
    /**
     * Widest row in pixels found by the last getItemLength pass.
     */
    private int _itemLength = 0;

    /**
     * btnExpandImageView is the button whose image checkExpandAnyNode switches to collapse-all;
     * forPush is kept for width measuring.
     */
    TreeViewAdapter(Context context,  VigilClientApp app, List<TreeElement> list, boolean forPush, ImageButton btnExpandImageView) {

        super(context, R.layout.atom_tree, list);
        _context = context;
        _app = app;
        mInflater = LayoutInflater.from(context);
        this.itemList = list;
        viewResourceId = R.layout.atom_tree;

        _isForPush = forPush;
        _btnExpandImageView = btnExpandImageView;
        _aParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _context.getResources().getDimensionPixelSize(R.dimen.item_height));
        _paint = new Paint();
        _paint.setTextSize(_context.getResources()
                .getDimensionPixelSize(com.evvavio.library.R.dimen.item_text_size));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //Inflate
        ViewHolder holder = null;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is built; otherwise the stored holder is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(viewResourceId, parent, false);

            holder = new ViewHolder();
            holder.dvr_row = convertView.findViewById(com.evvavio.library.R.id.dvr_row);
            holder.dvr_content = convertView.findViewById(R.id.dvr_content);

            holder.caption = convertView.findViewById(R.id.caption);
            holder.icon = convertView.findViewById(androidx.media.R.id.icon);
            holder.imgGoto = convertView.findViewById(R.id.img_goto);
            holder.imgLine = convertView.findViewById(com.evvavio.library.R.id.line);
            holder.cloudIcon = convertView.findViewById(R.id.icon1);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        TreeElement element = itemList.get(position);

        if (element.getLevel() == 0) {
            holder.dvr_row.setBackgroundResource(R.drawable.item_bg1);
        }
        else {
            holder.dvr_row.setBackgroundResource(R.drawable.item_bg2);
        }

        int level = element.getLevel();
        // Indent grows with depth as item_margin × (level + 1); with a 16 px margin, a level-2 row
        // gets 48 px of left padding. getMaxItemLength uses the same indent.
        holder.dvr_content.setPadding(_context.getResources().getDimensionPixelSize(R.dimen.item_margin) * (level + 1), 0, 0, 0);

        String sChannelCount = "";
        // Group rows hide the DVR icons and show an arrow whose image follows the expanded state.
        if (element.isHasChild()) {  // Group
            holder.icon.setVisibility(View.GONE);
            holder.cloudIcon.setVisibility(View.GONE);
            holder.imgLine.setVisibility(View.VISIBLE);
            holder.imgGoto.setVisibility(View.VISIBLE);
            if (element.isExpanded()) {
                holder.imgGoto.setImageResource(R.drawable.list_pullback);
            } else {
                holder.imgGoto.setImageResource(R.drawable.list_expand);
            }

        } else {  // DVR Row
            // getDvr reads the group id and index from the element's value.
            VigilDvr dvr = getDvr(position);
            if (dvr == null)   // gone from the DVR list since the tree was built: shown offline
                dvr = new VigilDvr();

            holder.icon.setVisibility(View.VISIBLE);

            if (dvr.isCRSupport())
                holder.cloudIcon.setVisibility(View.VISIBLE);
            else
                holder.cloudIcon.setVisibility(View.GONE);

            holder.imgGoto.setVisibility(View.GONE);

            // The online icon is shown only when the value starts with "1" and the DVR is logged
            // in; a push DVR that also has ALARM permission gets the open variant.
            if (element.getValue().startsWith("1") && dvr.isLoggedIn()) {
                if (dvr.isPush()) {
                    if (Permissions.getInstance().checkPermission(Permissions.ALARM, dvr))
                        holder.icon.setImageResource(R.drawable.menu_online_open);
                    else
                        holder.icon.setImageResource(R.drawable.menu_online);
                } else
                    holder.icon.setImageResource(R.drawable.menu_online);

                // A camera list of 4 appends "(4)" to the caption; a null list leaves no suffix.
                List camList = dvr.getCameraList();
                if (camList != null) {
                    int cameraCount = camList.size();
                    sChannelCount = "(" + cameraCount + ")";
                }
            } else {
                holder.icon.setImageResource(R.drawable.menu_offline);
            }

            holder.imgLine.setVisibility(View.GONE);
        }

        holder.caption.setText(element.getCaption() + sChannelCount);

        // Applied on every bind so recycled rows pick up the width most recently set by
        // getItemLength.
        convertView.setLayoutParams(_aParams);

        return convertView;
    }


    /**
     * Inserts the element's children into itemList right after position, each one level deeper; it
     * does not mark the element itself as expanded. Children are walked last to first and each is
     * inserted at position + 1, so A, B, C ends up as A, B, C. An expanded child first recurses
     * with the same position, placing its own subtree at position + 1, and is then inserted ahead
     * of it. A null child list inserts nothing.
     */
    void expandNode(TreeElement element, int position, boolean expandAll) {
        int level = element.getLevel() + 1;
        List<TreeElement> childNodeList = element.getChildList();
        if(childNodeList == null) return;
        for (int i = childNodeList.size() - 1; i> -1; i--) {
            TreeElement node = childNodeList.get(i);
            node.setLevel(level);
            // With expandAll, every group child is opened, so the recursion below walks the whole
            // subtree.
            if (node.isHasChild() && expandAll) {
                node.setExpanded(true);
            }

            if (node.isExpanded())
                expandNode(node, position, expandAll);

            itemList.add(position + 1, node);
        }
    }

    /**
     * Scans for any expanded row and on the first hit switches the button to collapse-all. When
     * none is expanded, the button and flag are left as they were. A null or empty list returns at
     * once.
     */
    void checkExpandAnyNode() {

        if (itemList == null || itemList.size() <= 0)
            return;
        for (int i = itemList.size() - 1; i> -1; i--) {
            if (itemList.get(i).isExpanded()) {
                _btnExpandImageView.setImageResource(R.drawable.btn_collapse_all_bg);
                _isExpandAll = true;
                return;
            }
        }
    }

    /**
     * Collapsing first leaves only level-0 roots. Walking them backwards means inserts after index
     * i shift only rows already handled. Each root is marked expanded, including leaf roots, whose
     * null child list makes expandNode a no-op.
     */
    void expandAllNode() {
        collapseAllNode();
        _isExpandAll = true;
        if (itemList == null || itemList.size() <= 0)
            return;
        for (int i = itemList.size() - 1; i> -1; i--) {
            TreeElement element = itemList.get(i);
            element.setExpanded(true);

            expandNode(element, i, true);
        }

        getItemLength(itemList, _isForPush);
    }

    /**
     * Removes every row with level above 0 through a separate list, so the index loop is not
     * disturbed by removals. It then clears expanded flags down each remaining root's subtree;
     * otherwise a later expandNode would reopen nested nodes left marked expanded.
     */
    void collapseAllNode() {
        _isExpandAll = false;
        List<TreeElement> removeList = new ArrayList<TreeElement>();

        for (int index=0; index<itemList.size(); index++) {
            if (itemList.get(index).getLevel() > 0) {
                removeList.add(itemList.get(index));
            }
        }

        itemList.removeAll(removeList);
        for (int index=0; index<itemList.size(); index++) {
            setAllUnExpand(itemList.get(index));
        }
        getItemLength(itemList, _isForPush);
    }

    /**
     * Takes isHasChild to mean getChildList is non-null.
     */
    private void setAllUnExpand(TreeElement element) {
        element.setExpanded(false);

        if(element.isHasChild()) {

            for (int j = 0; j<element.getChildList().size(); j++) {
                setAllUnExpand(element.getChildList().get(j));
            }
        }
    }

    /**
     * Adds one for each child of an expanded group and recurses, so children of collapsed groups
     * are not counted. An expanded group with two children, one of them expanded with three,
     * counts 5.
     */
    private void computeNodeItemCount(TreeElement element) {
        if (element.isHasChild() && element.isExpanded()) {
            for (int j = 0; j<element.getChildList().size(); j++) {
                _nodeCount += 1;
                computeNodeItemCount(element.getChildList().get(j));
            }
        }
    }

    /**
     * The result, held in _nodeCount, excludes the element itself.
     */
    void setNodeCount(TreeElement element) {
        _nodeCount = 0;
        computeNodeItemCount(element);
    }

    /**
     * Row width is the indent (level + 1) × item_margin plus the caption's text width plus
     * trailing parts. Leaves add icon_size2 and menu_text_margin_right. Groups add the arrow size
     * and its two margins. Only expanded children are visited.
     */
    private void getMaxItemLength(TreeElement element, boolean isForPush) {

        int textLength = 0;

        if (isForPush) {
            if (!element.isHasChild()) {
                // Push-mode leaves whose value starts with "1" also reserve switch_width and the
                // icon and arrow margins.
                if (!element.getValue().startsWith("1"))
                    textLength = (int) ((element.getLevel() + 1) * _context.getResources()
                            .getDimensionPixelSize(R.dimen.item_margin) + _paint.measureText(element.getCaption())
                            + _context.getResources().getDimensionPixelSize(R.dimen.icon_size2) + _context.getResources()
                            .getDimensionPixelSize(R.dimen.menu_text_margin_right));
                else
                    textLength = (int) ((element.getLevel() + 1) * _context.getResources()
                            .getDimensionPixelSize(R.dimen.item_margin) + _paint.measureText(element.getCaption())
                            + _context.getResources().getDimensionPixelSize(R.dimen.icon_size2) + _context.getResources()
                            .getDimensionPixelSize(R.dimen.menu_text_margin_right) + _context.getResources()
                            .getDimensionPixelSize(com.evvavio.library.R.dimen.switch_width) + _context.getResources()
                            .getDimensionPixelSize(com.evvavio.library.R.dimen.item_icon_margin_left) + _context.getResources()
                            .getDimensionPixelSize(com.evvavio.library.R.dimen.item_arrow_margin_right));
            }
            else {
                textLength = (int)((element.getLevel() + 1) * _context.getResources()
                        .getDimensionPixelSize(R.dimen.item_margin) + _paint.measureText(element.getCaption())
                        + _context.getResources().getDimensionPixelSize(com.evvavio.library.R.dimen.item_arrow_size) + _context.getResources()
                        .getDimensionPixelSize(com.evvavio.library.R.dimen.item_icon_margin_left) + _context.getResources()
                        .getDimensionPixelSize(com.evvavio.library.R.dimen.item_arrow_margin_right));
            }

        } else {
            if (!element.isHasChild()) {
                textLength = (int) ((element.getLevel() + 1) * _context.getResources()
                        .getDimensionPixelSize(R.dimen.item_margin) + _paint.measureText(element.getCaption())
                        + _context.getResources().getDimensionPixelSize(R.dimen.icon_size2) + _context.getResources()
                        .getDimensionPixelSize(R.dimen.menu_text_margin_right));
            }
            else {
                textLength = (int)((element.getLevel() + 1) * _context.getResources()
                        .getDimensionPixelSize(R.dimen.item_margin) + _paint.measureText(element.getCaption())
                        + _context.getResources().getDimensionPixelSize(com.evvavio.library.R.dimen.item_arrow_size) + _context.getResources()
                        .getDimensionPixelSize(com.evvavio.library.R.dimen.item_icon_margin_left) + _context.getResources()
                        .getDimensionPixelSize(com.evvavio.library.R.dimen.item_arrow_margin_right));
            }

        }



        if (_itemLength < textLength) {
            _itemLength = textLength;
        }

        if (element.isExpanded()) {
            for (int j = 0; element.getChildList() != null && j<element.getChildList().size(); j++) {
                getMaxItemLength(element.getChildList().get(j), isForPush);
            }
        }

    }

    /**
     * Rows stay at screen width unless the widest row exceeds it. In that case the width is the
     * widest row plus one item_margin: with a 1080 px screen, a 1200 px row and a 16 px margin,
     * the width is 1216.
     */
    void getItemLength(List<TreeElement> itemList, boolean isForPush) {
        _itemLength = 0;
        for (int i=0; i<itemList.size(); i++) {
            getMaxItemLength(itemList.get(i), isForPush);
        }

        if (_itemLength > _app.getScreenUtils().getScreenWidth()) {
            _aParams.width = _itemLength + _context.getResources()
                    .getDimensionPixelSize(R.dimen.item_margin);
        }
        else
            _aParams.width = _app.getScreenUtils().getScreenWidth();
    }

    /**
     * Only level-0 rows are checked; an empty list yields true.
     */
    boolean checkRootNodesIsAllCollapse(List<TreeElement> checkItemList) {
        for (int i=0; i<checkItemList.size(); i++) {
            if (checkItemList.get(i).getLevel() == 0) {
                if (checkItemList.get(i).isExpanded())
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks every group row at any level, not only roots; an empty list yields true.
     */
    boolean checkRootNodesIsAllExpand(List<TreeElement> checkItemList) {
        for (int i=0; i<checkItemList.size(); i++) {
            if (checkItemList.get(i).isHasChild() && !checkItemList.get(i).isExpanded())
                return false;
        }
        return true;
    }

    /**
     * The value must hold at least three comma-separated fields, with integers in the second and
     * third. "1,3,0" selects group 3, index 0. An index past the end of that group's list returns
     * null.
     */
    VigilDvr getDvr(int position) {

        TreeElement element = itemList.get(position);

        String str[] = element.getValue().split(",");
        int groupID = Integer.parseInt(str[1]);
        int dvrIndex = Integer.parseInt(str[2]);

        if (dvrIndex >= Settings.getInstance().getDvrList(groupID, true).size())
            return null;
        else
            return Settings.getInstance().getDvrList(groupID, true).get(dvrIndex);
    }

}
