/*
 * Each constant builds a new Animation in animation(), and start() gives it the duration and runs
 * it on a view. NiftyDialogBuilder.show() calls start() on the dialog's root view.
 */
package com.raltanor.fancyhome.widget.effects;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Entrance animations of NiftyDialogBuilder.
 */
public enum Effectstype {
    Shake {
        @Override
        Animation animation() {
            // The view moves between -5% and +5% of its own width, with no vertical movement.
            Animation shake = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.05f,
                    Animation.RELATIVE_TO_SELF, 0.05f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            // Gives three sine cycles over the duration. The fraction goes below zero, so the
            // offset swings on both sides of the -5% start three times.
            shake.setInterpolator(new CycleInterpolator(3));
            return shake;
        }
    },
    SlideBottom {
        @Override
        Animation animation() {
            AnimationSet set = new AnimationSet(true);
            // The view starts one full view height below its place and slides up into it while its
            // alpha fades in from 0 to 1.
            set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0));
            set.addAnimation(new AlphaAnimation(0, 1));
            return set;
        }
    };

    abstract Animation animation();

    /**
     * Plays this effect on the view over duration milliseconds.
     */
    public void start(View view, long duration) {
        // A new Animation is built on every call, so no Animation object is reused between calls.
        Animation animation = animation();
        animation.setDuration(duration);
        view.startAnimation(animation);
    }
}
