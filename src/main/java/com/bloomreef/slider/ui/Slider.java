/*
 * Keeps the slides in one list that the inner pager adapter reads directly, so the contents of
 * that list are the page set. addSlides and removeAllSlides change the list and then notify the
 * adapter. Because the adapter reports every old page as gone, each notify makes the pager rebuild
 * its pages from the list. Each page is an ImageView, which is also the adapter's key object for
 * that page. Its click handler captures the page's position and slide when the page is built.
 */
package com.bloomreef.slider.ui;

import android.content.Context;
import android.graphics.Outline;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bloomreef.slider.model.Slide;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable pictures: each slide's file path or URL is loaded by Glide into a page with rounded
 * corners, and a tap on a page is reported to the item click listener with its position.
 */
public class Slider extends FrameLayout {
    private final List<Slide> slides = new ArrayList<>();
    private final ViewPager pager;
    private AdapterView.OnItemClickListener itemClickListener;

    public Slider(Context context) {
        // The one-argument form passes no attributes, so sliders built in code and sliders
        // inflated from XML share the same setup.
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setAdapter(new SlideAdapter());
        // The pager fills the whole frame, and the adapter is set before any slide exists, so the
        // pager starts with zero pages.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSlides(List<Slide> newSlides) {
        // newSlides must not be null, because addAll throws on a null list; new slides are
        // appended, so the positions of earlier slides do not change.
        slides.addAll(newSlides);
        pager.getAdapter().notifyDataSetChanged();
    }

    public void removeAllSlides() {
        slides.clear();
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate pages, so clearing or adding slides changes the pages on screen.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Slide slide = slides.get(position);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The radius comes from the slide: an imageCorner of 16 rounds each corner by
                    // 16 pixels, and the clip set next makes the picture follow this outline.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), slide.getImageCorner());
                }
            });
            imageView.setClipToOutline(true);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // There is no AdapterView here, so the parent argument is null; the id
                    // argument carries the slide's own id, and the position argument carries the
                    // page index.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(null, view, position, slide.getId());
                }
            });
            container.addView(imageView);
            Glide.with(getContext()).load(slide.getImageUrl()).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
