/*
 * Holds the description and picture views of one grid row so that a recycled row view can reuse
 * them without looking them up again.
 */
package com.seltario.amsf.activities;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder {
    private final POSMBrandingActivity activity;
    TextView tvDesc;
    ImageView ivPicture;

    ItemViewHolder(POSMBrandingActivity activity) {
        this.activity = activity;
    }
}
