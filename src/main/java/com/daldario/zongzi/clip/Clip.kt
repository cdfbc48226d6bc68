package com.daldario.zongzi.clip

import com.daldario.zongzi.bubble.label.Label

/**
 * id is only a constructor parameter and is not kept. trim is inclusive; start is its first value
 * and end its last.
 */
class Clip(
    id: String,
    var lane: Int,
    var trim: LongRange,
    val sprite: Label
) : TimeSource, BeginState, Observable<Clip> {

    val end: Long
        get() = trim.last

    override fun start(): Long = trim.first

    private val listeners = TriggerSet<Clip>()

    fun notifyChange(t: Clip) {
        listeners.fire(t)
    }

    fun addChangeCallback(
        trigger: (Clip) -> Unit
    ) {
        listeners.addTrigger(trigger)
    }

    /**
     * ClipTrack removes the same lambda instance it added.
     */
    fun removeChangeCallback(cb: (Clip) -> Unit) {
        listeners.removeTrigger(cb)
    }

}
