/*
 * init forwards settings to EngineConfig; register instantiates a pipeline class and hands the
 * instance to GraphRegistry.
 */
package com.daldario.filterengine

import android.app.Application
import com.daldario.filterengine.pipeline.FilterPipeline
import com.daldario.filterengine.render.graph.GraphRegistry

object FilterEngine {
    fun init(debug: Boolean, application: Application, mode: Int) {
        EngineConfig.init(debug, application, mode)
    }

    fun register(clazz: Class<out FilterPipeline>) {
        // The class needs an accessible no-argument constructor, or newInstance throws.
        val pipeline = clazz.newInstance()
        GraphRegistry.register(pipeline)
    }
}
