/*
 * Serializable item with icon, subtitle and an optional payload of a covariant Serializable type.
 */
package app.model

import android.graphics.drawable.Drawable
import java.io.Serializable

interface PayloadItem<out Type : Serializable> : Serializable {
    val icon: Drawable?
    val subtitle: String?
    val payload: Type?
}
