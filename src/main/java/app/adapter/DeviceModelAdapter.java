/*
 * Supplies an ExpandableListView with string group headers, each with a list of string children
 * looked up in a map keyed by the header text. The group and child view methods inflate their
 * layouts only when no recycled view is passed in, and then set the text and typeface. Ids are
 * plain positions and are declared unstable, and children are reported as not selectable.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelnetro.smartaccess.R;

import java.util.HashMap;
import java.util.List;

import app.main.AppUtils;

public class DeviceModelAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups;
    private HashMap<String, List<String>> children;

    public DeviceModelAdapter(Context context, List<String> groups, HashMap<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are found by using the group's string as the map key; a group with no entry
        // would fail here, but getChildrenCount reports 0 for such a group.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within its group, so the same ids repeat across groups,
        // which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled view is reused as is, and only the text and typeface are set again below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root layout parameters in the XML are not
            // applied.
            convertView = infalInflater.inflate(R.layout.device_model_list_group_child, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblDeviceModelListChild);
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
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.device_model_list_group_header, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblDeviceModelListHeader);
        lblListHeader.setTypeface(AppUtils.mediumTypeface);

        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so this list shows them for display only.
        return false;
    }
}
