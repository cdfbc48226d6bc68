/*
 * Exposes a composite size kept in PreferenceStore through a caching property delegate, plus the
 * fixed list of offered sizes.
 */
package com.daldario.zongzi.video

import com.daldario.zongzi.util.MutablePropertyDelegate
import com.daldario.zongzi.util.PreferenceStore
import kotlin.reflect.KProperty

object CompositeSizeSettings {

    private val compositeSizes = listOf(480, 720, 1080)

    /**
     * Reads and writes go through PreferenceDelegate under this key, with 720 used when nothing is
     * stored yet.
     */
    var compositeSize by createDelegate("key_composite_size", 720)

    private fun createDelegate(key: String, defaultValue: Int): PreferenceDelegate {
        return PreferenceDelegate(key, defaultValue)
    }

    fun getCompositeSizes() = compositeSizes

    class PreferenceDelegate(
        private val key: String,
        private val defaultValue: Int
    ) : MutablePropertyDelegate<Int> {

        /**
         * Null until the first get or set; after that, reads never go back to the store.
         */
        private var cachedValue: Int? = null

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            cachedValue = value
            PreferenceStore.putInt(key, value)
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): Int {
            cachedValue?.apply {
                return this
            }

            if (PreferenceStore.contains(key)) {
                return PreferenceStore.getInt(key, defaultValue).also {
                    cachedValue = it
                }
            }

            // First read with the key absent writes the default into the store, so later contains
            // checks succeed.
            PreferenceStore.putInt(key, defaultValue)
            cachedValue = defaultValue
            return defaultValue
        }
    }
}
