/*
 * Resolves an extension to a loader class, then reuses this registry's cached loader of that type
 * or creates one.
 */
package com.daldario.filterengine

import com.daldario.filterengine.pipeline.FilterLoader

class HandlerRegistry {
    private val handlers = mutableSetOf<FilterLoader>()
    fun findHandler(ext: String): FilterLoader? {
        // Unknown extensions return null.
        val type = handlerTypes[ext] ?: return null

        // reuse an already created handler of the registered type
        handlers.firstOrNull {
            type.isInstance(it)
        }?.let {
            return it
        }

        val instance = type.newInstance()
        handlers.add(instance)
        return instance
    }

    companion object Defaults {
        /**
         * Shared by every registry, while handler caches are per instance.
         */
        private val handlerTypes = mutableMapOf<String, Class<out FilterLoader>>()
    }
}
