/*
 * Base for fill styles, whose equality and hash both go by toString, so two brushes with the same
 * text form count as equal.
 */
package com.daldario.zongzi.font.brush

abstract class Brush(type: BrushType, raw: String?) {

    override fun equals(other: Any?): Boolean {
        return toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }
}
