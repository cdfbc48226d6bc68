/*
 * Supplies a LayoutInflater for the given context to a lazy delegate, so it is created only on
 * first use.
 */
package com.daldario.zongzi.ui.scene

import android.content.Context
import android.view.LayoutInflater

internal class InflaterProvider(private val context: Context?) : () -> LayoutInflater {
    override fun invoke(): LayoutInflater = LayoutInflater.from(context)
}
