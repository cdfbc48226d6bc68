package com.daldario.zongzi.util

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri

object ResourceUris {

    // android.resource://package/drawable/name, which Fresco and a ContentResolver both open
    fun drawableUri(resId: Int, resources: Resources): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(resId))
            .appendPath(resources.getResourceTypeName(resId))
            .appendPath(resources.getResourceEntryName(resId))
            .build()
    }
}
