/*
 * Picks one of three fixed aspect ratios, either from a stored label or as the nearest match to a
 * width and height. Ratios are compared as logarithms, so 2:1 and 1:2 are equally far from 1:1.
 */
package com.daldario.zongzi.media

enum class AspectRatio(val widthFactor: Double, val heightFactor: Double, val value: String) {
    _16_9(16.0, 9.0, "_16_9"),
    _1_1(1.0, 1.0, "_1_1"),
    _9_16(9.0, 16.0, "_9_16");

    private val ratio = widthFactor / heightFactor

    private val logRatio = Math.log(ratio)

    companion object {
        fun fromLabel(label: String?): AspectRatio {
            // A null or unknown label falls back to _16_9.
            return values().firstOrNull { label == it.value } ?: _16_9
        }

        // Example: 1080x1920 gives log(0.5625), which matches _9_16 exactly. Only a strictly
        // smaller distance replaces the current pick, so ties keep the earlier entry. A zero
        // height gives an infinite or NaN ratio, no distance compares smaller, and the result is
        // _16_9.
        fun closest(width: Int, height: Int): AspectRatio {
            val logTargetRatio = Math.log(width.toDouble() / height)

            var closest = values()[0]
            var closestDistance = Math.abs(logTargetRatio - closest.logRatio)

            for (i in 1 until values().size) {
                val candidate = values()[i]
                val distance = Math.abs(logTargetRatio - candidate.logRatio)
                if (closestDistance > distance) {
                    closestDistance = distance
                    closest = candidate
                }
            }

            return closest
        }
    }
}
