/*
 * Runtime field marker; fields carrying it are skipped by GsonProvider's Gson.
 */
package com.daldario.zongzi.gson

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
