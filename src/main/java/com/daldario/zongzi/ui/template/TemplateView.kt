/*
 * Draws the sprites of the clip segment at the current time and lets the user move and resize them
 * by touch. A ClipTrack given to setBoard supplies the segments, and setProgress swaps segments
 * only when the time leaves the current one's trim. Touch events go to a scale detector and, for
 * one finger, a gesture detector. Both listeners share touchedSprite, the touch state and the drag
 * anchor, and dragSprite snaps the sprite to the view centre and shows guide stubs. On release, a
 * text sprite that is entirely off-screen goes back to where it started, and the callback is told.
 */
package com.daldario.zongzi.ui.template

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import androidx.core.util.forEach
import com.daldario.zongzi.R
import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.bubble.label.LabelEnvironment
import com.daldario.zongzi.bubble.label.TextLabel
import com.daldario.zongzi.font.shape.RotatedRect
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.clip.Segment
import com.daldario.zongzi.util.dp
import com.daldario.zongzi.util.dpf
import timber.log.Timber
import androidx.core.util.valueIterator
import kotlin.math.abs

class TemplateView : View, LabelEnvironment, TemplateController {
    constructor(context: Context) : super(context) {
        initView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(attrs, defStyle)
    }

    /**
     * Set on each onDraw, so sprites drawing through this LabelEnvironment use the current canvas.
     */
    private var canvasOrNull: Canvas? = null
    var callback: SpriteListener? = null
    private var board: ClipTrack? = null
    private var segment: Segment? = null
    /**
     * Sprite held by the current gesture, or the last one hit-tested by a tap; null while none is
     * held.
     */
    private var touchedSprite: Label? = null

    /**
     * Finger position when the drag anchor was taken; movement is measured from here.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f
    /**
     * Sprite position when the anchor was taken. Null means the next dragSprite call takes a new
     * anchor.
     */
    private var spriteStartX: Float? = null
    private var spriteStartY: Float? = null

    /**
     * Extra sprite drawn above the segment's sprites until detachSprite hands it back.
     */
    private var activeSprite: Label? = null

    private var showHorizontalGuide: Boolean = false
    private var showVerticalGuide: Boolean = false

    private var touchState = 0

    /**
     * When true, every touch event is refused, so the view gets nothing more from that gesture.
     */
    var touchLocked: Boolean = false

    // 0: not touching, 1: touching an empty area, 2: touching a sprite
    private var touching: Int
        get() {
            // With no sprite held, the state always reads 0, whatever touchState holds.
            if (touchedSprite == null) {
                return 0
            }
            return touchState
        }
        set(value) {
            // Ending a touch also drops the drag anchor, so the next gesture starts fresh.
            if (value == 0) {
                spriteStartX = null
                spriteStartY = null
            }
            touchState = value
        }

    /**
     * Pixel distance within which a dragged sprite snaps to the view centre.
     */
    private val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

    private val guidelineWidth: Float by lazy {
        dpf(2)
    }

    private val guidelineLength: Int by lazy {
        dp(36)
    }

    private val guidelinePaint: Paint by lazy {
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, R.color.white)
        paint.strokeWidth = guidelineWidth
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true
        paint
    }

    private val scaleListener = ScaleListener()
    private val gestureListener = GestureListener()

    private val scaleGestureDetector: ScaleGestureDetector by lazy {
        ScaleGestureDetector(context, scaleListener)
    }

    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(context, gestureListener)
    }

    /**
     * Reused rectangle covering the whole view for the off-screen test; autoUpdate is off, so
     * corners are refreshed explicitly.
     */
    private val viewRect = RotatedRect(0f, 0f, 0f, 0f, 0f).apply {
        autoUpdate = false
    }

    override val canvas: Canvas
        get() {
            // Only set inside onDraw, so reading it before the first draw throws.
            return canvasOrNull!!
        }

    override val canvasHeight: Int
        get() {
            return height
        }

    override val canvasWidth: Int
        get() {
            return width
        }

    override val currentContext: Context
        get() {
            return context
        }

    override protected fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        this.canvasOrNull = canvas
        // Segment sprites draw first and the attached sprite last, so it sits on top; guides go
        // over everything.
        segment?.sprites?.forEach { _, value ->
            value.draw()
        }
        activeSprite?.draw()
        drawHorizontalGuide(canvas)
        drawVerticalGuide(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchLocked) {
            return false
        }
        // The scale detector sees every event, while the gesture detector only gets one-pointer
        // events, so multi-finger moves reach only the pinch handling.
        scaleGestureDetector.onTouchEvent(event)
        if (event.pointerCount == 1) {
            gestureDetector.onTouchEvent(event)
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            stopTouching()
        }
        invalidate()
        return true
    }

    fun setProgress(time: Long) {
        // Inside the current trim nothing changes: with a trim of 1000..5000, time 3000 keeps the
        // segment, while 6000 forces a lookup.
        segment?.trim?.let {
            if (time in it) {
                return
            }
        }
        setProgressForce(time)
    }

    override fun setProgressForce(time: Long) {
        // Without a board set, this does nothing.
        board?.let {
            setSegment(time, it.findSegmentAt(time))
        }
    }

    private fun stopTouching() {
        Timber.d("stopTouching")
        // Must run before touching is set to 0, because that setter clears the start position this
        // check needs.
        fitSpriteToView()
        touching = 0
        showHorizontalGuide = false
        showVerticalGuide = false
        invalidate()
        // Gets the held sprite, or null if the gesture grabbed none.
        callback?.onSpriteReleased(touchedSprite)
    }

    // Moves the sprite back to where the drag started if it no longer intersects the view.
    private fun fitSpriteToView() {
        // Only text sprites that were actually dragged are checked; otherwise there is no start
        // position to return to.
        val sprite = touchedSprite as? TextLabel ?: return
        val startX = spriteStartX ?: return
        val startY = spriteStartY ?: return

        val canvasWidth = width.toFloat()
        val canvasHeight = height.toFloat()

        viewRect.centerX = canvasWidth / 2
        viewRect.centerY = canvasHeight / 2
        viewRect.width = canvasWidth
        viewRect.height = canvasHeight
        viewRect.updateCorners()
        // Any overlap with the view keeps the new position; only a sprite fully outside is sent
        // back.
        if (sprite.intersects(viewRect)) {
            return
        }

        sprite.x = startX
        sprite.y = startY
    }

    fun setBoard(board: ClipTrack) {
        this.board = board
    }

    override fun attachSprite(sprite: Label, time: Long) {
        activeSprite = sprite
        activeSprite?.attach(this)
        invalidate()
    }

    override fun detachSprite(): Label? {
        val sprite = activeSprite
        activeSprite = null
        invalidate()
        return sprite
    }

    override fun setSegment(time: Long, segment: Segment?) {
        // Identity check: the view redraws only when a different segment object arrives.
        if (segment !== this.segment) {
            this.segment = segment
            invalidate()
        }
    }

    private fun dragSprite(x: Float, y: Float): Boolean {
        val sprite = touchedSprite ?: return false
        // The first call after a reset anchors at the current finger and sprite positions, so the
        // sprite keeps its offset from the finger.
        var startX = spriteStartX
        if (startX == null) {
            startX = sprite.x
            downX = x
            spriteStartX = startX
        }
        var startY = spriteStartY
        if (startY == null) {
            startY = sprite.y
            downY = y
            spriteStartY = startY
        }
        // A sprite that started at 100, with a finger moved from 300 to 350, lands at 150.
        var newX = startX + x - downX
        var newY = startY + y - downY
        // Snaps within touchSlop: with width 1080 and a slop of 24, 550 becomes 540 and shows the
        // vertical guide, while 600 stays put and hides it.
        if (abs(newX - width / 2) < touchSlop) {
            newX = width / 2f
            this.showVerticalGuide = true
        } else {
            this.showVerticalGuide = false
        }
        if (abs(newY - height / 2) < touchSlop) {
            newY = height / 2f
            this.showHorizontalGuide = true
        } else {
            this.showHorizontalGuide = false
        }
        sprite.x = newX
        sprite.y = newY
        invalidate()
        return true
    }

    private fun scaleSprite(scale: Float) {
        (touchedSprite as? TextLabel)?.apply {
            // Only text sprites resize: font size 20 with a factor of 1.1 becomes 22.
            fontSize *= scale
            this@TemplateView.invalidate()
        }
    }

    private fun findSpriteAt(event: MotionEvent): Label? {
        var touchedSprite: Label? = null
        // Every sprite is tested and the last match wins; sprites are drawn in this same order, so
        // that is the topmost.
        segment?.sprites?.valueIterator()?.asSequence()?.forEach {
            if (it.contains(event.x, event.y)) {
                touchedSprite = it
            }
        }
        // Also stores the result as the held sprite, which the gesture handlers rely on.
        this.touchedSprite = touchedSprite
        return this.touchedSprite
    }

    private fun drawHorizontalGuide(canvas: Canvas) {
        if (!showHorizontalGuide) {
            return
        }
        // Stubs at the left and right edges mark the horizontal centre line.
        canvas.drawLine(0f, height / 2f, guidelineLength.toFloat(), height / 2f, guidelinePaint)
        canvas.drawLine(width.toFloat() - guidelineLength, height / 2f, width.toFloat(), height / 2f, guidelinePaint)
    }

    private fun drawVerticalGuide(canvas: Canvas) {
        if (!showVerticalGuide) {
            return
        }
        // Stubs at the top and bottom edges mark the vertical centre line.
        canvas.drawLine(width / 2f, 0f, width / 2f, guidelineLength.toFloat(), guidelinePaint)
        canvas.drawLine(width / 2f, height.toFloat() - guidelineLength, width / 2f, height.toFloat(), guidelinePaint)
    }

    private fun initView(attrs: AttributeSet?, def: Int) {
        // Every constructor ends here, so all instances draw through a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    interface SpriteListener {
        /**
         * Gets the topmost sprite under a tap, or null for an empty spot.
         */
        fun onSpriteTapped(sprite: Label?)

        fun onSpriteReleased(sprite: Label?)
    }

    inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {

        private var focusX = 0f
        private var focusY = 0f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            Timber.d("onScale")
            focusX = detector.focusX
            focusY = detector.focusY
            // Only a held sprite is pinched; it is resized and then moved to follow the focus
            // point.
            if (touching == 2) {
                scaleSprite(detector.scaleFactor)
                dragSprite(focusX, focusY)
                return true
            }
            return false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            Timber.d("onScaleBegin")
            if (touching != 2) {
                // With nothing held, a pinch grabs the segment's first sprite, not one under the
                // fingers. An empty segment leaves touchedSprite null, so the state reads 0.
                touchedSprite = segment?.sprites?.valueIterator()?.asSequence()?.firstOrNull()
                touching = 2
            }
            // Clearing the anchor makes the next drag re-anchor on the focus point, so the sprite
            // does not jump.
            spriteStartX = null
            spriteStartY = null
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Cleared again, so a finger left on the screen continues the drag from its own
            // position.
            spriteStartX = null
            spriteStartY = null
            Timber.d("onScaleEnd")
        }
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The first scroll of a gesture hit-tests the down event. While nothing is held the
            // state reads 0, so an empty-area scroll repeats this test on every event.
            if (touching == 0) {
                touchedSprite = findSpriteAt(e1)
                touching = if (touchedSprite == null) 1 else 2
            }

            if (touching == 2) {
                Timber.d("onScroll move")
                dragSprite(e2.x, e2.y)
            }

            return true
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (e == null) {
                return false
            }
            // A tap replaces the held sprite with whatever is under it, possibly null, before
            // reporting it.
            touchedSprite = findSpriteAt(e)
            callback?.onSpriteTapped(touchedSprite)
            return true
        }
    }
}
