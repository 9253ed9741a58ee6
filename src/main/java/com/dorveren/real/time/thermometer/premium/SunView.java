/*
 * Draws the sun drawable on a square view and slides it down with a linear, endlessly repeating
 * 30-second animator. The animator runs only while the view is attached: attaching records this
 * view in sunLayoutView and starts the animator, and detaching cancels it.
 */
package com.dorveren.real.time.thermometer.premium;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

/**
 * An animated background panel with a sun: a square of the given width that moves down over the
 * given height in a loop while it is on screen.
 */
public class SunView extends View {

    /**
     * The panel whose background the barometer turns to cloud or moon: the last one put on screen,
     * or the newest while none is.
     */
    static View sunLayoutView;

    /**
     * One animator per view, created with it and reused across each attach and detach.
     */
    private final ObjectAnimator animator;

    public SunView(Context context, int width, int height) {
        super(context);
        // Both sides use width, so the view is square whatever height is; height only sets where
        // the movement ends.
        setLayoutParams(new ViewGroup.LayoutParams(width, width));
        setBackgroundResource(R.drawable.sun);
        // Starting at -width puts the square fully above its start; for example, width 200 and
        // height 1000 move it from -200 to 1000 pixels, 1200 pixels in 30 s, or 40 pixels a
        // second.
        animator = ObjectAnimator.ofFloat(this, "translationY", -width, height);
        animator.setDuration(30000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        sunLayoutView = this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sunLayoutView = this;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling ends the infinite repeat while the view is off screen; the next attach starts
        // it again from -width.
        animator.cancel();
        super.onDetachedFromWindow();
    }
}
