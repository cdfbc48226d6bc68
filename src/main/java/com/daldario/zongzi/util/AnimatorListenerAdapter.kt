/*
 * Supplies empty cancel, repeat and start callbacks, so a subclass implements only onAnimationEnd.
 */
package com.daldario.zongzi.util

import android.animation.Animator

abstract class AnimatorListenerAdapter : Animator.AnimatorListener {
  override fun onAnimationCancel(animation: Animator) {}

  override fun onAnimationRepeat(animation: Animator) {}

  override fun onAnimationStart(animation: Animator) {}
}
