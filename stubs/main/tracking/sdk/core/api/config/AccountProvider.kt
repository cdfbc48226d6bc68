// Stand-in for the tracking SDK's AccountProvider (tracking.sdk.core, served by no registry): the account
// tokens that EventTracker sends with each event. Only the members the app implements.
package tracking.sdk.core.api.config

interface AccountProvider {
    fun getAuthorization(): String?

    fun getRefreshToken(): String?

    fun getAccessToken(): String?
}
