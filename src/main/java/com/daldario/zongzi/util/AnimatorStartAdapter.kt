/*
 * Supplies empty cancel, end and repeat callbacks, so a subclass implements only onAnimationStart.
 */
package com.daldario.zongzi.util

import android.animation.Animator

abstract class AnimatorStartAdapter : Animator.AnimatorListener {
  override fun onAnimationCancel(animation: Animator) {}

  override fun onAnimationEnd(animation: Animator) {}

  override fun onAnimationRepeat(animation: Animator) {}
}
