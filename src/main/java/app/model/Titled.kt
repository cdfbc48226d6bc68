/*
 * Serializable contract with a single optional title as its only property.
 */
package app.model

import java.io.Serializable

interface Titled: Serializable {
    val title: String?
}
