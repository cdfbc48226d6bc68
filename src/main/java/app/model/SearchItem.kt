/*
 * Serializable search entry with optional query and subtitle and a non-null icon.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface SearchItem: Serializable {
    val query: String?
    val subtitle: String?
    val icon: Drawable
}
