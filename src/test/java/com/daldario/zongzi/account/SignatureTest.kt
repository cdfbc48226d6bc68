/*
 * Pins md5String's output for one sign-in input: uppercase hex by default, lowercase when passed
 * false.
 */
package com.daldario.zongzi.account

import com.daldario.zongzi.util.md5String
import org.junit.Assert.assertEquals
import org.junit.Test

class SignatureTest {
    @Test
    fun `the sign-in signature is the md5 hex of Bread and the time, zero-padded`() {
        // Both strings are 32 hex digits, leading zero kept.
        assertEquals("01D86301C50606D2AC8217BC0CCEDC3B", "Bread:1700000000".md5String())
        assertEquals("01d86301c50606d2ac8217bc0ccedc3b", "Bread:1700000000".md5String(false))
    }
}
