/*
 * Serializable entry with optional title, subtitle, date text and drawable icon.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface DatedThumbnailed: Serializable {
    val title: String?
    val subtitle: String?
    val date: String?
    val icon: Drawable?
}
