/*
 * Optional callback a scene exposes, run when sliding to it finishes.
 */
package com.daldario.zongzi.ui.scene

interface SceneSelectable {
    val onSelect: (() -> Unit)?
}
