package com.daldario.zongzi.clip

/**
 * Marker tying a type to a TimeSource subtype; it declares no members.
 */
interface Timed<T: TimeSource>
