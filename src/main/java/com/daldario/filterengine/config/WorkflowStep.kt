/*
 * One workflow entry: a node string, its inputs, and an output string that stays null when absent.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class WorkflowStep {
  @SerializedName("node")
  val node: String = ""

  @SerializedName("inputs")
  val inputs: List<NodeInput> = listOf()

  @SerializedName("output")
  val output: String? = null
}
