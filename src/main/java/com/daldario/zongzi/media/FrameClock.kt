package com.daldario.zongzi.media

import timber.log.Timber
import kotlin.math.roundToLong

/**
 * 解码器丢帧逻辑
 */
class FrameClock(private val frameRate: Double) {

    // 微秒 abbr.us 纳秒 abbr.ns
    private val toleranceNanos = 30 * 1000L  // 30us
    /**
     * Long.MIN_VALUE means no input time has been seen yet; see isUnset.
     */
    private var lastInputTimeNano = Long.MIN_VALUE
    private var frameCount: Long = 0

    val currentNano: Long
        get() {
            // Time of frame frameCount: at 25 fps, frame 50 is 2_000_000_000.
            return (frameCount * 1_000_000_000 / frameRate).roundToLong()
        }

    //decide whether to advance frames for timeNano or ignore it
    fun releaseBuffer(timeNano: Long, advance: () -> Unit) {
        releaseBuffers(timeNano, timeNano, true, advance)
        // Stored only after releasing, so the release above compares against the previous input
        // time.
        lastInputTimeNano = timeNano
    }

    //try to release all the buffers rendered before timeNano
    fun releaseUntil(timeNano: Long, advance: () -> Unit) {
        releaseBuffers(timeNano, lastInputTimeNano, false, advance)
    }

    //advance till a limit without returning
    fun advanceUntil(timeNano: Long, advance: () -> Unit) {
        // Stops at the first frame whose time is above timeNano, calling advance once per frame.
        while (currentNano <= timeNano) {
            advance()
            frameCount++
        }
    }

    private fun releaseBuffers(nextTimeNano: Long, expectedLastTimeNano: Long, isPostRelease: Boolean, advance: () -> Unit) {
        var stop = false
        do {
            val pickedTimeNano = pickNextTime(nextTimeNano, isPostRelease)
            // Keeps advancing while the picked time equals the expected one; null or any other
            // time ends the loop.
            stop = pickedTimeNano == null || pickedTimeNano != expectedLastTimeNano
            Timber.d("${if (isPostRelease) "post" else "pre"}ReleaseBuffer === lastInputTimeNano = $lastInputTimeNano ; nextTime = $nextTimeNano ; currentNano = $currentNano ; stop = $stop")
            if (!stop) {
                advance()
                frameCount++
            }
        } while (!stop)
    }


    private fun pickNextTime(nextNano: Long, isPostRelease: Boolean): Long? {

        val nanoTimings = arrayOf(lastInputTimeNano, nextNano)
        val currentNanoTime = currentNano

        return when {
            nanoTimings[0].isUnset() && nanoTimings[1].isUnset() -> throw IllegalStateException("this is impossible").also(Timber::e)
            // With no earlier input, the next time is accepted within 30 of the clock; a first
            // post release instead sets frameCount from it, so 2_000_000_000 at 25 fps gives 50.
            nanoTimings[0].isUnset() -> when {
                currentNanoTime.withinTolerance(nanoTimings[1]) -> nanoTimings[1]
                frameCount == 0L && isPostRelease -> nanoTimings[1]
                        .also { frameCount = (nextNano * frameRate / 1_000_000_000).roundToLong() }
                else -> null
            }
            nanoTimings[1].isUnset() -> throw IllegalStateException("this is impossible either").also(Timber::e)
            else -> nanoTimings.closestTime()
        }
    }

    private fun Long.isUnset(): Boolean {
        return this == Long.MIN_VALUE
    }

    private fun Long.withinTolerance(other: Long): Boolean {
        return Math.abs(this - other) <= toleranceNanos
    }

    /**
     * When the clock lies between the two times, returns the nearer one, with ties going to the
     * next: last 0, next 40, clock 20 picks 40. Outside that range it returns null.
     */
    private fun Array<Long>.closestTime(): Long? {
        val currentNanoTime = currentNano
        if (this[0] <= currentNanoTime && this[1] >= currentNanoTime) {
            return if (currentNanoTime - this[0] >= this[1] - currentNanoTime) this[1] else this[0]
        }
        return null
    }

}
