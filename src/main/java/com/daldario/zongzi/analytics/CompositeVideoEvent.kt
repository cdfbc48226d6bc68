/*
 * Reports a finished video composite as one tracking event. report builds a fixed set of key/value
 * pairs from the project's first asset, its timeline and the global composite size, then hands
 * them to EventReporter.sendEvent, which drops any pair whose value is null or empty. All keys and
 * fixed values are resource strings read once, when the object is first used.
 */
package com.daldario.zongzi.analytics

import com.daldario.zongzi.R
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.video.CompositeSizeSettings

object CompositeVideoEvent : EventReporter() {

    private val compositeVideoEventName = getResourceString(R.string.event_name_composite_video)

    private val durationKey = getResourceString(R.string.key_video_duration)

    private val sizeKey = getResourceString(R.string.key_video_size)

    private val bubblesKey = getResourceString(R.string.key_used_bubbles)

    private val filtersKey = getResourceString(R.string.key_used_filters)

    private val bordersKey = getResourceString(R.string.key_used_borders)

    private val moduleNameKey = getResourceString(R.string.key_module_name)

    private val audioPredictKey = getResourceString(R.string.key_used_audio_predict)

    private val moduleNameValue = getResourceString(R.string.value_module_name)

    fun report(project: Project, audioPredict: Boolean) {
        sendEvent(compositeVideoEventName, buildParams(project, audioPredict))
    }

    private fun buildParams(project: Project, audioPredict: Boolean): Array<Pair<String, String?>> {
        // Requires the project to have at least one asset, with a non-null first entry; otherwise
        // this throws.
        val asset: Asset = project.assets[0]!!
        val timeline = project.timelineOrThrow
        // Integer division truncates, so a duration of 65432 becomes "65".
        val duration: String = (asset.duration / 1000).toInt().toString()
        // A composite size of 720 gives "720P".
        val size = CompositeSizeSettings.compositeSize.toString() + "P"
        // names of the used bubbles, most frequently used first
        val bubbles = timeline.clips
                .asSequence()
                .groupBy { it.element.originalStyle }
                .map { it.key to it.value.size }
                .sortedByDescending { it.second }
                .joinToString(",") { it.first!! }
        val filters = asset.thumbnailOrNull
        val borders = asset.mimeType
        // Pairs whose value is null or empty are removed in sendEvent, so such keys are simply
        // absent from the event.
        return arrayOf(
                durationKey to duration,
                sizeKey to size,
                bubblesKey to bubbles,
                filtersKey to filters,
                bordersKey to borders,
                moduleNameKey to moduleNameValue,
                audioPredictKey to booleanText(audioPredict)
        )
    }

}
