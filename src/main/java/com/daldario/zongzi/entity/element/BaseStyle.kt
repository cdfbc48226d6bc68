/*
 * Shared, Gson-mapped style fields for text and sticker elements, covering shadow, background
 * padding, font, alignment, spacing, direction and a list of stroke layers. Subclasses add their
 * own identity and position fields. The nested annotation classes only hold string constants used
 * as defaults.
 */
package com.daldario.zongzi.entity.element

import com.google.gson.annotations.SerializedName

abstract class BaseStyle {

    @SerializedName("shadowRadius")
    var shadowRadius: Int = 0

    @SerializedName("shadowOffsetX")
    var shadowOffsetX: Int = 0

    @SerializedName("shadowOffsetY")
    var shadowOffsetY: Int = 0

    @SerializedName("shadowColor")
    var shadowColor: String? = null

    @SerializedName("wordSpacing")
    var wordSpacing: Int = 0

    @SerializedName("background")
    var background: String? = null

    @SerializedName("backgroundPaddingTop")
    var backgroundPaddingTop: Int = 0

    @SerializedName("backgroundPaddingBottom")
    var backgroundPaddingBottom: Int = 0

    @SerializedName("backgroundPaddingLeft")
    var backgroundPaddingLeft: Int = 0

    @SerializedName("backgroundPaddingRight")
    var backgroundPaddingRight: Int = 0

    @SerializedName("fontFamilyName")
    var fontFamilyName: String = ""

    @SerializedName("alignment")
    var alignment: String = Alignment.Left

    /**
     * Read through fromPermille in Permille.kt, the default of 1_000 gives 1.0.
     */
    @SerializedName("lineSpacing")
    var lineSpacing: Int = 1_000

    @SerializedName("direction")
    var direction: String = Direction.HORIZONTAL

    /**
     * Holds the stroke layers in list order, and the list is empty by default.
     */
    @SerializedName("workflow")
    var workflow: List<TextStroke> = listOf()


    companion object {

        // With SOURCE retention these annotations leave nothing at runtime, so they serve here
        // only as containers for string constants such as Left.
        @Retention(AnnotationRetention.SOURCE)
        annotation class Alignment {
            companion object {
                const val Left = "left"
            }
        }


        @Retention(AnnotationRetention.SOURCE)
        annotation class Direction {
            companion object {
                const val HORIZONTAL = "horizontal"
            }
        }
    }
}
