/*
 * Supplies what a label needs from its host: the canvas to draw on, its pixel size, and an Android
 * Context for resources.
 */
package com.daldario.zongzi.bubble.label

import android.content.Context
import android.graphics.Canvas

interface LabelEnvironment {
  val canvas: Canvas

  val canvasWidth: Int

  val canvasHeight: Int

  val currentContext: Context
}
