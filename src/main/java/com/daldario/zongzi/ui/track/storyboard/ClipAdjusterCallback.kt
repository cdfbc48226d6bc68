/*
 * Contract through which clip views and trim handles report when a trim starts, changes and
 * finishes, and read the track, playhead, duration, parent size and time-to-pixel scale.
 */
package com.daldario.zongzi.ui.track.storyboard

import com.daldario.zongzi.clip.Clip
import com.daldario.zongzi.clip.ClipTrack

interface ClipAdjusterCallback {
    fun onTrimStarted(clip: Clip, view: Any)
    fun onTrimChanged(clip: Clip, view: Any)
    fun onTrimFinished(clip: Clip?)

    val board: ClipTrack?
    val currentTime: Long
    val duration: Long
    val parentHeight: Int
    val parentWidth: Int
    val millisToPixel: Float
}
