/*
 * Pairs a parsed filter config with the Uri it was loaded from and exposes the pair as an api
 * FilterConfig. Each gesture and cursor getter reads one field of the config's defaultUniform and
 * returns null when defaultUniform is null.
 */
package com.daldario.filterengine.graph.render

import android.net.Uri
import com.daldario.filterengine.config.FilterConfig as ShaderEntity

class ShaderImageSource(val shaderEntity: ShaderEntity, raw: Uri) : com.daldario.filterengine.api.FilterConfig {
    private val uri = raw

    override fun getSourceUri() = uri

    /**
     * The total scale comes from scale, while the current scale below comes from strength.
     */
    override fun getTotalGestureScale() = shaderEntity.defaultUniform?.scale

    override fun getCurrentGestureScale(): Float? = shaderEntity.defaultUniform?.strength

    override fun getCurrentGesturePosition(): FloatArray? = shaderEntity.defaultUniform?.offsets
    override fun getTotalGesturePosition(): FloatArray? = shaderEntity.defaultUniform?.matrix

    override fun getCursorPosition(): FloatArray? = shaderEntity.defaultUniform?.colors
}
