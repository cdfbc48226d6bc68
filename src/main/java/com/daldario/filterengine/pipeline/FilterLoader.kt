package com.daldario.filterengine.pipeline

import com.daldario.filterengine.resource.InputBundle

/**
 * Loads a static resource of a registered file extension (HandlerRegistry).
 */
interface FilterLoader {
    fun loadFilter(path: String, windowSize: Int, mipmap: Boolean): InputBundle?
}
