/*
 * Stores nullable text by string id.
 */
package com.daldario.zongzi.bubble.label

class ValueMap {
  private val entries = mutableMapOf<String, String?>()

  fun put(id: String, text: String?) {
    entries[id] = text
  }

  /**
   * A missing id and a stored null both return null.
   */
  operator fun get(id: String) = entries[id]
}
