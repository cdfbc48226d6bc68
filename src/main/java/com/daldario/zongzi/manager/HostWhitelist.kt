/*
 * Lowercases a host and checks it for exact membership in a fixed set; null gives false.
 */
package com.daldario.zongzi.manager

object HostWhitelist {
    private val allowedHosts = setOf("api.example")

    fun isAllowedHost(host: String?): Boolean {
        return host?.lowercase() in allowedHosts
    }
}
