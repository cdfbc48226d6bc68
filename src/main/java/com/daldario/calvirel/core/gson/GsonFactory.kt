/*
 * Builds Gson instances that leave out every field marked with the Exclude annotation. The
 * GsonBuilder is set up once, on the first call to create(), and kept. Each create() call then
 * returns a new Gson that shares the same exclusion strategy.
 */
package com.daldario.calvirel.core.gson

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * A factory to create [Gson] instances that honour [Exclude].
 */
object GsonFactory {
    /**
     * Kotlin's lazy with only an initializer is synchronized, so concurrent first calls still
     * build exactly one builder.
     */
    private val defaultBuilderLazy: Lazy<GsonBuilder> = lazy(DefaultBuilderFactory)

    private val defaultBuilder: GsonBuilder
        get() = defaultBuilderLazy.value

    /**
     * Create the default [Gson] instance.
     */
    fun create(): Gson {
        return defaultBuilder.create()
    }

    private object DefaultBuilderFactory : () -> GsonBuilder {

        override fun invoke(): GsonBuilder {
            return GsonBuilder().apply {
                // Exclusion strategies set here apply to both serialization and deserialization.
                setExclusionStrategies(ExcludeAnnotationStrategy())
            }
        }

        private class ExcludeAnnotationStrategy : ExclusionStrategy {

            override fun shouldSkipField(attributes: FieldAttributes?): Boolean {
                // skip the field when annotated Exclude.
                return attributes?.getAnnotation(Exclude::class.java) != null
            }

            /**
             * Whole classes are never skipped; only the field annotation decides.
             */
            override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                return false
            }
        }
    }
}
