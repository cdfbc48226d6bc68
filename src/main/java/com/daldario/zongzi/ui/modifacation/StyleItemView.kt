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
import com.daldario.zongzi.util.dpToPx
import e.e.f.f.r

class StyleItemView(context: Context) : View(context) {
    private val draweeHolder: e.e.f.j.b_2<e.e.f.g.a_2>
    private val selectedCircleWidth by lazy { dpToPx(2).toFloat() }
    private val selectedCirclePaint by lazy {
        Paint().also {
            it.strokeWidth = selectedCircleWidth
            it.color = ContextCompat.getColor(context, R.color.app_main_color)
            it.style = Paint.Style.STROKE
            it.isAntiAlias = true
        }
    }
    private val bounds: Rect = Rect()

    /**
     * Bounds are centred on the origin because onDraw translates to the view centre; a radius of
     * 22 gives a 44-wide square.
     */
    var baseRadius: Int = 0
        set(value) {
            field = value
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
    /**
     * Unchanged values are skipped; a null value keeps the current controller.
     */
    var imageUrl: String? = null
        set(value) {
            if (value != field) {
                field = value
                if (field != null) {
                    val controller = e.e.f.b.a.c_2.a().a(Uri.parse(field)).apply {
                        a_6(draweeHolder.b())
                    }.a()

                    draweeHolder.a(controller)
                    invalidate()
                }
            }
        }

    init {
        val hierarchy = e.e.f.g.b_2(this.resources)
        hierarchy.a(r.b_2.a)
        draweeHolder = e.e.f.j.b_2.a(hierarchy.a(), this.context)
        // The holder's drawable calls back into this view, and verifyDrawable accepts it, so its
        // invalidations redraw this view.
        this.draweeHolder.d().setCallback(this)

        initAttributes(null, 0)
    }

    private fun initAttributes(attrs: AttributeSet?, defStyleAttr: Int) {

    }

    //<editor-fold desc="Override">
    override fun onAttachedToWindow() {
        // Paired with onFinishTemporaryDetach, while onDetachedFromWindow pairs with
        // onStartTemporaryDetach.
        super.onAttachedToWindow()
        draweeHolder.f()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        draweeHolder.g()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = baseRadius.toFloat()
        // Nothing is drawn until baseRadius is above zero.
        if (radius <= 0) {
            return
        }

        canvas.save()
        canvas.translate(width / 2f, height / 2f)

        if (selected) {
            // The stroke straddles the path, so half its width comes off the radius to keep the
            // ring inside the bounds: 22dp radius with a 2dp stroke puts the path at 21dp.
            canvas.drawCircle(0f, 0f, radius - selectedCircleWidth / 2, selectedCirclePaint)
        }

        draweeHolder.d()?.also {
            it.bounds = bounds
            it.draw(canvas)
        }

        canvas.restore()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        draweeHolder.f()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        draweeHolder.g()
    }

    override fun verifyDrawable(drawable: Drawable?): Boolean {
        return if (drawable == draweeHolder.d()) true else super.verifyDrawable(drawable)
    }
    //</editor-fold>
}
