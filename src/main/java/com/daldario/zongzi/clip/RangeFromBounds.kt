/*
 * Joins two adjacent boundaries into an inclusive range that ends one before the second boundary.
 */
package com.daldario.zongzi.clip

internal object RangeFromBounds : (Long, Long) -> LongRange {
    override fun invoke(start: Long, end: Long): LongRange {
        return start..end - 1
    }
}
