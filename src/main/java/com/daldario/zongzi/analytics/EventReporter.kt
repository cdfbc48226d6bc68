/*
 * Base for event objects: resolves resource strings through the application instance, maps
 * booleans to the localized true/false texts, and forwards events to EventTracker after stripping
 * empty values.
 */
package com.daldario.zongzi.analytics

import androidx.annotation.StringRes
import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import tracking.sdk.core.event.EventTracker

abstract class EventReporter {

    private val trueText = getResourceString(R.string.value_true)

    private val falseText = getResourceString(R.string.value_false)

    fun getResourceString(@StringRes resourceId: Int): String {
        return ZongziApplication.instance.getString(resourceId)
    }

    fun booleanText(value: Boolean) = if (value) trueText else falseText

    fun sendEvent(eventName: String, payload: Array<Pair<String, String?>>) {
        EventTracker.track(eventName, *payload.removeEmptyValues())
    }

    /**
     * Keeps only pairs with a non-null, non-empty value, so ("a" to null, "b" to "", "c" to "x")
     * leaves only "c" to "x".
     */
    private fun Array<Pair<String, String?>>.removeEmptyValues() =
            filter { !it.second.isNullOrEmpty() }.map { it.first to it.second!! }.toTypedArray()

}
