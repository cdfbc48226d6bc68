/*
 * Gives empty repeat and start callbacks, so a subclass needs to implement only onAnimationEnd.
 */
package com.daldario.zongzi.util

import android.view.animation.Animation

abstract class AnimationListenerAdapter : Animation.AnimationListener {
  override fun onAnimationRepeat(animation: Animation?) {}

  override fun onAnimationStart(animation: Animation?) {}
}
