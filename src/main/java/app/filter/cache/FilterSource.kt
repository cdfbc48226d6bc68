/*
 * Turns a filter package URI into a FilterConfig. The factory opens the package from assets or
 * storage, then reads and parses the JSON config at the location named by the URI. It keeps the
 * URI, the parsed entity and the open loader together. The gesture getters expose fields of the
 * config's default uniform, each returning null when the config declares none. FilterSourceLoader
 * later reuses the entity and loader to build the render graph.
 */
package app.filter.cache

import android.net.Uri
import app.filter.assets.PackageLoader
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.config.ConfigLoader
import com.daldario.filterengine.config.FilterConfig as FilterEntity
import com.daldario.filterengine.config.DefaultUniform as FilterParam
import com.daldario.filterengine.gl2.PathResolver
import java.io.File

class FilterSource private constructor(
    val raw: Uri,
    val entity: FilterEntity,
    val wrapper: PackageLoader
) : FilterConfig {
    companion object Factory {
        // Builds a source from a package URI, or returns null if the package can't be opened or parsed.
        fun create(uri: Uri?): FilterConfig? {
            if (uri == null) {
                return null
            }
            val path = uri.path
            if (path != null) {
                // A missing position query parameter rejects the URI outright. The salt, read
                // below, is optional and is passed on as null when absent.
                val position = uri.getQueryParameter("position") ?: return null
                val shaderPath: String? = PathResolver.resolvePath("/", position)
                if (shaderPath != null) {
                    val salt = uri.getQueryParameter("salt")
                    // With no host, the path is treated as a local file and must exist; URIs with
                    // a host skip this check.
                    if (uri.host.isNullOrEmpty() && !File(path).exists()) {
                        return null
                    }
                    // Only the android_asset host reads from the APK's assets. Every other URI is
                    // opened as a file, and a failed open yields null.
                    val isAsset = uri.host == "android_asset"
                    val wrapper = PackageLoader()
                    if (if (isAsset) !wrapper.openAsset(path, salt) else !wrapper.openFile(path, salt)) {
                        return null
                    }
                    val entity = ConfigLoader.parseJson(wrapper.readSource(shaderPath))
                    if (entity != null) {
                        // Config-relative resources resolve against the config's directory; for
                        // example, a shaderPath of /glow/config.json gives a baseFolder of /glow.
                        entity.baseFolder = File(shaderPath).parent
                        if (entity != null) {
                            return FilterSource(
                                uri,
                                entity,
                                wrapper
                            )
                        }
                    }
                }
            }
            return null
        }
    }

    override fun getSourceUri(): Uri = raw

    override fun getTotalGestureScale(): Float? {
            // Total scale maps to the uniform's scale, while current scale below maps to strength.
            // Current position, total position and cursor map to offsets, matrix and colors.
            val param: FilterParam? = this.entity.defaultUniform
            return if (param != null) {
                param.scale
            } else null
        }

    override fun getCurrentGestureScale(): Float? {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.strength
            } else null
        }

    override fun getCurrentGesturePosition(): FloatArray? {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.offsets
            } else null
        }

    override fun getTotalGesturePosition(): FloatArray? {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.matrix
            } else null
        }

    override fun getCursorPosition(): FloatArray? {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.colors
            } else null
        }

}
