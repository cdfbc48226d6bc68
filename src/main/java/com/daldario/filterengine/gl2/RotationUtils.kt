/*
 * Rotation helpers: "sideways" means an odd multiple of 90, such as -90 or 270.
 */
package com.daldario.filterengine.gl2

object RotationUtils {
fun isUpright(degree: Int) = degree % 180 == 0
fun isSideways(degree: Int) = (degree + 90) % 180 == 0

//normalize angle to this range [0, 360)
fun normalizeAngle(degree: Int): Int {
    // -90 % 360 is -90; adding 360 gives 270, and the final modulo leaves it at 270.
    return ((degree % 360) + 360) % 360
}
}
