/*
 * Holds a process-wide session id that stays empty until refreshSessionId sets a new random UUID
 * and logs it.
 */
package com.daldario.zongzi.device

import timber.log.Timber
import java.util.UUID

object SessionManager {
    var sessionId = ""
        private set

    fun refreshSessionId() {
        sessionId = UUID.randomUUID().toString()
        Timber.d("app return. new session id is $sessionId")
    }
}
