/*
 * Lazy initializer that builds a resource Uri for the selected no-affect thumbnail drawable. The
 * context must be non-null when it runs, or the !! throws.
 */
package com.daldario.zongzi.ui.scene

import android.content.Context
import android.net.Uri
import com.daldario.zongzi.R
import com.daldario.zongzi.util.ResourceUris

internal class SelectedNoneThumbnailProvider(private val context: Context?) : () -> Uri {
    override fun invoke(): Uri {
        val resources = context!!.resources
        return ResourceUris.drawableUri(R.drawable.thumbnail_no_affect_selected, resources)
    }
}
