/*
 * Implements every Animator.AnimatorListener callback with an empty body, so open subclasses
 * override only the events they need.
 */
package com.fenletor.gobot_temi.other

import android.animation.Animator

open class AnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
