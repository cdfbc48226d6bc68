/*
 * Binds one pin's inputs to a shader program under uniform names built from the pin id: a texture,
 * a transform matrix and, only when the pin's requireSize is set, a two-float size. bindLocation
 * must run against the program before bind; bind then sets the input texture on this binding's
 * unit, then its transform matrix and its width and height.
 */
package com.daldario.filterengine.graph.render

import com.daldario.filterengine.config.Pin
import com.daldario.filterengine.gl.FloatArrayUniform
import com.daldario.filterengine.gl.LocationHolder
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.texture.Texture

class PinBinding(private val entity: Pin, private val index: Int) : LocationHolder {
    /**
     * For a pin with id "a" the names are "pina", "pinaTransform" and "pinaSize".
     */
    private val pinName = "pin" + entity.id
    private val transformName = "pin" + entity.id + "Transform"
    private val sizeName = "pin" + entity.id + "Size"

    private val texture = TextureUniform(pinName)
    private val transform = MatrixUniform(transformName)
    /**
     * Left null when requireSize is false, so every size?. call in this class is skipped.
     */
    private val size =
        if (entity.requireSize)
            FloatArrayUniform(sizeName, 0.0f, 0f)
        else null

    override fun bindLocation(program: Int) {
        texture.bindLocation(program)
        transform.bindLocation(program)
        size?.bindLocation(program)
    }

    fun bind(input: Texture) {
        texture.bindTexture(index, input)
        transform.setMatrix(input.getTransformMatrix())
        size?.setValue(0, input.getWidth().toFloat())
        size?.setValue(1, input.getHeight().toFloat())
        // Runs only after both components have been written.
        size?.apply()
    }

}
