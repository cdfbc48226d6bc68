/*
 * Holds process-wide analytics settings that init fills once, then serves them to callers and
 * posts crumb batches. User values are fetched from the provider on every read. Session values
 * come from the optional session object. Both therefore reflect those objects' current state
 * rather than a snapshot. init must run first, because reading a lateinit property or a user
 * getter before it throws UninitializedPropertyAccessException.
 */
package app.calvirel

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import app.sdk.analytics.calvirel.config.Hook
import app.sdk.analytics.calvirel.config.SessionInfo
import app.sdk.analytics.calvirel.config.UserProvider
import com.daldario.calvirel.core.api.CalvirelApi
import com.daldario.calvirel.core.entity.CrumbEntity
import io.reactivex.schedulers.Schedulers

object CalvirelConfig {
    val isDebugEnabled: Boolean
        get() = debugEnabled

    lateinit var host: String
        private set
    lateinit var applicationId: String
        private set
    lateinit var versionName: String
        private set
    lateinit var application: Application
        private set

    var hook: Hook? = null
        private set
    private lateinit var userProvider: UserProvider
    private var session: SessionInfo? = null
    /**
     * Starts as true, so isDebugEnabled reports true until init supplies the real flag.
     */
    private var debugEnabled = true

    val userId: String?
        get() = userProvider.getUserId()

    val userToken: String?
        get() = userProvider.getUserToken()

    val userName: String?
        get() = userProvider.getUserName()

    val sessionId: String?
        get() = if (session == null) {
            null
        } else session!!.getId()

    val sessionToken: String?
        get() = if (session == null) {
            null
        } else session!!.getToken()

    fun init(
        application: Application,
        host: String,
        debugEnabled: Boolean,
        userProvider: UserProvider,
        session: SessionInfo?,
        hook: Hook?
    ) {
        CalvirelConfig.debugEnabled = debugEnabled
        CalvirelConfig.host = host
        CalvirelConfig.application = application
        CalvirelConfig.hook = hook
        CalvirelConfig.session = session
        CalvirelConfig.userProvider = userProvider
        // The package name is also the key for the package-manager lookup that yields versionName.
        applicationId = application.packageName
        val info = application.packageManager.getPackageInfo(applicationId,
            PackageManager.GET_CONFIGURATIONS)
        versionName = info.versionName

    }

    @SuppressLint("CheckResult")
    fun sendCrumbs(crumbs: List<CrumbEntity>) {
        // Runs on the IO scheduler. Success is ignored, and failures are only logged when debug is
        // on. The returned Disposable is dropped, which the CheckResult suppression permits.
        CalvirelApi.sendCrumbs(crumbs)
            .subscribeOn(Schedulers.io())
            .subscribe({ }) {
                error -> if (isDebugEnabled) Log.e("CalvirelApi", "post", error)
            }
    }
}
