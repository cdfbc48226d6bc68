/*
 * Keeps a set of receiver lambdas and, on fire, runs each one with the given T as receiver.
 */
package com.daldario.zongzi.clip

class TriggerSet<T: Observable<T>> : Observable<T> {

    /**
     * A set, so registering the same lambda instance twice keeps it once, and removal needs that
     * same instance.
     */
    private val triggers = mutableSetOf<T.() -> Unit>()

    fun fire(t: T) {
        triggers.forEach {
            t.it()
        }
    }

    fun addTrigger(trigger: T.() -> Unit) {
        triggers.add(trigger)
    }

    fun removeTrigger(trigger: T.() -> Unit) {
        triggers.remove(trigger)
    }
}
