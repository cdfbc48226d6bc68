/*
 * Chooses how GradientDrawer maps an overlay bitmap: stretched, center-cropped, or tiled.
 */
package com.daldario.filterengine.render.gradient

enum class FillMode {
    FILL,
    CENTER_CROP,

    TILE_NONE,
    TILE_X,
    TILE_Y,
    TILE_BOTH
}
