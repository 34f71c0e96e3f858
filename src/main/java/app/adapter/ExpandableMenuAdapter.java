/*
 * Supplies an ExpandableListView with a two-level menu of MenuItem2 objects. Groups show a label
 * and an icon, and children show only a label. Each group's children are found in a HashMap by
 * using the group object itself as the key, so the lookups depend on how MenuItem2 implements
 * equals and hashCode. Views are inflated only when no recycled view is passed in, and children
 * are selectable so that taps on them can be handled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.smartaccess.R;

import java.util.HashMap;
import java.util.List;

import app.main.AppUtils;
import app.model.MenuItem2;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<MenuItem2> groups;
    /**
     * Keyed by the same MenuItem2 instances, or equal ones, that appear in groups; a group with no
     * entry is treated as having no children.
     */
    private HashMap<MenuItem2, List<MenuItem2>> children;

    public ExpandableMenuAdapter(Context context, List<MenuItem2> groups, HashMap<MenuItem2, List<MenuItem2>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public MenuItem2 getChild(int groupPosition, int childPosition) {
        // Returns the child itself rather than its label, so callers handling clicks can read any
        // field of the MenuItem2.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public MenuItem2 getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        // Only the label is shown for a child; child rows have no icon.
        final String childText = getChild(groupPosition, childPosition).label;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group_child, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setTypeface(AppUtils.mediumTypeface);

        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no map entry counts as having no children, so expanding it shows nothing
        // instead of throwing.
        if(this.children.get(this.groups.get(groupPosition)) == null) {
            return 0;
        }
        return this.children.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * A recycled header may have shown another group, so both the label and the icon are set on
     * every call.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group_header, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        ImageView menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);

        lblListHeader.setTypeface(AppUtils.mediumTypeface);

        lblListHeader.setText(getGroup(groupPosition).label);
        menuIcon.setImageDrawable(getGroup(groupPosition).icon);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so that child clicks reach the list's click handling.
        return true;
    }
}
