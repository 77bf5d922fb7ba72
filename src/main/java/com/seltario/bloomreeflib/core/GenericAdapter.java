package com.seltario.bloomreeflib.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.seltario.bloomreeflib.interfaces.Interfaces;

import java.util.List;

/**
 * List adapter over any list: each row is the given layout (inflated once per recycled view),
 * filled in by the callback with the row's item and position.
 */
public class GenericAdapter extends BaseAdapter {
    private final Context context;
    private final List<?> items;
    private final int layout;
    private final Interfaces.GenericAdapter callback;

    public GenericAdapter(Context context, List<?> items, int layout, Interfaces.GenericAdapter callback) {
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        return callback.onItemCreated(convertView, items.get(position), position);
    }
}
