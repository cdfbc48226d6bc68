/*
 * Gson-mapped optional uniform defaults: two float scalars and three float arrays, each left null
 * when its JSON key is absent.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class DefaultUniform {
  @SerializedName("offsets")
  val offsets: FloatArray? = null

  @SerializedName("strength")
  val strength: Float? = null

  @SerializedName("colors")
  val colors: FloatArray? = null

  @SerializedName("matrix")
  val matrix: FloatArray? = null

  @SerializedName("scale")
  val scale: Float? = null
}
