/*
 * One span between clip boundaries, holding the sprite placed in each lane.
 */
package com.daldario.zongzi.clip

import android.util.SparseArray
import com.daldario.zongzi.bubble.label.Label

class Segment(
    val trim: LongRange,
    val sprites: SparseArray<Label>?
)
