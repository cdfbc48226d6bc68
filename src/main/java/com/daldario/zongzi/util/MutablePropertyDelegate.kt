/*
 * Adds setValue to PropertyDelegate, so implementations can back Kotlin var properties through by.
 */
package com.daldario.zongzi.util

import kotlin.reflect.KProperty

interface MutablePropertyDelegate<T> : PropertyDelegate<T> {
  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T)
}
