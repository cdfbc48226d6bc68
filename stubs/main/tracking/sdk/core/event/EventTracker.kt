// Stand-in for the tracking SDK's EventTracker (tracking.sdk.core, served by no registry). initialize keeps the
// host and the providers; track posts each event as JSON to <host>/events over OkHttp, with the common params
// and the account and client headers. Only the members the app calls.
package tracking.sdk.core.event

import android.app.Application
import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import tracking.sdk.core.api.config.AccountProvider
import tracking.sdk.core.api.config.ClientInfoProvider
import tracking.sdk.core.event.params.CommonParamsProvider
import java.io.IOException

object EventTracker {
    private const val TAG = "EventTracker"
    private val client by lazy { OkHttpClient() }
    private var host: String? = null
    private var debug = false
    private var paramsProvider: CommonParamsProvider? = null
    private var accountProvider: AccountProvider? = null
    private var clientInfoProvider: ClientInfoProvider? = null

    @JvmStatic
    fun initialize(
        application: Application,
        host: String,
        debug: Boolean,
        paramsProvider: CommonParamsProvider,
        accountProvider: AccountProvider,
        clientInfoProvider: ClientInfoProvider
    ) {
        this.host = host.trimEnd('/')
        this.debug = debug
        this.paramsProvider = paramsProvider
        this.accountProvider = accountProvider
        this.clientInfoProvider = clientInfoProvider
    }

    @JvmStatic
    fun track(name: String, vararg params: Pair<String, String>) {
        val host = host ?: return
        val body = mapOf(
            "event" to name,
            "timestamp" to System.currentTimeMillis(),
            "params" to (paramsProvider?.getCommonParams().orEmpty() + params)
        )
        val request = Request.Builder()
            .url("$host/events")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(body)))
        accountProvider?.getAuthorization()?.let { request.header("Authorization", it) }
        clientInfoProvider?.let {
            request.header("User-Agent", it.getUserAgent())
            request.header("X-Channel", it.getChannel())
        }
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "event $name not sent", e)
            }

            override fun onResponse(call: Call, response: Response) {
                if (debug) Log.d(TAG, "event $name sent: ${response.code()}")
                response.close()
            }
        })
    }
}
