/*
 * A node's set of boolean switches, mapped by Gson from its uniform object, where each key left
 * out of the JSON keeps the default declared here. Only the two source image transform switches
 * start on, so a node gets them unless its JSON sets them false, while every other switch must be
 * turned on explicitly.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class UniformOptions {
  @SerializedName("background")
  val background: Boolean = false

  /**
   * Defaults to true, so the JSON must give false to turn it off.
   */
  @SerializedName("sourceImageTransform")
  val sourceImageTransform: Boolean = true

  @SerializedName("inverseSourceImageTransform")
  val inverseSourceImageTransform: Boolean = true

  @SerializedName("resolution")
  val resolution: Boolean = false

  @SerializedName("targetResolution")
  val targetResolution: Boolean = false

  @SerializedName("strength")
  val strength: Boolean = false

  @SerializedName("date")
  val date: Boolean = false

  @SerializedName("time")
  val time: Boolean = false

  @SerializedName("timestamp")
  val timestamp: Boolean = false

  @SerializedName("imageDate")
  val imageDate: Boolean = false

  @SerializedName("imageTime")
  val imageTime: Boolean = false

  @SerializedName("renderTime")
  val renderTime: Boolean = false

  @SerializedName("randomSeed")
  val randomSeed: Boolean = false

  @SerializedName("frameIndex")
  val frameIndex: Boolean = false

  @SerializedName("cursorPosition")
  val cursorPosition: Boolean = false

  @SerializedName("currentGesturePosition")
  val currentGesturePosition: Boolean = false

  @SerializedName("currentGestureScale")
  val currentGestureScale: Boolean = false

  @SerializedName("totalGesturePosition")
  val totalGesturePosition: Boolean = false

  @SerializedName("totalGestureScale")
  val totalGestureScale: Boolean = false
}
