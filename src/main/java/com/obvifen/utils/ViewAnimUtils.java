package com.obvifen.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Makes a view flash (fade out and in again, without end) and stops it. Callers use two names for
 * each action: startFlashing/startFlash and stopAnimation/stopFlash.
 */
public class ViewAnimUtils {

    /**
     * @param duration milliseconds of one fade
     */
    public static void startFlashing(View view, int duration) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public static void stopAnimation(View view) {
        view.clearAnimation();
    }

    public static void startFlash(View view, int duration) {
        startFlashing(view, duration);
    }

    public static void stopFlash(View view) {
        stopAnimation(view);
    }
}
