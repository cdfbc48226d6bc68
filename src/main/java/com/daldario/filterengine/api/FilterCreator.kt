package com.daldario.filterengine.api

/**
 * Builds the controller for a config, or null when the config is not of this creator's kind. The
 * current controller may be reused or is reset when replaced.
 */
interface FilterCreator {
    fun createFilter(gd: FilterConfig, controller: FilterController?, reuse: Boolean): FilterController?
}
