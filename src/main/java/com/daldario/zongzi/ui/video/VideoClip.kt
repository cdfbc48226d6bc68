package com.daldario.zongzi.ui.video

/**
 * A range of a video file as the edit screen opens it: start and end in ms of the source, width
 * and height as the video is shown, duration the length of the range.
 */
data class VideoClip(
    val sourcePath: String,
    val start: Long,
    val end: Long,
    val width: Int,
    val height: Int,
    val duration: Long
)
