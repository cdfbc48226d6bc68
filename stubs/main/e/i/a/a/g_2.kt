// Stand-in for the APK channel reader (minified e.i.a.a.g_2, served by no registry) that channel/ChannelInfo
// calls: it reads no channel and returns null, so ChannelInfo falls back to "Official".
package e.i.a.a

import android.content.Context

object g_2 {
    @JvmStatic
    fun b(context: Context): String? = null
}
