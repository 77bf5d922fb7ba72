/*
 * Holds a list row's two TextViews, reused through the row's view tag.
 */
package com.seltario.amsf.activities;

import android.widget.TextView;

class DeviceViewHolder {
    TextView tvSerialNumber;
    TextView tvTypeDescription;

    DeviceViewHolder() { }
}
