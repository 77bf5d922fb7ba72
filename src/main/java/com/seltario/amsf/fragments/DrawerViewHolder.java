package com.seltario.amsf.fragments;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached child views of list_item_by_sender, stored in each row's tag.
 */
class DrawerViewHolder {
    TextView tvSender, tvMessage, tvEventDate, tvEventTime, tvUnreadCount;
    ImageView ivEventTypeIcon;
}
