/*
 * Lazy initializer that returns a new, empty ArrayList each time it is invoked.
 */
package com.daldario.zongzi.ui.scene

import com.daldario.zongzi.affect.AffectItem

internal object ListInitializer : () -> MutableList<AffectItem> {
    override fun invoke(): MutableList<AffectItem> = ArrayList()
}
