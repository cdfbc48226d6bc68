/*
 * Serializable item with optional title, subtitle, date, icon and an integer count.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface DatedItem: Serializable {
    val title: String?
    val subtitle: String?
    val date: String?
    val icon: Drawable?
    val count: Int
}
