/*
 * Hosts three inflated scene views in one RelativeLayout and slides them sideways like pages, each
 * one screen width to the right of the previous. selectScene animates a shared translation offset
 * from its current value to minus the index times the screen width. The update listener applies
 * that offset to all three scenes at once. When a slide ends, the selected scene's onSelect
 * callback runs if that scene implements SceneSelectable.
 */
package com.daldario.zongzi.ui.scene

import android.animation.Animator
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import com.daldario.zongzi.R
import com.daldario.zongzi.util.AnimatorListenerAdapter

/**
 * Throws unless the context is a ContextThemeWrapper, then returns the display width in pixels.
 */
private val Context.screenWidth: Int
    get() {
        if (this !is ContextThemeWrapper) {
            throw RuntimeException("getScreenWidth : the context should be ContextThemeWrapper")
        }
        return resources.displayMetrics.widthPixels
    }

class SceneContainer(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val inflater by lazy { LayoutInflater.from(context) }

    private val animator by lazy {
        ValueAnimator.ofObject(FloatEvaluator()).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Storing the animated value lets a later selectScene start from wherever the
                // current slide has reached.
                translationOffset = it.animatedValue as Float

                // With a width of 1080 and an offset of -1080, the track scene sits at -1080 (off
                // to the left), the filter scene at 0 and the border scene at 1080.
                trackScene.translationX = translationOffset + screenWidth * 0
                filterScene.translationX = translationOffset + screenWidth * 1
                borderScene.translationX = translationOffset + screenWidth * 2
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    (scenes[selectedIndex] as? SceneSelectable)?.onSelect?.invoke()
                }
            })
        }
    }

    private var selectedIndex = 0
    private var translationOffset: Float = 0f

    val trackScene = inflater.inflate(R.layout.scene_track, this, false) as TrackScene
    val filterScene = inflater.inflate(R.layout.scene_filter, this, false) as FilterScene
    val borderScene = inflater.inflate(R.layout.scene_border, this, false) as BorderScene

    /**
     * List order sets each page index (0 track, 1 filter, 2 border) and must match the multipliers
     * in the update listener.
     */
    private val scenes = listOf<View>(trackScene, filterScene, borderScene)

    init {
        layoutScenes()
    }

    private val screenWidth = context!!.screenWidth.toFloat()

    // Scenes are placed side by side, one screen width apart.
    private fun layoutScenes() {
        removeAllViews()
        scenes.forEachIndexed { index, view ->
            view.translationX = index.toFloat() * context.screenWidth
            addView(view)
        }
    }

    fun selectScene(index: Int) {
        if (index == selectedIndex) {
            return
        }

        // Cancelling before setting new values makes the new slide start from the current
        // translationOffset.
        animator.cancel()
        animator.setFloatValues(translationOffset, -context.screenWidth.toFloat() * index)
        animator.start()
        // onAnimationEnd reads this field, so it names the scene the new slide targets.
        this.selectedIndex = index
    }
}
