/*
 * Draws one round style thumbnail, loaded by Fresco through a DraweeHolder rather than a
 * DraweeView, centred in this view, with an optional ring when selected. Setting imageUrl builds a
 * new controller for the holder, and baseRadius sets the square bounds the image is drawn into.
 * The holder's attach and detach calls follow the view's attach, detach and temporary detach
 * callbacks. The drawable's callback and verifyDrawable let the image's own invalidations redraw
 * this view.
 */
package com.daldario.zongzi.ui.modifacation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.util.dp
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeHolder

class StyleItemView(context: Context) : View(context) {
    private val draweeHolder: DraweeHolder<GenericDraweeHierarchy>
    private val selectedCircleWidth by lazy { dp(2).toFloat() }
    private val selectedCirclePaint by lazy {
        Paint().also {
            it.strokeWidth = selectedCircleWidth
            it.color = ContextCompat.getColor(context, R.color.app_main_color)
            it.style = Paint.Style.STROKE
            it.isAntiAlias = true
        }
    }
    private val bounds: Rect = Rect()

    var baseRadius: Int = 0
        set(value) {
            field = value
            // The bounds are centred on the origin because onDraw moves the canvas to the view
            // centre; with baseRadius 22dp the rect runs from -22dp to 22dp.
            bounds.set(-value, -value, value, value)
        }
    var selected: Boolean = false
        // Renamed on the JVM so it does not clash with View.setSelected(boolean)
        @JvmName("setDraweeSelected")
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var imageUrl: String? = null
        set(value) {
            // Setting the same URL does nothing; null is stored but leaves the holder's current
            // controller in place.
            if (value != field) {
                field = value
                if (field != null) {
                    val controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(field)).apply {
                        // Passing the old controller lets Fresco reuse it rather than allocate a
                        // new one.
                        setOldController(draweeHolder.controller)
                    }.build()

                    draweeHolder.controller = controller
                    invalidate()
                }
            }
        }

    init {
        val hierarchy = GenericDraweeHierarchyBuilder(this.resources)
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
        draweeHolder = DraweeHolder.create(hierarchy.build(), this.context)
        // Without this callback, invalidations from the drawable (such as when the image arrives)
        // would not reach this view.
        this.draweeHolder.topLevelDrawable!!.setCallback(this)

        initAttributes(null, 0)
    }

    private fun initAttributes(attrs: AttributeSet?, defStyleAttr: Int) {

    }

    //<editor-fold desc="Override">
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        draweeHolder.onAttach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        draweeHolder.onDetach()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = baseRadius.toFloat()
        // A radius of zero or less draws nothing, not even the selection ring.
        if (radius <= 0) {
            return
        }

        canvas.save()
        canvas.translate(width / 2f, height / 2f)

        if (selected) {
            // Subtracting half the stroke keeps the ring inside the radius: with 22dp and a 2dp
            // stroke, the stroke centres at 21dp and its outer edge sits at 22dp.
            canvas.drawCircle(0f, 0f, radius - selectedCircleWidth / 2, selectedCirclePaint)
        }

        // Drawn after the ring, so the image paints over it where they overlap.
        draweeHolder.topLevelDrawable?.also {
            it.bounds = bounds
            it.draw(canvas)
        }

        canvas.restore()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        draweeHolder.onAttach()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        draweeHolder.onDetach()
    }

    override fun verifyDrawable(drawable: Drawable?): Boolean {
        // Claiming the holder's drawable here is what lets its invalidations through the callback
        // set in init.
        return if (drawable == draweeHolder.topLevelDrawable) true else super.verifyDrawable(drawable)
    }
    //</editor-fold>
}
