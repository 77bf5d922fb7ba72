/*
 * Serves the grouped list straight from the two collections it was given, without copying them.
 * Group positions index headers, and each header's text is the key to its entries in details.
 * Group and child views are reused when the list offers them and are filled again on every bind.
 * Each child's JSON Body is parsed anew every time it is shown.
 */
package com.seltario.amsf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.AdapterHolder;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.utils.CustomHelper;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The timeline's groups (headers, in order) and their Cabinet entries. Each entry shows the
 * EventHeader, EventDetail and time of its Body, read through AdapterHolder, which holds the fields
 * every line type has.
 */
public class TimelineListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> headers;
    private final LinkedHashMap<String, List<Cabinet>> details;

    public TimelineListAdapter(Context context, List<String> headers, LinkedHashMap<String, List<Cabinet>> details) {
        this.context = context;
        this.headers = headers;
        this.details = details;
    }

    @Override public int getGroupCount() { return headers.size(); }
    /**
     * Every header must be a key in details; for a header with no entry, get returns null and the
     * size call throws.
     */
    @Override public int getChildrenCount(int group) { return details.get(headers.get(group)).size(); }
    @Override public Object getGroup(int group) { return headers.get(group); }
    @Override public Object getChild(int group, int child) { return details.get(headers.get(group)).get(child); }
    @Override public long getGroupId(int group) { return group; }
    @Override public long getChildId(int group, int child) { return child; }
    /**
     * Ids are plain positions, which shift when the lists change, so they are declared unstable.
     */
    @Override public boolean hasStableIds() { return false; }
    @Override public boolean isChildSelectable(int group, int child) { return true; }

    @Override
    public View getGroupView(int group, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.list_group_timeline, parent, false);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(headers.get(group));
        return view;
    }

    @Override
    public View getChildView(int group, int child, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.list_item_timeline, parent, false);
        Cabinet cabinet = (Cabinet) getChild(group, child);
        // A Body that parses to null leaves both text fields blank instead of failing.
        AdapterHolder line = new CustomHelper().json().fromJson(cabinet.Body, AdapterHolder.class);
        String time = cabinet.EventDate;
        try {
            // EventDate is expected in the sdfLong form and is shown as day, short month name,
            // two-digit year and time, with the month name in the default locale. If parsing
            // fails, the raw EventDate text is shown instead.
            time = new SimpleDateFormat("dd MMM yy HH:mm").format(Config.sdfLong.parse(cabinet.EventDate));
        } catch (Exception e) {
        }
        ((TextView) view.findViewById(R.id.tvEventHeader)).setText(line == null ? "" : line.EventHeader);
        ((TextView) view.findViewById(R.id.tvEventDetail)).setText(line == null ? "" : line.EventDetail);
        ((TextView) view.findViewById(R.id.tvEventTime)).setText(time);
        return view;
    }
}
