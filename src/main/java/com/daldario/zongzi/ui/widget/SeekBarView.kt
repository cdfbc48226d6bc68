/*
 * Draws a horizontal slider: a rounded track, a filled part up to the cursor, a circular thumb and
 * the value as text above it, with colors, sizes and range taken from XML attributes. Position is
 * kept in two linked fields, cursorX in pixels and progress in units, and step converts between
 * them. setProgress maps units to pixels, while touch input maps pixels back to units and reports
 * them to callback. dispatchTouchEvent decides when a drag starts, and onTouchEvent moves the
 * cursor during a drag and on release near the track.
 */
package com.daldario.zongzi.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.util.AppFonts
import com.daldario.zongzi.util.dp
import com.daldario.zongzi.util.dpf
import kotlin.math.abs

class SeekBarView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private val thumbRadius: Float
    private val strokeWidth: Float
    private val textSize: Int
    private val textOffset: Int
    private val min: Int
    private val max: Int

    private val trackPaint: Paint
    private val progressPaint: Paint
    private val thumbPaint: Paint
    private val textPaint: Paint

    /**
     * X of the last ACTION_DOWN, used in dispatchTouchEvent to measure how far a press has moved.
     */
    private var touchDownX: Float = 0f
    /**
     * Thumb center in view pixels; touch keeps it between paddingLeft and width minus
     * paddingRight.
     */
    private var cursorX: Float = 0f

    /**
     * Set in dispatchTouchEvent once a drag begins, and cleared on ACTION_UP or ACTION_CANCEL in
     * onTouchEvent.
     */
    private var dragging = false

    interface OnProgressChangeListener {
        fun onProgressChanged(progress: Int)
    }

    var callback: OnProgressChangeListener? = null

    private var progress: Int = 0

    fun setProgress(progress: Int) {
        this.progress = progress
        // This path never calls the callback, so only touch changes are reported.
        val deltaX = (progress - min) * step
        cursorX = paddingLeft + deltaX
        invalidate()
    }

    init {
        val typedArray = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarView)
        val backgroundColor = typedArray.getColor(
            R.styleable.SeekBarView_seekBackgroundColor,
            ContextCompat.getColor(context, R.color.gray_seek_bar_background)
        )
        val progressColor = typedArray.getColor(
            R.styleable.SeekBarView_seekProgressColor,
            ContextCompat.getColor(context, R.color.app_main_color)
        )
        val thumbColor = typedArray.getColor(
            R.styleable.SeekBarView_seekThumbColor,
            ContextCompat.getColor(context, R.color.app_main_color)
        )
        thumbRadius =
            typedArray.getDimension(R.styleable.SeekBarView_seekThumbRadius, dpf(12))
        strokeWidth =
            typedArray.getDimension(R.styleable.SeekBarView_seekStrokeWidth, dpf(2))
        val textColor = typedArray.getColor(
            R.styleable.SeekBarView_seekTextColor,
            ContextCompat.getColor(context, R.color.app_main_color)
        )
        textSize = typedArray.getDimensionPixelSize(R.styleable.SeekBarView_seekTextSize, 14)
        textOffset =
            typedArray.getDimensionPixelSize(R.styleable.SeekBarView_seekTextOffset, dp(8))
        min = typedArray.getInt(R.styleable.SeekBarView_seekMin, 0)
        max = typedArray.getInt(R.styleable.SeekBarView_seekMax, 100)
        typedArray.recycle()

        // Clickable, so View.onTouchEvent consumes the gesture and later MOVE and UP events keep
        // arriving here.
        isClickable = true

        // init track paint
        trackPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@SeekBarView.strokeWidth
            color = backgroundColor
            strokeCap = Paint.Cap.ROUND
        }

        // init progress paint
        progressPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@SeekBarView.strokeWidth
            color = progressColor
            strokeCap = Paint.Cap.ROUND
        }

        // init thumb paint
        thumbPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = thumbColor
        }

        // init text paint
        textPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = 1f
            textSize = this@SeekBarView.textSize.toFloat()
            color = textColor
            // Centered alignment places the label's middle on cursorX.
            textAlign = Paint.Align.CENTER
            typeface = AppFonts.regularOduda
        }
    }

    // Pixels per progress unit, based on the drawn track: the view's width minus horizontal
    // padding
    private val step: Float
        get() = (width.toFloat() - paddingLeft - paddingRight) / (max - min)

    // A progress set before layout (or before a resize) is placed on the track once its width is
    // known.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setProgress(progress)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The order sets the layering: track, then the filled part over it, then the thumb over
        // its end, then the label.
        drawTrack(canvas)
        drawProgress(canvas)
        drawThumb(canvas)
        drawLabel(canvas)
    }

    private fun drawTrack(canvas: Canvas?) {
        canvas?.drawLine(
            paddingLeft.toFloat(),
            cursorY,
            width.toFloat() - paddingRight,
            cursorY,
            trackPaint
        )
    }

    private fun drawProgress(canvas: Canvas?) {
        canvas?.drawLine(paddingLeft.toFloat(), cursorY, cursorX, cursorY, progressPaint)
    }

    private fun drawThumb(canvas: Canvas?) {
        canvas?.drawCircle(cursorX, cursorY, thumbRadius, thumbPaint)
    }

    private fun drawLabel(canvas: Canvas?) {
        canvas?.drawText(
            progress.toString(),
            cursorX,
            cursorY - thumbRadius - textOffset,
            textPaint
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return when (event!!.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                // Returning true claims the gesture so the following events come to this view;
                // super is skipped, so onTouchEvent never sees the DOWN.
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // After touch down inside cursor, start dragging the cursor.
                if (!dragging && cursorRectF.contains(event.x, event.y)) {
                    val deltaX = abs(event.x - touchDownX)
                    // Require a small horizontal movement before dragging starts
                    if (deltaX > 3) {
                        dragging = true
                        // The MOVE that starts a drag is consumed without moving the cursor; the
                        // next MOVE reaches onTouchEvent with dragging set.
                        return true
                    }
                }

                // Before a drag starts, normal dispatch calls onTouchEvent, where dragging is
                // false, so the cursor stays put.
                super.dispatchTouchEvent(event)
            }

            else -> super.dispatchTouchEvent(event)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event!!.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    updateCursorFromTouch(event)

                    // Returning here keeps the fall-through call below from handling the same MOVE
                    // a second time.
                    return super.onTouchEvent(event)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cleared first, so every new gesture must pass the drag threshold again.
                dragging = false
                // On release near the track, move the cursor there.
                if (Math.abs((height / 2f) - event.y) <= thumbRadius * 2) {
                    // The band reaches two radii from the center, e.g. height 60 and radius 12
                    // accept y from 6 to 54; a plain tap and the end of a drag both set the cursor
                    // at the lift point.
                    updateCursorFromTouch(event)
                }
            }
        }

        return super.onTouchEvent(event)
    }

    private fun updateCursorFromTouch(event: MotionEvent) {
        val x = event.x
        cursorX = when {
            // Touches past either end are clamped to the ends of the track.
            event.x >= width.toFloat() - paddingRight -> width.toFloat() - paddingRight
            event.x <= paddingLeft -> paddingLeft.toFloat()
            else -> x
        }
        // The conversion truncates, e.g. padding 0, step 3 and cursorX 125 give 41; at the right
        // end it yields exactly max.
        progress = min + ((cursorX - paddingLeft) / this.step).toInt()
        invalidate()

        // Called on every update, so a drag reports each MOVE and not only the final value.
        callback?.onProgressChanged(progress)
    }

    private val cursorY: Float
        get() {
            return height.toFloat() / 2
        }

    private val cursorRectF: RectF
        get() {
            // The hit box is a square four radii wide centered on the thumb, so a touch a little
            // off the circle can still start a drag.
            val left = cursorX - thumbRadius * 2
            val top = cursorY - thumbRadius * 2
            val right = cursorX + thumbRadius * 2
            val bottom = cursorY + thumbRadius * 2
            return RectF(left, top, right, bottom)
        }
}
