package com.daldario.filterengine.pipeline

import com.daldario.filterengine.api.ConfigParser
import com.daldario.filterengine.api.FilterCreator

/**
 * A plugin of GraphRegistry: parses its kind of uri and creates its kind of controller.
 */
interface FilterPipeline : ConfigParser, FilterCreator
