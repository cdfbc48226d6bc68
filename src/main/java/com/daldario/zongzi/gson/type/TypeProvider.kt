package com.daldario.zongzi.gson.type

import com.daldario.zongzi.gson.GsonProvider
import java.lang.reflect.Type

/**
 * Provides a value together with its [Type].
 */
abstract class TypeProvider {

    /**
     * Runs once, the first time the companion object is initialised.
     */
    companion object {
        init {
            GsonProvider.createGsonWithoutCustomAdapters()
        }
    }

    abstract fun getType(): Type

    abstract fun getValue(): Any
}
