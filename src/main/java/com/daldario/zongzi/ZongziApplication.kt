/*
 * Sets up process-wide services when the app starts and exposes the running Application through
 * its companion object. attachBaseContext stores the instance before onCreate runs, so the
 * companion getters work from then on. onCreate then does its setup in order: debug tooling, the
 * analytics agent, image loading, the filter engine, the RxJava error handler, and finally the
 * account and analytics. RxErrorHandler unwraps an undeliverable error and picks a handling path
 * by exception type.
 */
package com.daldario.zongzi

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Environment
import android.util.Log
import android.webkit.WebView
import com.daldario.filterengine.FilterEngine
import com.daldario.zongzi.account.AccountManager
import com.daldario.zongzi.analytics.AnalyticsInitializer
import com.daldario.zongzi.fresco.Drawee
import com.daldario.zongzi.network.ServiceException
import com.daldario.zongzi.util.PackageInfoHolder
import com.daldario.zongzi.util.report
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryPerformance
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.SocketException

open class ZongziApplication : Application() {

    private fun installErrorHandler() {
        // Handle errors that RxJava could not deliver to a subscriber.
        RxJavaPlugins.setErrorHandler(RxErrorHandler)
    }

    /**
     * This runs before onCreate, so the companion accessors are usable from onCreate onward.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // Debug logging and WebView remote debugging are turned on only in debug builds.
        if (PackageInfoHolder.debug) {
            Timber.plant(Timber.DebugTree())
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val builder = FlurryAgent.Builder()
        builder.withDataSaleOptOut(false)
        builder.withCaptureUncaughtExceptions(true)
        builder.withIncludeBackgroundSessionsInMetrics(true)
        // Debug builds log verbosely, and release builds log errors only.
        builder.withLogLevel(if (PackageInfoHolder.debug) Log.VERBOSE else Log.ERROR)
        builder.withPerformanceMetrics(FlurryPerformance.ALL)
        builder.build(this, "YOUR_API_KEY")
        Drawee.initialize()
        FilterEngine.init(PackageInfoHolder.debug, this, 122)
        e.c.a.a.a.a_2.a.a()
        installErrorHandler()

        // The account is read from local storage before analytics starts.
        AccountManager.initialize()
        AnalyticsInitializer.init(this)
    }

    companion object {
        val packageName: String
            get() = instance.packageName

        val packageManager: PackageManager
            get() = instance.packageManager

        val resources: Resources
            get() = instance.resources

        val assets: AssetManager
            get() = instance.assets

        val contentResolver: ContentResolver
            get() = instance.contentResolver

        val filesDir: File
            get() = instance.filesDir


        /**
         * This is lateinit, so any companion getter called before attachBaseContext throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: ZongziApplication
            private set

        val cacheDir: File
            get() = instance.cacheDir

        val externalCacheDir: File
            get() = instance.externalCacheDir!!

        /**
         * Resolves the BreadVideo folder and creates it on demand. It returns an empty string if
         * the public pictures directory is null, and null if the folder cannot be created.
         */
        val breadVideoDirectory: String?
            get() {
                // With storage mounted, the path is the public Pictures/BreadVideo folder.
                // Otherwise it falls back to the app-private filesDir/BreadVideo, for example when
                // storage is unmounted.
                val file = when (Environment.getExternalStorageState()) {
                    Environment.MEDIA_MOUNTED -> File(
                            // use standard pictures dir
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) ?: return "",
                            "BreadVideo")
                    else -> File(instance.filesDir.absolutePath, "BreadVideo")
                }

                // mkdirs is tried only when the path is missing; an existing folder is returned as
                // is.
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Timber.d("MyCameraApp : Error failed to create directory")
                        return null
                    }
                }
                return file.absolutePath
            }

        fun getString(resId: Int): String {
            return instance.getString(resId)
        }
    }

    /**
     * Serves as RxJava's global handler for errors that have no subscriber left to receive them.
     */
    private object RxErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            var realE: Throwable? = e
            // Only one level of wrapping is removed, so the type checks below test the original
            // cause.
            if (realE is UndeliverableException) {
                realE = realE.cause
            }

            // Network and service failures are logged and reported, then swallowed.
            if (realE is IOException || realE is SocketException || realE is ServiceException) {
                Timber.e(realE)
                realE.report()
                return
            } else if (realE is InterruptedException) {
                // Interruptions, usually from disposed blocking work, are logged and reported but
                // not rethrown.
                Timber.e(realE)
                realE.report()
                return
            } else if (realE is NullPointerException || realE is IllegalArgumentException) {
                // Null-pointer and illegal-argument errors go to the current thread's uncaught
                // handler, so they surface as crashes instead of being swallowed.
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), realE)
                return
            } else if (realE is IllegalStateException) {
                // Illegal-state errors are logged and reported only.
                Timber.e(realE)
                realE.report()
                return
            }

            // Any other type is logged, reported and flagged with a warning.
            Timber.e(realE)
            realE!!.report()
            Timber.w("Undeliverable exception received, not sure what to do : $realE")
        }
    }
}
