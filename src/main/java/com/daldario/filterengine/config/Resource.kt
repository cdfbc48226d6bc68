/*
 * Gson-mapped resource entry: id, type, path, size and window settings, plus a mipmap flag that
 * defaults to off.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class Resource {
  @SerializedName("mipmap")
  val mipmap: Boolean = false

  @SerializedName("id")
  val id: String = ""

  @SerializedName("type")
  val type: String = ""

  /**
   * Stays -1 when the JSON gives no width, and height does the same.
   */
  @SerializedName("width")
  val width: Int = -1

  @SerializedName("height")
  val height: Int = -1

  @SerializedName("path")
  val path: String = ""

  @SerializedName("windowSize")
  val windowSize: Int = 1

  companion object
}
