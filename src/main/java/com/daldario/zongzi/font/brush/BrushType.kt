/*
 * Tags the kind of fill a Brush describes.
 */
package com.daldario.zongzi.font.brush

enum class BrushType {
    INVALID,
    SOLID,
    GRADIENT,
    BITMAP;
}
