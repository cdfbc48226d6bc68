/*
 * Orders clips by first trim value, and breaks ties by putting the lower lane first.
 */
package com.daldario.zongzi.clip

internal object ClipStartComparator : Comparator<Clip> {
    override fun compare(left: Clip, right: Clip): Int {
        if (left.trim.first != right.trim.first) {
            return (left.trim.first - right.trim.first).toInt()
        } else {
            return left.lane - right.lane
        }
    }

}
