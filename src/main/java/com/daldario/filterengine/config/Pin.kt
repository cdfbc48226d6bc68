/*
 * A pin with an id, where requireSize stays true unless the JSON sets it false.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class Pin {
  @SerializedName("id")
  val id: String = "";

  @SerializedName("requireSize")
  val requireSize: Boolean = true;
}
