/*
 * Measures the view at the offered width and a height in the drawable's proportions. Without a
 * drawable, or with one that has no intrinsic width, the standard ImageView measure applies.
 */
package com.seltario.bloomreeflib.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the width it is given and a height keeping the picture's proportions.
 */
public class ProportionalImageView extends ImageView {
    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The spec's size is used whatever its mode, and the height is rounded up: a width of 360
        // over a 1000x667 drawable gives ceil(240.12) = 241.
        setMeasuredDimension(width, (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth()));
    }
}
