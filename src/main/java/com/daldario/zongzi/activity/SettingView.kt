/*
 * Settings row view, inflated from XML, that fills its title and content children from a
 * SettingItem and runs the item's action when clicked.
 */
package com.daldario.zongzi.activity

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.util.setOnSingleClickListener

class SettingView : RelativeLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    fun bind(setting: SettingItem) {
        findViewById<TextView>(R.id.title)
                .setText(setting.title)
        findViewById<TextView>(R.id.content)
                .setText(setting.content)
        
        setOnSingleClickListener {
            // The action receives this row; a null action makes the click do nothing.
            setting.action?.invoke(this)
        }
    }
    
    /**
     * Updates only the content text, leaving the title and click action as bound.
     */
    fun setContent(content: String) {
        findViewById<TextView>(R.id.content)
                .setText(content)
    }
}
