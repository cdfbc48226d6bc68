/*
 * Reads and writes ints in the private zongzi_preference SharedPreferences file, which is looked
 * up again on each access. Reads see a write at once, but apply saves it to disk asynchronously.
 */
package com.daldario.zongzi.util

import android.content.Context
import android.content.SharedPreferences
import com.daldario.zongzi.ZongziApplication

object PreferenceStore {

  fun putInt(key: String, value: Int) = edit { putInt(key, value) }

  fun contains(key: String) = preferences.contains(key)

  private val preferences: SharedPreferences
    get() = ZongziApplication.instance.getSharedPreferences("zongzi_preference", Context.MODE_PRIVATE)

  private fun edit(block: SharedPreferences.Editor.() -> Unit) {
    val editor = preferences.edit()
    editor.block()
    editor.apply()
  }

  fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)
}
