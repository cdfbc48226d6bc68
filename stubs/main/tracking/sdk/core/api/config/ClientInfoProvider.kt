// Stand-in for the tracking SDK's ClientInfoProvider (tracking.sdk.core, served by no registry): the client
// details that EventTracker sends with each event. Only the members the app implements.
package tracking.sdk.core.api.config

interface ClientInfoProvider {
    fun getUserAgent(): String

    fun getChannel(): String
}
