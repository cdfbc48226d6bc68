package com.daldario.calvirel.core.gson

import kotlin.annotation.AnnotationRetention.RUNTIME
import kotlin.annotation.AnnotationTarget.FIELD

/**
 * Exclude the annotated field, must be used with [GsonFactory].
 */
@Target(FIELD)
@Retention(RUNTIME)
annotation class Exclude
