package standin

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress

/**
 * Robolectric shadow of libcore.net.InetAddressUtils, in place of Robolectric's own (which resolves any host name,
 * so "localhost" counts as a numeric address and the OSS SDK sends a null Host header to the OSS stand-in). As on a
 * phone, only a literal IPv4 or IPv6 address parses; a name gives null. Registered in robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false, minSdk = 29)
class ShadowInetAddressUtils {
    companion object {
        private val ipv4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
        private val ipv6 = Regex("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%\\w+)?")

        @JvmStatic
        @Implementation
        fun parseNumericAddressNoThrow(address: String?): InetAddress? {
            address ?: return null
            if (!ipv4.matches(address) && !ipv6.matches(address)) return null
            return try {
                InetAddress.getByName(address)
            } catch (e: Exception) {
                null
            }
        }
    }
}
