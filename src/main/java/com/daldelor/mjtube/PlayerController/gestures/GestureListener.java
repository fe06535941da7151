/*
 * Turns raw touches on the player into callbacks through a GestureDetector, which receives every
 * event in onTouch. A drag picks its direction once, on its first scroll, and keeps it until the
 * finger lifts or the gesture is cancelled. onTouch then clears the direction and reports
 * onScrollEnd. Subclasses supply what each callback does.
 */
package com.daldelor.mjtube.PlayerController.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells the gestures on the player: a tap, a vertical drag on the left half (brightness) or the
 * right half (volume), a horizontal drag (seek) and its end, and swipes.
 */
public abstract class GestureListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private static final int HORIZONTAL = 1, VERTICAL = 2;
    private final GestureDetector mDetector;
    private final View mView;
    /** 0 until a drag picks its direction, then HORIZONTAL or VERTICAL until the finger lifts. */
    private int mDragDirection;

    public GestureListener(Context context, View view) {
        mView = view;
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls, taps and
                // flings for the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float totalX = e2.getX() - e1.getX();
                if (mDragDirection == 0) {
                    // The direction compares the total movement since the finger went down. For
                    // example, 30 px across and 10 px down on the first scroll makes the whole
                    // drag horizontal.
                    mDragDirection = Math.abs(totalX) > Math.abs(e2.getY() - e1.getY()) ? HORIZONTAL : VERTICAL;
                }
                if (mDragDirection == HORIZONTAL) {
                    // A horizontal drag gets the total distance since the down event, not the step
                    // since the last event.
                    onHorizontalScroll(e2, totalX);
                } else if (e1.getX() < mView.getWidth() / 2f) {
                    // Brightness and volume get the step since the last event. distanceY is
                    // positive when the finger moves up, and the int cast drops fractions, so a
                    // 0.7 px step sends 0. The half of the view is chosen by where the drag began.
                    brightness((int) distanceY);
                } else {
                    volume((int) distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both the distance and the speed along the dominant axis must exceed 100. For
                    // example, diffX 150, diffY 40 and velocityX 800 px/s give onSwipeRight.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = mDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // This runs after the detector has handled the up event, so onScrollEnd follows any fling
        // callback. A plain tap never sets a direction, so it gets no onScrollEnd.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragDirection != 0) {
            mDragDirection = 0;
            onScrollEnd();
        }
        return handled;
    }

    public abstract void onTap();

    public abstract void brightness(int delta);

    public abstract void volume(int delta);

    public abstract void onHorizontalScroll(MotionEvent event, float delta);

    public abstract void onScrollEnd();

    public abstract void onSwipeTop();

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeBottom();
}
