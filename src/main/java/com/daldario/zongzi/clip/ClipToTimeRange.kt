/*
 * Maps a clip to its first time and to one past its last, which are the points where segments
 * split.
 */
package com.daldario.zongzi.clip

internal object ClipToTimeRange : (Clip) -> Sequence<Long> {
    override fun invoke(clip: Clip): Sequence<Long> {
        return sequenceOf(
            clip.trim.first,
            clip.trim.last + 1
        )
    }
}
