/*
 * Keeps one ClipView per Clip inside a parent ViewGroup and reuses detached views from a pool.
 * obtainView returns the mapped view, or else takes a pooled or new one, adds it to the parent,
 * wires the storyboard callback and binds it. The two recycle methods detach views, reset them and
 * return them to the pool.
 */
package com.daldario.zongzi.ui.track.storyboard

import android.view.ViewGroup
import com.daldario.zongzi.clip.Clip
import java.util.LinkedList

class ClipViewManager(
    private val parent: ViewGroup,
    private val callback: StoryBoardView
) {
    /**
     * push puts views at the head while add puts them at the tail, and poll takes from the head.
     */
    private val recycledViews = LinkedList<ClipView>()
    /**
     * Keyed by the Clip's own equality.
     */
    private val clipViews = mutableMapOf<Clip, ClipView>()
    private fun attachClip(clip: Clip): ClipView {
        val view = recycledViews.poll() ?: createView()
        // Index 0 places the view first among the children, so it draws beneath the others.
        parent.addView(view, 0)
        clipViews[clip] = view
        view.clipAdjusterCallback = callback
        view.bind(clip)
        return view
    }

    fun recycleExcluded(excludedClips: List<Clip>) {
        // filter builds a separate map, so removing entries from clipViews inside forEach does not
        // touch the map being iterated.
        clipViews.filter { e ->
            !excludedClips.contains(e.key)
        }.forEach { e ->
            val view = e.value
            parent.removeView(view)
            view.reset()
            recycledViews.push(view)
            clipViews.remove(e.key)
        }
    }

    fun findView(clip: Clip): ClipView? = clipViews[clip]
    private fun createView(): ClipView {
        return ClipView(parent.context)
    }


    /**
     * Finds ClipViews by scanning the parent's children rather than the map, and collects them
     * first because removing inside the index loop would shift the indices.
     */
    fun recycleAll() {
        val toRecycle = mutableListOf<ClipView>()
        clipViews.clear()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is ClipView) {
                toRecycle.add(child)
            }
        }
        toRecycle.forEach { v ->
            parent.removeView(v)
            v.reset()
            recycledViews.add(v)
        }
    }

    fun obtainView(clip: Clip): ClipView {
        return findView(clip) ?: attachClip(clip)
    }
}
