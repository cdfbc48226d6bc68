package com.daldario.filterengine.config

/**
 * Type of FilterConfig.defaultUniform, which stays null when the JSON lacks that key.
 */
class DefaultUniform {
  val offsets: FloatArray?
    get() = throw NullPointerException()

  val strength: Float?
    get() = throw NullPointerException()

  val colors: FloatArray?
    get() = throw NullPointerException()

  val matrix: FloatArray?
    get() = throw NullPointerException()

  val scale: Float?
    get() = throw NullPointerException()
}
