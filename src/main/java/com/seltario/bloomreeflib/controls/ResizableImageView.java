package com.seltario.bloomreeflib.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the full width and a height keeping the picture's proportions; the ratios
 * give the scale from the picture's own size to the size shown.
 */
public class ResizableImageView extends ImageView {
    private float imageWidthRatio = 1f;
    private float imageHeightRatio = 1f;

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getImageWidthRatio() {
        return imageWidthRatio;
    }

    public float getImageHeightRatio() {
        return imageHeightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
        imageWidthRatio = (float) width / d.getIntrinsicWidth();
        imageHeightRatio = (float) height / d.getIntrinsicHeight();
        setMeasuredDimension(width, height);
    }
}
