// Stand-in for the tracking SDK's CommonParamsProvider (tracking.sdk.core, served by no registry): parameters
// that EventTracker adds to every event. Only the member the app implements.
package tracking.sdk.core.event.params

interface CommonParamsProvider {
    fun getCommonParams(): Map<String, String>
}
