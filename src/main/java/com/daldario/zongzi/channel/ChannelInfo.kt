/*
 * Resolves the channel string once, lazily, from the application instance, logs it, and falls back
 * to "Official" whenever that lookup yields null.
 */
package com.daldario.zongzi.channel

import com.daldario.zongzi.ZongziApplication
import e.i.a.a.g_2
import timber.log.Timber

object ChannelInfo {
    private val actualChannel: String? by lazy {
        val channel = g_2.b(ZongziApplication.instance)
        Timber.d("channel is $channel")
        channel
    }

    fun getChannel(): String = actualChannel ?: "Official"
}
