/*
 * Stand-in for AOSP PhoneCommon's AnimationListenerAdapter (no registry serves that library): an
 * Animation.AnimationListener whose methods do nothing, so users override only the ones they need.
 */
package com.android.phone.common.animation;

import android.view.animation.Animation;

public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
