/*
 * Tests whether two line segments meet. It writes each line as ax+by+c=0, solves for the crossing
 * point, then checks that the point lies within both segments' x and y ranges, endpoints included.
 */
package com.daldario.zongzi.util

class Segment(
  private val x1: Float,
  private val y1: Float,
  private val x2: Float,
  private val y2: Float
) {
  fun intersects(other: Segment): Boolean {
    val a = y2 - y1
    val b = x1 - x2
    val c = x2 * y1 - x1 * y2

    val anotherA = other.y2 - other.y1
    val anotherB = other.x1 - other.x2
    val anotherC = other.x2 * other.y1 - other.x1 * other.y2
    val denominator = a * anotherB - anotherA * b
    // Parallel or collinear segments give a zero denominator and count as not meeting, even when
    // they overlap.
    if (denominator == 0f) {
      return false
    } else {
      val crossX = (b * anotherC - anotherB * c) / denominator
      val crossY = (c * anotherA - anotherC * a) / denominator
      return (crossX - x1) * (crossX - x2) <= 0 &&
        (crossX - other.x1) * (crossX - other.x2) <= 0 &&
        (crossY - y1) * (crossY - y2) <= 0 &&
        (crossY - other.y1) * (crossY - other.y2) <= 0
    }
  }
}
