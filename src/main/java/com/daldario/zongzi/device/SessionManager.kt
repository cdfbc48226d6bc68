package com.daldario.zongzi.device

import j.a.a_2
import java.util.UUID

object SessionManager {
    var sessionId = ""
        private set

    /**
     * Each call replaces the id with a new random UUID.
     */
    fun refreshSessionId() {
        sessionId = UUID.randomUUID().toString()
        a_2.b("app return. new session id is $sessionId")
    }
}
