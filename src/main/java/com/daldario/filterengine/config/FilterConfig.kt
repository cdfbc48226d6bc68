/*
 * Root object of a filter JSON: nodes, resources, workflow steps and optional default uniforms,
 * with absent lists left empty.
 */
package com.daldario.filterengine.config

import com.google.gson.annotations.SerializedName

class FilterConfig {
  @SerializedName("nodes")
  val nodes: List<Node> = listOf()

  @SerializedName("resources")
  val resources: List<Resource> = listOf()

  @SerializedName("workflow")
  val workflow: List<WorkflowStep> = listOf()

  @SerializedName("defaultUniform")
  val defaultUniform: DefaultUniform? = null

  /**
   * Assigned by loadFromUri, so reading it on a config built by parseJson alone throws
   * UninitializedPropertyAccessException.
   */
  lateinit var baseFolder: String

  companion object
}
