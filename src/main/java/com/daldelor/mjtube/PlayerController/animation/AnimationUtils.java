package com.daldelor.mjtube.PlayerController.animation;

import android.view.View;

/**
 * Shows or hides a view with an animation.
 */
public class AnimationUtils {

    public enum Type { SCALE_AND_ALPHA }

    public static void animateView(View view, Type type, boolean enterOrExit, long duration) {
        animateView(view, type, enterOrExit, duration, 0);
    }

    /**
     * Entering makes the view visible and grows it in; exiting shrinks it out after the delay and
     * then makes it gone. A new call on the same view replaces the one running.
     */
    public static void animateView(final View view, Type type, boolean enterOrExit, long duration, long delay) {
        view.animate().cancel();
        if (enterOrExit) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            view.setScaleX(.8f);
            view.setScaleY(.8f);
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).setStartDelay(delay).start();
        } else {
            view.animate().alpha(0f).scaleX(.8f).scaleY(.8f).setDuration(duration).setStartDelay(delay)
                    .withEndAction(() -> view.setVisibility(View.GONE)).start();
        }
    }
}
