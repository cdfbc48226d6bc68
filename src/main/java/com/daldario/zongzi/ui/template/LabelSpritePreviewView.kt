/*
 * Software-rendered view that previews one TextLabel centred within itself. It serves as the
 * label's LabelEnvironment: setSprite registers the view with the label. On each onDraw the view
 * stores that frame's canvas, moves the label to the view's centre and calls its draw. The label
 * can then read the canvas and its size through the overridden properties.
 */
package com.daldario.zongzi.ui.template

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.daldario.zongzi.bubble.label.LabelEnvironment
import com.daldario.zongzi.bubble.label.TextLabel

class LabelSpritePreviewView: View, LabelEnvironment {

    private var canvasOrNull: Canvas? = null

    private var sprite: TextLabel? = null

    constructor(context: Context) : super(context) {
        initLayerType(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayerType(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
            context,
            attrs,
            defStyle) {
        initLayerType(attrs, defStyle)
    }

    private fun initLayerType(attrs: AttributeSet?, defStyle: Int) {
        // Forces software rendering, and attrs and defStyle are not used.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Valid only after onDraw has run, because before the first draw the canvas is null and this
     * throws.
     */
    override val canvas: Canvas get() = canvasOrNull!!

    override val canvasHeight: Int get() = height

    override val canvasWidth: Int get() = width

    override val currentContext: Context get() = context

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvasOrNull = canvas
        sprite?.let {
            it.x = width / 2f
            it.y = height / 2f
            it.draw()
        }
    }

    fun setSprite(sprite: TextLabel) {
        this.sprite = sprite
        sprite.setEnvironment(this)
    }
}
