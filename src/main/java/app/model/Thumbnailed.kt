/*
 * Serializable entry with only an optional title and drawable icon.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface Thumbnailed: Serializable {
    val title: String?
    val icon: Drawable?
}
