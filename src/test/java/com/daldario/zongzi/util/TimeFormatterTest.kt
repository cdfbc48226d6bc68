/*
 * Checks formatDuration on fixed millisecond values, and formatRelativeTime against the app's
 * string resources using times counted back from the current clock.
 */
package com.daldario.zongzi.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimeFormatterTest {
    @Test
    fun `durations print minutes and seconds without a cap`() {
        // Anything under a second shows as 00:00. 3_725_000 ms is 62 minutes 5 seconds, and the
        // minutes are not carried into hours.
        assertEquals("00:00", 999L.formatDuration())
        assertEquals("62:05", 3_725_000L.formatDuration())
    }

    @Test
    fun `relative times count minutes, hours and days`() {
        val resources = RuntimeEnvironment.getApplication().resources
        val now = System.currentTimeMillis()
        val minute = 60_000L
        // Each bucket rounds down: 30 seconds reads as just now, 125 minutes as 2 hours and 49
        // hours as 2 days; the counts are formatted as Long values.
        assertEquals(resources.getString(com.daldario.zongzi.R.string.just_now), (now - 30_000).formatRelativeTime(resources))
        assertEquals(resources.getString(com.daldario.zongzi.R.string.minutes_ago).format(5L), (now - 5 * minute).formatRelativeTime(resources))
        assertEquals(resources.getString(com.daldario.zongzi.R.string.hours_ago).format(2L), (now - 125 * minute).formatRelativeTime(resources))
        assertEquals(resources.getString(com.daldario.zongzi.R.string.days_ago).format(2L), (now - 49 * 60 * minute).formatRelativeTime(resources))
    }
}
