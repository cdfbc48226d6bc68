/*
 * Contract for driving the template canvas: jump to a time, swap its segment, and attach or detach
 * one sprite.
 */
package com.daldario.zongzi.ui.template

import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.clip.Segment

interface TemplateController {
    fun setProgressForce(time: Long)

    fun setSegment(time: Long, segment: Segment?)

    fun attachSprite(sprite: Label, time: Long)

    fun detachSprite(): Label?

    fun invalidate()
}
