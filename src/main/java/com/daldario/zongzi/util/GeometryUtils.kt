/*
 * Tests whether two Shapes overlap, reading their eight corner values as four x,y points. They
 * overlap when either shape holds a corner of the other, or when an edge of one crosses an edge of
 * the other. intersects runs these checks in that order and stops at the first true.
 */
package com.daldario.zongzi.util

import com.daldario.zongzi.font.shape.Shape

fun Shape.contains(other: Shape): Boolean {
  val corners = other.corners
  return contains(corners[0], corners[1]) ||
      contains(corners[2], corners[3]) ||
      contains(corners[4], corners[5]) ||
      contains(corners[6], corners[7])
}

fun Shape.cross(other: Shape): Boolean {
  return segmentsOf(this).any { me -> segmentsOf(other).any { him -> me.intersects(him) } }
}

fun Shape.intersects(other: Shape): Boolean {
  return contains(other) || other.contains(this) || cross(other)
}

private fun segmentsOf(shape: Shape): Array<Segment> {
  val corners = shape.corners
  // Edges join the first and last points to the second and third, so the first and last points are
  // treated as opposite corners.
  return arrayOf(
    Segment(corners[0], corners[1], corners[2], corners[3]),
    Segment(corners[0], corners[1], corners[4], corners[5]),
    Segment(corners[6], corners[7], corners[2], corners[3]),
    Segment(corners[6], corners[7], corners[4], corners[5])
  )
}
