/*
 * One node of the filter config: an id, a pin list, fragment and vertex strings, and uniform
 * switches, with absent keys keeping these defaults.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class Node {
  @SerializedName("id")
  val id: String = ""

  @SerializedName("pins")
  val pins: List<Pin> = listOf()

  @SerializedName("fragment")
  val fragment: String = ""

  @SerializedName("vertex")
  val vertex: String = ""

  @SerializedName("uniform")
  val uniform: UniformOptions = UniformOptions()

}
