/*
 * Hands any throwable and its localized message to CrashLog.i for reporting.
 */
package com.daldario.zongzi.util

import reporting.crash.core.CrashLog

fun Throwable.report() {
  CrashLog.i("", this.localizedMessage, this)
}
