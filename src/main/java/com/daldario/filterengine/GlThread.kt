package com.daldario.filterengine

/**
 * mark a function that will run on GlThread
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class GlThread
