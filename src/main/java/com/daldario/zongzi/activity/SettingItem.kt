/*
 * Holds one settings row's title resource, optional text and click action.
 */
package com.daldario.zongzi.activity

import android.view.View

class SettingItem(val title: Int,
                  val content: String? = null,
                  val action: ((View) -> Unit)? = null)
