/*
 * Swaps two button groups with a two-phase animation. The outgoing group slides down 20dp and
 * fades out. When that ends, it is hidden and the incoming group slides up from 20dp and fades in.
 * `endAction` and `afterEndAction` hold what to run after each phase. Each `show*` call overwrites
 * both before starting, so the latest request decides the continuation. Both animation sets are
 * built lazily and shared by both directions.
 */
package com.daldario.zongzi.ui.edit

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import com.daldario.zongzi.util.AnimationListenerAdapter
import com.daldario.zongzi.util.dpf
import com.daldario.zongzi.util.visible

class ButtonSwitchAnimator(private val addButtons: View, private val editButtons: View) {
    // Run when the hide animation ends
    private var endAction: (() -> Unit)? = null
    // Run when the show animation ends
    private var afterEndAction: (() -> Unit)? = null

    /**
     * Marks the edit group visible only once its show phase has ended; `showEditButtons` checks
     * this flag to skip repeat calls.
     */
    private val showEditAction: () -> Unit = { editButtons.visible = true }
    /**
     * Runs when the hide phase ends. It clears any animation left on the edit group so the shared
     * show set starts fresh.
     */
    private val transitionToEdit: () -> Unit = {
        addButtons.visible = false
        editButtons.clearAnimation()
        editButtons.startAnimation(showAnimation)
    }

    private val showAddAction: () -> Unit = { addButtons.visible = true }
    private val transitionToAdd: () -> Unit = {
        editButtons.visible = false
        addButtons.clearAnimation()
        addButtons.startAnimation(showAnimation)
    }

    /**
     * With `AnimationSet(false)` each child keeps its own interpolator. The 200 ms set on the set
     * applies to both children. The 20dp distance is converted through `addButtons` for both
     * directions.
     */
    private val hideAnimation: AnimationSet by lazy {
        AnimationSet(false).apply {
            duration = 200
            addAnimation(TranslateAnimation(0f, 0f, 0f, addButtons.dpf(20)).apply {
                interpolator = AccelerateDecelerateInterpolator()
            })
            addAnimation(AlphaAnimation(1f, 0f))
            setAnimationListener(object : AnimationListenerAdapter() {
                override fun onAnimationEnd(animation: Animation?) {
                    // Reads `endAction` when the animation ends, so the most recent assignment
                    // wins.
                    endAction?.invoke()
                }
            })
        }
    }

    private val showAnimation: AnimationSet by lazy {
        AnimationSet(false).apply {
            duration = 200
            addAnimation(TranslateAnimation(0f, 0f, addButtons.dpf(20), 0f).apply {
                interpolator = AccelerateDecelerateInterpolator()
            })
            addAnimation(AlphaAnimation(0f, 1f))
            setAnimationListener(object : AnimationListenerAdapter() {
                override fun onAnimationEnd(animation: Animation?) {
                    afterEndAction?.invoke()
                }
            })
        }
    }

    fun showAddButtons() {
        // The guard depends on a flag that is set only after a show phase finishes.
        if (addButtons.visible) {
            return
        }
        // Continuations are stored before the animation starts because the end listeners read them
        // later.
        this.endAction = transitionToAdd
        this.afterEndAction = showAddAction
        editButtons.clearAnimation()
        editButtons.startAnimation(hideAnimation)
    }

    fun showEditButtons() {
        if (editButtons.visible) {
            return
        }
        this.endAction = transitionToEdit
        this.afterEndAction = showEditAction
        addButtons.clearAnimation()
        addButtons.startAnimation(hideAnimation)
    }
}
