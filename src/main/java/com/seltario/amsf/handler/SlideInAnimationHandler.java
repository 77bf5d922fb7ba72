/*
 * Runs one ObjectAnimator per sub action item, staggered in steps of 30 ms: opening starts from
 * the first item, closing from the last. All animations last 300 ms, so the one with the longest
 * delay ends last, and only that one gets the LastAnimationListener. When an item's own animation
 * ends, its view is restored through the base class. The animating flag lives in this class and is
 * set true at the start of either run.
 */
package com.seltario.amsf.handler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.animation.MenuAnimationHandler;

/**
 * Slides the sub action buttons up into their places when the menu opens, and down out of sight when it closes.
 */
public class SlideInAnimationHandler extends MenuAnimationHandler {

    /**
     * Animation length in ms, the delay step between items in ms, and the slide distance in
     * pixels.
     */
    private static final int DURATION = 300;
    private static final int LAG_BETWEEN_ITEMS = 30;
    private static final int DISTANCE = 300;
    private boolean animating = false;

    @Override
    public void animateMenuOpening(Point center) {
        super.animateMenuOpening(center);
        setAnimating(true);
        Animator lastAnimation = null;
        for (int i = 0; i < menu.getSubActionItems().size(); i++) {
            final FloatingActionMenu.Item item = menu.getSubActionItems().get(i);
            // the menu has put the view on the centre; slide it from below up to its own place
            float toX = item.x + item.width / 2 - center.x;
            float toY = item.y + item.height / 2 - center.y;
            // With the centre at x 200 and an item whose x is 100 and width 40, toX is 100 + 20 -
            // 200 = -80, so the view sits 80 pixels left of the centre.
            item.view.setTranslationX(toX);
            // Only Y is animated: X is set at once, and Y starts DISTANCE below the item's place
            // with the view fully transparent, then rises while fading in.
            item.view.setTranslationY(toY + DISTANCE);
            item.view.setAlpha(0);
            ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(item.view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, toY),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1));
            animation.setDuration(DURATION);
            animation.setInterpolator(new DecelerateInterpolator());
            // Opening delays grow with the index, 0, 30, 60 and 90 ms for four items, so the last
            // item ends last.
            animation.setStartDelay(i * LAG_BETWEEN_ITEMS);
            animation.addListener(restoreListener(item, ActionType.OPENING));
            animation.start();
            lastAnimation = animation;
        }
        // With no items no animation runs, so the flag is cleared here directly.
        if (lastAnimation != null) lastAnimation.addListener(new LastAnimationListener());
        else setAnimating(false);
    }

    @Override
    public void animateMenuClosing(Point center) {
        super.animateMenuClosing(center);
        setAnimating(true);
        Animator lastAnimation = null;
        for (int i = 0; i < menu.getSubActionItems().size(); i++) {
            final FloatingActionMenu.Item item = menu.getSubActionItems().get(i);
            // The closing target is absolute: each view falls to DISTANCE below the position it is
            // laid out at and fades out, while X stays where it is.
            ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(item.view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, DISTANCE),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            animation.setDuration(DURATION);
            animation.setInterpolator(new AccelerateInterpolator());
            // This is the reverse stagger: with four items, item 0 waits 90 ms and item 3 waits
            // none, so item 0 finishes last at 390 ms.
            animation.setStartDelay((menu.getSubActionItems().size() - 1 - i) * LAG_BETWEEN_ITEMS);
            animation.addListener(restoreListener(item, ActionType.CLOSING));
            animation.start();
            if (i == 0) lastAnimation = animation; // the first item starts last
        }
        if (lastAnimation != null) lastAnimation.addListener(new LastAnimationListener());
        else setAnimating(false);
    }

    private Animator.AnimatorListener restoreListener(final FloatingActionMenu.Item item, final ActionType actionType) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                restoreSubActionViewAfterAnimation(item, actionType);
            }
        };
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
