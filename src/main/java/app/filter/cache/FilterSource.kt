package app.filter.cache

import android.net.Uri
import app.filter.assets.PackageLoader
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.config.ConfigLoader
import com.daldario.filterengine.core.graph.render.config.FilterEntity
import com.daldario.filterengine.core.graph.render.config.FilterParam
import com.daldario.filterengine.gl2.PathResolver
import java.io.File

class FilterSource private constructor(
    override val raw: Uri,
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
                val position = uri.getQueryParameter("position") ?: return null
                val shaderPath: String? = PathResolver.instance.resolvePath("/", position)
                if (shaderPath != null) {
                    val salt = uri.getQueryParameter("salt")
                    if (uri.host.isNullOrEmpty() && !File(path).exists()) {
                        return null
                    }
                    val isAsset = uri.host == "android_asset"
                    val wrapper = PackageLoader()
                    if (if (isAsset) !wrapper.openAsset(path, salt) else !wrapper.openFile(path, salt)) {
                        return null
                    }
                    val entity = ConfigLoader.instance.parseJson(wrapper.readSource(shaderPath))
                    if (entity != null) {
                        entity.setBaseFolder(File(shaderPath).parent)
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

    override val startValue: Float?
        get() {
            val param: FilterParam? = this.entity.defaultUniform
            return if (param != null) {
                param.scale
            } else null
        }

    override val endValue: Float?
        get() {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.strength
            } else null
        }

    override val points: FloatArray?
        get() {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.offsets
            } else null
        }

    override val curve: FloatArray?
        get() {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.matrix
            } else null
        }

    override val levels: FloatArray?
        get() {
            val param = this.entity.defaultUniform
            return if (param != null) {
                param.colors
            } else null
        }

}
