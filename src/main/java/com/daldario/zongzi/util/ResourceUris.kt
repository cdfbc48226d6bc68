package com.daldario.zongzi.util

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri

object ResourceUris {
    /**
     * The android.resource:// URI of a drawable, e.g.
     * android.resource://com.daldario.zongzi/drawable/thumbnail_no_affect_selected.
     */
    fun drawableUri(resId: Int, resources: Resources): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(resId))
            .appendPath(resources.getResourceTypeName(resId))
            .appendPath(resources.getResourceEntryName(resId))
            .build()
    }
}
