// Stand-in for the crash reporting SDK's CrashLog (reporting.crash.core, served by no registry): it logs the
// reported throwable to the Android log instead of sending it. Only the member the app calls.
package reporting.crash.core

import android.util.Log

object CrashLog {
    @JvmStatic
    fun i(tag: String, message: String?, throwable: Throwable) {
        Log.i(tag, message ?: throwable.toString(), throwable)
    }
}
