/*
 * Serializable list item with an optional title and a checked state.
 */
package app.model

import java.io.Serializable

interface CheckableItem: Serializable {
    val title: String?
    val isChecked: Boolean
}
