package com.daldario.zongzi.clip

/**
 * Ties a type to the TimeSource subtype of its clips.
 */
interface Timed<T: TimeSource> {
    val clips: List<T>
}
