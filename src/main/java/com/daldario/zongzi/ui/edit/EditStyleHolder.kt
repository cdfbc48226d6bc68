package com.daldario.zongzi.ui.edit

import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.bubble.label.TextLabel
import com.daldario.zongzi.entity.element.TextElement
import com.daldario.zongzi.entity.element.TextStyles

class EditStyleHolder {
    var selectedStyle: TextElement? = null

    /**
     * Builds a label in the selected style (or the first available one) showing the "release to edit" hint.
     */
    fun buildHintLabel(): TextLabel {
        // With no selection, this falls back to the style at index 0. The !! throws if TextStyles
        // returns null there.
        val style = selectedStyle ?: TextStyles.getStyle(0)!!
        return TextLabel().apply {
            setStyle(style)
            content = ZongziApplication.getString(R.string.edit_release_to_edit)
        }
    }
}
