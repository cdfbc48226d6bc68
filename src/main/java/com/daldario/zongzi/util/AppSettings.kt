package com.daldario.zongzi.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object AppSettings {

  // Opens this app's details page in the system settings, where permissions are granted by hand
  fun createIntent(context: Context): Intent {
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
  }
}
