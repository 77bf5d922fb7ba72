/*
 * Keeps a grid cell's text and picture views, so the adapter binds without repeated lookups.
 */
package com.seltario.amsf.activities;

import android.widget.ImageView;
import android.widget.TextView;

class PhotoViewHolder {
    final AddPhotoActivity activity;
    TextView tvDesc;
    ImageView ivPicture;

    PhotoViewHolder(AddPhotoActivity activity) {
        this.activity = activity;
    }

}
