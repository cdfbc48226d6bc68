/*
 * Activity-level permission configuration, read by reflection at runtime.
 */
package com.daldario.zongzi.permission

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class Permissions(
    val minimum: IntArray = [],
    val value: Array<String>,
    val rationales: IntArray,
    val requestOnNeeded: Boolean = false
)
