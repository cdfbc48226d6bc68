/*
 * Lets callers look up a typeface by name without depending on where the fonts come from.
 */
package com.daldario.zongzi.font

import android.graphics.Typeface

interface FontSource {
    fun typefaceFor(name: String?): Typeface
}
