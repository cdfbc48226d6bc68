/*
 * Maps a fixed set of font names to typefaces built from app assets. Lookup goes through the
 * FontSource interface. All five typefaces are created together when the companion object is first
 * initialized, so ZongziApplication.assets must be usable by then.
 */
package com.daldario.zongzi.font

import android.graphics.Typeface
import com.daldario.zongzi.ZongziApplication

class FontProvider : FontSource {

    companion object AssetLoader {
        /**
         * Keys are the names callers pass to typefaceFor. Each value is the asset file of that
         * name, with its extension.
         */
        private val typefaces = mapOf(
            "ButterTangXin-Bold" to loadAsset("ButterTangXin-Bold.ttf"),
            "CourierPrime-Bold" to loadAsset("CourierPrime-Bold.ttf"),
            "Goudy-Heavyface" to loadAsset("Goudy-Heavyface.ttf"),
            "WenYue-HouXianDaiTi-NC-W4-75" to loadAsset("WenYue-HouXianDaiTi-NC-W4-75.otf"),
            "WenYue-XinQingNianTi-NC-W8" to loadAsset("WenYue-XinQingNianTi-NC-W8.otf")
        )

        fun loadAsset(assetPath: String): Typeface {
            return Typeface.createFromAsset(ZongziApplication.assets, assetPath)
        }
    }

    // Unknown or null names fall back to the system default typeface
    override fun typefaceFor(name: String?): Typeface {
        return typefaces[name] ?: Typeface.DEFAULT
    }
}
