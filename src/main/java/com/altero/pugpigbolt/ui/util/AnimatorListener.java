package com.altero.pugpigbolt.ui.util;

import android.animation.Animator;

/**
 * Reduces the animator callbacks to one: onAnimationFinish, when the animation ends or is
 * cancelled.
 */
public abstract class AnimatorListener implements Animator.AnimatorListener {

    /**
     * Called once per run. An Android animator that is cancelled also reports its end, so the
     * cancel callback stays empty.
     */
    public abstract void onAnimationFinish();

    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) { onAnimationFinish(); }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}
}
