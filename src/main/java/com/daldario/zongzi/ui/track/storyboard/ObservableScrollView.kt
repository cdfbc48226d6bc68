/*
 * Horizontal scroll view that passes scroll offsets and a three-level scroll state to an
 * OnScrollListener. Touch events set the touching and scrolling flags. Each horizontal offset
 * change re-arms a 200 ms task, so idle (0) is reported only after offset changes stop for 200 ms
 * with no finger down. When a subclass calls disableIntercept, children keep the gesture, while
 * down and cancel still reach the base scroll handling.
 */
package com.daldario.zongzi.ui.track.storyboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import timber.log.Timber

/**
 * 一个能监听滑动事件的自定义的 ScrollView
 */
open class ObservableScrollView : HorizontalScrollView {
    var onScrollListener: OnScrollListener? = null
    /**
     * True from the first move or offset change until the end task clears it.
     */
    private var scrolling = false
    /**
     * Set only by ACTION_MOVE, not by ACTION_DOWN, and cleared on UP or CANCEL.
     */
    private var touching = false
    // 2: 手指拖动中, 1: 松手后仍在滑动, 0: 静止
    private fun notifyScrollState() {
        if (scrolling) {
            if (touching) {
                onScrollListener?.onScrollStateChanged(2)
            } else {
                onScrollListener?.onScrollStateChanged(1)
            }
        } else {
            if (touching) {
                onScrollListener?.onScrollStateChanged(2)
            } else {
                onScrollListener?.onScrollStateChanged(0)
            }
        }
    }

    constructor(context: Context) : super(context) {
        initAttrs(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttrs(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initAttrs(attrs, defStyle)
    }

    private var scrollEndTask: Runnable? = null
    private fun scheduleScrollEnd() {
        // Cancels the pending task, so only the latest offset change starts the 200 ms countdown.
        scrollEndTask?.apply {
            removeCallbacks(this)
        }
        scrollEndTask = Runnable {
            // If the finger is still down when the task runs, scrolling stays true and no state is
            // sent here.
            if (!touching) {
                scrolling = false
                notifyScrollState()
            }
            scrollEndTask = null
        }.apply {
            postDelayed(this, 200)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only horizontal movement counts, so a call with an unchanged left offset ends scrolling
        // at once and reports the state.
        scrolling = oldl != l
        Timber.d("onScrollChanged scrolling = $scrolling")
        if (scrolling) {
            scheduleScrollEnd()
        } else {
            notifyScrollState()
        }
        // Forwarded for every change, including vertical-only ones.
        onScrollListener?.onScrolled(l, t, oldl, oldt)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                touching = true
                scrolling = true
                notifyScrollState()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                Timber.d("onTouchEvent up scrolling = $scrolling")
                touching = false
                notifyScrollState()
            }
        }
        // While dragging, the current offset is sent as both old and new, so the listener gets a
        // call on each move event even when the offset did not change.
        if (touching && scrolling) {
            onScrollListener?.onScrolled(scrollX, scrollY, scrollX, scrollY)
        }
        return super.onTouchEvent(ev)
    }

    private fun initAttrs(attrs: AttributeSet?, i: Int) {
    }

    private var interceptEnabled = true
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (interceptEnabled) {
            return super.onInterceptTouchEvent(ev)
        }
        // 不拦截事件,仅把按下和取消交给 onTouchEvent 处理
        when(ev.action) {
            // Passes the start of the gesture to the base class's own touch handling without
            // claiming the event.
            MotionEvent.ACTION_DOWN -> super.onTouchEvent(ev)
            // Returning false leaves move and up with the child views.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                super.onTouchEvent(ev)
            }
        }
        return false
    }

    protected fun enableIntercept() {
        interceptEnabled = true
    }

    protected fun disableIntercept() {
        interceptEnabled = false
    }


    interface OnScrollListener {
        fun onScrolled(left: Int, top: Int, oldLeft: Int, oldTop: Int)
        fun onScrollStateChanged(state: Int)
    }


}
