/*
 * A workflow step input made of an index plus pin and resource strings, mapped by Gson.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class NodeInput {
  @SerializedName("index")
  val index: Int = 0

  @SerializedName("pin")
  val pin: String = ""

  @SerializedName("resource")
  val resource: String = ""
}
