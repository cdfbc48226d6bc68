// Stand-in for the crash-reporting SDK's log (reporting.crash.core, served by no registry).
// Only the member util/ThrowableReporter.kt calls: it writes the report to the device log.
package reporting.crash.core

import android.util.Log

object CrashLog {
  @JvmStatic
  fun i(tag: String, msg: String?, throwable: Throwable?) {
    Log.i(tag, msg, throwable)
  }
}
