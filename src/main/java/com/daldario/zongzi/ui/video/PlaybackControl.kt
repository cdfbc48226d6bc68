package com.daldario.zongzi.ui.video

import com.daldario.zongzi.affect.AffectItem

/**
 * What the filter and border scenes drive on the edit screen's preview.
 */
interface PlaybackControl {
    fun play()

    fun pause()

    /** Sets a border (a package loaded by AffectManager) as the preview's main stage. */
    fun setAffect(affect: AffectItem)

    /** Previews a filter (a package loaded by AffectManager) over the video. */
    fun previewAffect(affect: AffectItem)

    /** The filter's intensity, 0 to the item's progressMax. */
    fun setIntensity(intensity: Float)
}
