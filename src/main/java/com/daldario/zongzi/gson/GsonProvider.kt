/*
 * Builds Gson instances that skip fields annotated with Exclude, in two variants: one registers
 * the per-type adapters and the adapter factories, and the other registers only the factories.
 * Each builder is created lazily on first use and is then reused, so it holds whatever the lists
 * contained at that moment. Every create call returns a new Gson from the shared builder.
 */
package com.daldario.zongzi.gson

import com.daldario.zongzi.gson.type.TypeProvider
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapterFactory

object GsonProvider {
    private val typeAdapters by lazy {
        arrayListOf<TypeProvider>()
    }

    private val typeAdapterFactories by lazy {
        arrayListOf<TypeAdapterFactory>()
    }

    private class ExcludeStrategy : ExclusionStrategy {
        override fun shouldSkipField(field: FieldAttributes?): Boolean {
            // A null field gives false, so it is kept.
            return field?.getAnnotation(Exclude::class.java) != null
        }

        /**
         * No class is skipped; exclusion works only field by field.
         */
        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
            return false
        }

    }

    private val excludeStrategy = ExcludeStrategy()

    private val defaultBuilder by lazy {
        GsonBuilder()
                .also {
                    it.setExclusionStrategies(excludeStrategy)
                    // Each provider supplies both the type and the adapter registered for it.
                    typeAdapters.forEach { provider ->
                        it.registerTypeAdapter(provider.getType(), provider.getValue())
                    }
                    typeAdapterFactories.forEach { factory ->
                        it.registerTypeAdapterFactory(factory)
                    }
                }
    }

    private val withoutCustomAdapterBuilder by lazy {
        GsonBuilder()
                .also {
                    it.setExclusionStrategies(excludeStrategy)
                    typeAdapterFactories.forEach { factory ->
                        it.registerTypeAdapterFactory(factory)
                    }
                }
    }

    fun createGson(): Gson {
        return defaultBuilder.create()
    }

    /**
     * Same exclusion strategy and factories, but without the per-type adapters.
     */
    fun createGsonWithoutCustomAdapters(): Gson {
        return withoutCustomAdapterBuilder.create()
    }

}
