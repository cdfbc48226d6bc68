/*
 * Serializable entry exposing an optional title, subtitle and drawable icon.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface IconEntry : Serializable {
    val title: String?
    val subtitle: String?
    val icon: Drawable?
}
