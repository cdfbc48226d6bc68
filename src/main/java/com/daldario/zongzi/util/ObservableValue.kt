/*
 * Property delegate that stores a value and runs the callback with each new value only when an
 * assignment differs by equals; the initial value never triggers it.
 */
package com.daldario.zongzi.util

import kotlin.reflect.KProperty

class ObservableValue<T>(initialValue: T, private val callback: (T) -> Unit) :
    MutablePropertyDelegate<T> {

    private var value: T = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (value != this.value) {
            this.value = value
            callback(value)
        }
    }
}
