package com.daldario.zongzi.web

import android.net.Uri

object UriSchemeChecker {
    fun isButterUri(uri: Uri): Boolean {
        return matches(uri, "butter", "bread", false)
    }

    fun isHttpUri(uri: Uri): Boolean {
        return matches(uri, "http", null, true)
    }

    fun isHttpsUri(uri: Uri): Boolean {
        return matches(uri, "https", null, true)
    }

    private fun matches(uri: Uri?, scheme: String?, authority: String?, ignoreCase: Boolean): Boolean {
        if (uri == null)
            return false

        // Both flags start true, so with scheme and authority both null any non-null URI matches.
        var schemeMatches = true
        var authorityMatches = true
        if (scheme != null) {
            val uriScheme = uri.scheme
            schemeMatches = if (ignoreCase)
                scheme.equals(uriScheme!!, true) else scheme == uriScheme
        }

        if (authority != null) {
            val uriAuthority = uri.host
            authorityMatches = if (ignoreCase)
                authority.equals(uriAuthority!!, true) else authority == uriAuthority
        }

        return schemeMatches && authorityMatches
    }

}
