/*
 * Formats millisecond values for display. formatDuration gives mm:ss, and formatRelativeTime gives
 * just now, minutes, hours or days ago from string resources, or a month-day date from three days
 * on.
 */
package com.daldario.zongzi.util

import android.content.res.Resources
import com.daldario.zongzi.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Long.formatDuration(): String {
  val totalSeconds = this / 1000
  val minutes = totalSeconds / 60
  val seconds = totalSeconds - minutes * 60
  return "%02d:%02d".format(minutes, seconds)
}

fun Long.formatRelativeTime(resource: Resources): String {
  val duration = (System.currentTimeMillis() - this) / 1000
  val minutes = duration / 60
  val hours = minutes / 60
  val days = hours / 24

  return when {
    // Each tier uses whole truncated units, so 90 minutes ago gives hours 1, and a future time
    // falls through to just now.
    days >= 3 -> SimpleDateFormat("MM月dd日", Locale.getDefault()).format(Date(this))
    days in 1..2 -> formatAgo(resource, R.string.days_ago, days)
    hours in 1..23 -> formatAgo(resource, R.string.hours_ago, hours)
    minutes in 1..59 -> formatAgo(resource, R.string.minutes_ago, minutes)
    else -> resource.getString(R.string.just_now)
  }
}

private fun formatAgo(resources: Resources, resId: Int, value: Long): String =
  String.format(resources.getString(resId), value)
