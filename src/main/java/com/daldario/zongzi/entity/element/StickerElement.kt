/*
 * Sticker style element made of the inherited BaseStyle fields plus an id and a thumbnail, both
 * null by default.
 */
package com.daldario.zongzi.entity.element

import com.google.gson.annotations.SerializedName

class StickerElement : BaseStyle() {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("thumbnail")
    var thumbnail: String? = null
}
