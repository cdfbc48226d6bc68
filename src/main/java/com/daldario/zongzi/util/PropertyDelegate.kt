/*
 * Declares the getValue operator, so implementations can back read-only Kotlin properties through
 * by.
 */
package com.daldario.zongzi.util

import kotlin.reflect.KProperty

interface PropertyDelegate<T> {
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T
}
