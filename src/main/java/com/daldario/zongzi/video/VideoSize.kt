/*
 * Lists nine frame sizes, one for each aspect ratio and resolution pair, and looks one up by that
 * pair.
 */
package com.daldario.zongzi.video

import com.daldario.zongzi.media.AspectRatio

enum class VideoSize(
    val width: Int,
    val height: Int,
    val ratio: AspectRatio,
    val resolution: Int
) {
    _16_9_480P(854, 480, AspectRatio._16_9, 480),
    _9_16_480P(480, 854, AspectRatio._9_16, 480),
    _1_1_480P(480, 480, AspectRatio._1_1, 480),

    _16_9_720P(1280, 720, AspectRatio._16_9, 720),
    _9_16_720P(720, 1280, AspectRatio._9_16, 720),
    _1_1_720P(720, 720, AspectRatio._1_1, 720),

    _16_9_1080P(1920, 1080, AspectRatio._16_9, 1080),
    _9_16_1080P(1080, 1920, AspectRatio._9_16, 1080),
    _1_1_1080P(1080, 1080, AspectRatio._1_1, 1080);

    companion object {
        fun find(ratio: AspectRatio, resolution: Int): VideoSize {
            // Any pair with no entry falls back to 1280x720: for example, find(AspectRatio._1_1,
            // 600) returns _16_9_720P.
            return values().find { it.ratio == ratio && it.resolution == resolution } ?: _16_9_720P
        }
    }
}
