/*
 * Holds the clips placed across trackCount lanes, plus a list of segments that cuts time at every
 * clip boundary. Adding, removing or replacing clips goes through refresh, and so does any change
 * fired by a held clip. refresh re-sorts the clips, rebuilds the segments and then fires the
 * track's own listeners. A new clip takes its lane from the segment table. The snap, gap and
 * insert helpers look for neighbours in the same lane within the sorted list.
 */
package com.daldario.zongzi.clip

import android.util.SparseArray
import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.bubble.label.TextLabel
import com.daldario.zongzi.timeline.Clip as TimelineClip
import com.daldario.zongzi.timeline.Timeline
import timber.log.Timber
import java.util.UUID

class ClipTrack(
    val trackCount: Int
) : Timed<Clip>, Observable<ClipTrack> {

    /**
     * Only rebuildSegments sorts this list, by start and then by lane. The neighbour searches
     * below rely on that order when they use firstOrNull and lastOrNull.
     */
    override val clips: MutableList<Clip> = mutableListOf()

    /**
     * Empty until the first rebuild. After that the segments always cover Long.MIN_VALUE through
     * Long.MAX_VALUE - 1.
     */
    private val segments = mutableListOf<Segment>()

    private val listeners = TriggerSet<ClipTrack>()

    /**
     * A single stored instance, so that removeClip can unregister the exact callback that was
     * registered.
     */
    private val clipChangeListener: (Clip) -> Unit = { refresh() }

    /**
     * Clip ids are not carried over, and fromTimeline assigns fresh UUIDs.
     */
    fun toData(): Timeline {
        return Timeline(
            trackCount = trackCount,
            clips = clips.map { TimelineClip(it.lane, it.start(), it.end, it.sprite.toElement()) }
        )
    }

    fun addClip(trim: LongRange, sprite: Label): Clip? {
        // Trims that span fewer than 500 are refused. 0..499 spans 499 and returns null, while
        // 0..500 is accepted.
        if (trim.last - trim.first < 500) {
            return null
        }
        val lane = findFreeLane(trim)
        if (lane < 0) return null

        return Clip(
            id = UUID.randomUUID().toString(),
            lane = lane,
            trim = trim,
            sprite = sprite
        ).apply {
            // The clip is listed and its callback registered before refresh, so the rebuilt
            // segments and the fired change both include it.
            addChangeCallback(clipChangeListener)
            clips.add(this)
        }.also { refresh() }
    }

    fun removeClip(clip: Clip) {
        clip.removeChangeCallback(clipChangeListener)
        clips.remove(clip)
        refresh()
    }

    private fun segmentsIn(range: LongRange) =
        segments.filter { it.trim.overlaps(range) }

    /**
     * Returns null only before segments exist. After that, a time outside every segment, such as
     * Long.MAX_VALUE, throws.
     */
    fun findSegmentAt(time: Long): Segment? {
        if (segments.isEmpty()) {
            return null
        }
        return segments.firstOrNull { it.trim.contains(time) } ?: throw IllegalStateException(
            "Could not find the segment at time : $time"
        )
    }

    // First lane that is free in every segment overlapping the range, or -1 if there is none.
    private fun findFreeLane(
        range: LongRange
    ): Int {
        val segs = segmentsIn(range)
        if (segs.isEmpty()) return 0

        // Example with trackCount 3: one overlapping segment uses lane 0 and another uses lane 1.
        // The free lists are [1, 2] and [0, 2], so lane 2 is the first lane in both.
        val testRange = 0 until trackCount
        val freeLanes = segs.map { it.sprites.let { spritesArray -> testRange.filter { spritesArray?.get(it) == null } } }
        if (freeLanes.isEmpty()) return 0
        val first = freeLanes.first()
        val result = first.find { lane -> freeLanes.all { lane in it } }
        return result ?: -1
    }

    private fun <E> SparseArray<E>.putAt(
        index: Int,
        e: E
    ) {
        this.put(index, e)
    }

    /**
     * Both ends are inclusive, so 0..499 and 499..600 overlap, while 0..499 and 500..600 do not.
     */
    private fun LongRange.overlaps(other: LongRange) =
        this.first <= other.last && this.last >= other.first

    /**
     * Gives the bounds a dragged edge may reach while the clip keeps at least 500. Take clip
     * 1000..1999 whose next same-lane clip starts at 3000: the end may go from 1500 to 2999. If
     * the previous clip ends at 799, the start may go from 800 to 1499.
     */
    fun findFreeRange(clip: Clip, forward: Boolean): LongRange {
        if (forward) {
            return LongRange(
                clip.trim.first + 500,
                clips.firstOrNull {
                    it.lane == clip.lane && it.trim.first > clip.trim.last
                }?.let {
                    it.trim.first - 1
                } ?: Long.MAX_VALUE
            )
        } else {
            return LongRange(
                clips.lastOrNull {
                    it.lane == clip.lane && it.trim.last < clip.trim.first
                }?.let {
                    it.trim.last + 1
                } ?: 0,
                clip.trim.last - 500
            )
        }
    }

    /**
     * Gives the open gap around the clip in its lane. It runs from one past the previous clip's
     * end, or 0, to one before the next clip's start, or Long.MAX_VALUE.
     */
    fun getGapRange(clip: Clip): LongRange {
        return LongRange(
            clips.lastOrNull {
                it.lane == clip.lane && it.trim.last < clip.trim.first
            }?.let {
                it.trim.last + 1
            } ?: 0,
            clips.firstOrNull {
                it.lane == clip.lane && it.trim.first > clip.trim.last
            }?.let {
                it.trim.first - 1
            } ?: Long.MAX_VALUE
        )
    }

    /**
     * A time inside a same-lane clip is refused unless it falls in the clip's last 100. For clip
     * 1000..1999, time 1899 is refused and 1950 is allowed.
     */
    fun findInsertTimes(lane: Int, time: Long, defaultClipLen: Long): Pair<Long, Long>? {
        clips.firstOrNull {
            it.lane == lane && isBetween(time, it.start(), it.end - 100)
        }?.let {
            Timber.d("can't Insert Here $time ${it.trim}")
            return null
        }

        // The start snaps to one past any clip end within 100, so 1950 becomes 2000 in that
        // example.
        val start = findNearestEdge(
            lane,
            time,
            false
        )
        // When no later clip is on the lane, defaultClipLen itself becomes the end time; it is not
        // added to start.
        val times = start to (findClipAt(lane, time, true)?.let {
            it.start() - 1
        } ?: defaultClipLen)
        if (times.second - times.first < 500) {
            return null
        }
        Timber.d("getInsertingReferenceTime $times")
        return times
    }

    private fun isBetween(time: Long, first: Long, last: Long): Boolean {
        return (first <= time) && (last >= time)
    }

    /**
     * With end false, matches a clip whose last value lies within 100 of time and returns last +
     * 1. With end true, matches a first value and returns first - 1. With no match, returns time
     * unchanged.
     */
    private fun findNearestEdge(
        lane: Int,
        time: Long,
        end: Boolean,
        excluding: Clip? = null
    ): Long {
        return clips.firstOrNull {
            excluding != it && it.lane == lane && (time - 100..time + 100).contains(
                if (end) {
                    it.trim.first
                } else {
                    it.trim.last
                }
            )
        }?.trim?.let {
            if (end) {
                it.first - 1
            } else {
                it.last + 1
            }
        } ?: time
    }

    private fun findClipAt(lane: Int, time: Long, next: Boolean): TimeSource? {
        return if (next) {
            clips.firstOrNull {
                it.lane == lane && it.trim.first > time
            }

        } else {
            clips.lastOrNull {
                it.lane == lane && it.trim.last < time
            }
        }
    }

    fun canInsertAt(lane: Int, time: Long, defaultClipLen: Long): Boolean {
        return findInsertTimes(lane, time, defaultClipLen) != null
    }

    fun tryToMoveHere(clip: Clip, targetTrim: LongRange): LongRange? {
        var trim = targetTrim
        // Start snapping comes first: target 2040..3040 next to a clip ending at 1999 becomes
        // 2000..3000.
        val startSnapTime = findNearestEdge(clip.lane, trim.first, end = false, excluding = clip)
        Timber.d("tryToMoveHere, startSnapTime = $startSnapTime")
        // If the start did not snap, the end is snapped and the whole range shifts with it. Target
        // 2500..3050 next to a clip starting at 3100 becomes 2549..3099.
        if (startSnapTime != trim.first) {
            trim = LongRange(startSnapTime, trim.last - trim.first + startSnapTime)
        } else {
            val endSnapTime = findNearestEdge(clip.lane, trim.last, end = true, excluding = clip)
            trim = LongRange(trim.first - targetTrim.last + endSnapTime, endSnapTime)
        }
        // Compared against the other clips of its lane, and negative starts are refused.
        if (clips.any { it != clip && it.lane == clip.lane && (it.trim.contains(trim.first) || it.trim.contains(trim.last) || trim.contains(it.trim.first) || trim.contains(it.trim.last)) } || trim.first < 0) {
            return null
        }
        return trim
    }

    fun notifyChange(t: ClipTrack) {
        listeners.fire(t)
    }

    fun addChangeCallback(trigger: (ClipTrack) -> Unit) {
        listeners.addTrigger(trigger)
    }

    /**
     * Only registers the callback. The clips must already be in clips, as fromTimeline arranges.
     */
    fun attachListeners(list: List<Clip>) {
        list.forEach { it.addChangeCallback(clipChangeListener) }
    }

    /**
     * Segments are rebuilt before listeners fire, so the listeners see the new layout.
     */
    private fun refresh() {
        rebuildSegments()
        notifyChange(this)
    }

    /**
     * Pairs that span fewer than 500 are dropped. Every kept clip goes to lane 0, whatever its
     * times.
     */
    fun replaceClips(newClips: Sequence<Pair<TextLabel, LongRange>>) {
        this.clips.clear()
        this.clips.addAll(
            newClips.filter {
                it.second.last - it.second.first >= 500L
            }.map {
                Clip(
                    id = UUID.randomUUID().toString(),
                    lane = 0,
                    trim = it.second,
                    sprite = it.first
                ).apply {
                    addChangeCallback(clipChangeListener)
                }
            }.asIterable()
        )
        refresh()
    }

    // Splits the timeline at every clip boundary and records which sprite occupies each lane.
    private fun rebuildSegments() {
        segments.clear()
        clips.sortWith(
            ClipStartComparator
        )
        // Example: clips 0..999 on lane 0 and 500..1499 on lane 1 produce segments MIN..-1,
        // 0..499, 500..999, 1000..1499 and 1500..MAX-1. Both lanes are filled in 500..999.
        val newSegments = clips.asSequence()
            .flatMap(ClipToTimeRange)
            .plusElement(Long.MIN_VALUE)
            .plusElement(Long.MAX_VALUE)
            .distinct()
            .sorted()
            .zipWithNext(RangeFromBounds)
            .map { range ->
                val spritesArray: SparseArray<Label> = SparseArray()
                // A clip fills every segment it overlaps. If two clips share a lane and a segment,
                // the one later in start order replaces the earlier.
                clips
                    .filter { c -> range.overlaps(c.trim) }
                    .forEach { c ->
                        spritesArray.putAt(
                            c.lane,
                            c.sprite
                        )
                    }
                Segment(
                    trim = range,
                    sprites = spritesArray
                )
            }
        segments.addAll(newSegments.toList())

    }

    companion object {
        /**
         * Lanes come from trackIndex, and trims run inclusively from start() to trimOut. Segments
         * are rebuilt without firing listeners.
         */
        fun fromTimeline(timeline: Timeline): ClipTrack {
            val list = timeline.clips.map { timelineClip ->
                Clip(
                    id = UUID.randomUUID().toString(),
                    lane = timelineClip.trackIndex,
                    trim = timelineClip.start()..timelineClip.trimOut,
                    sprite = TextLabel().apply {
                        load(timelineClip.element, true)
                    }
                )
            }
            return ClipTrack(
                trackCount = timeline.trackCount

            ).apply {
                clips.addAll(list)
                attachListeners(list)
                rebuildSegments()
            }
        }
    }
}
