/*
 * Declares a marker annotation for fields, kept at runtime so that reflection can detect it.
 */
package com.daldario.zongzi.gson.asstring

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class AsString
