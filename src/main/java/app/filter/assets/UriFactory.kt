/*
 * Registers the filter source loader with the engine and builds file URIs carrying the shader hash
 * as "salt" and a position as query parameters.
 */
package app.filter.assets

import android.net.Uri
import app.filter.cache.FilterSourceLoader
import com.daldario.filterengine.FilterEngine
import java.io.File

object UriFactory {

    fun registerFilterClass() {
        FilterEngine.register(FilterSourceLoader::class.java)
    }

    fun buildFileUri(path: String, position: String, shaderHash: String?): Uri {
        return Uri.fromFile(File(path))
            .buildUpon()
            .appendQueryParameter("salt", shaderHash)
            .appendQueryParameter("position", position)
            .build()
    }
}
