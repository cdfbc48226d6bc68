/*
 * Serializable entry exposing only an optional drawable icon and a title.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface IconTitled : Serializable {
    val icon: Drawable?
    val title: String?
}
