package com.daldario.zongzi.clip

import com.daldario.zongzi.bubble.label.Label

/**
 * id is only a constructor parameter and is not kept. trim is inclusive; now is its first value
 * and end its last.
 */
class Clip(
    id: String,
    override var lane: Int,
    var trim: LongRange,
    val sprite: Label
) : TimeSource, BeginState, Observable<Clip> {

    override val end: Long
        get() = trim.last

    override val now: Long
        get() = trim.first

    private val listeners = TriggerSet<Clip>()

    override fun addChangeListener(t: Clip) {
        listeners.fire(t)
    }

    override fun addChangeCallback(
        trigger: (Clip) -> Unit
    ) {
        listeners.addTrigger(trigger)
    }

    /**
     * ClipTrack removes the same lambda instance it added.
     */
    override fun removeChangeCallback(cb: (Clip) -> Unit) {
        listeners.removeTrigger(cb)
    }

}
