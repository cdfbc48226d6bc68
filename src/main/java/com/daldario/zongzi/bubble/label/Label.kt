/*
 * Defines a positioned, hit-testable text item that is drawn through an attached environment and
 * converts to a stored TextElement.
 */
package com.daldario.zongzi.bubble.label

import com.daldario.zongzi.font.shape.Shape
import com.daldario.zongzi.entity.element.TextElement

interface Label : Shape {
  var x: Float
  var y: Float

  val text: String?

  fun attach(env: LabelEnvironment)
  fun draw()

  fun toElement(): TextElement
}
