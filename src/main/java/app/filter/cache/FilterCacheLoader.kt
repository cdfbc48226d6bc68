/*
 * Specialises the render graph so that bitmaps, shader sources and video files are all pulled from
 * the opened filter package through its PackageLoader instead of being read directly. createNodes
 * turns every node in the parsed config into a prepared shader renderer. It registers each one
 * both by id and in declaration order.
 */
package app.filter.cache

import app.filter.assets.PackageLoader
import com.daldario.filterengine.graph.render.RenderGraph
import com.daldario.filterengine.graph.render.ShaderRenderer
import com.daldario.filterengine.config.FilterConfig as FilterEntity
import com.daldario.filterengine.config.Node
import com.daldario.filterengine.texture.TextureInput
import com.daldario.filterengine.texture.VideoTexture
import com.daldario.filterengine.texture.DecodedVideoTexture
import java.io.File

class FilterCacheLoader(entity: FilterEntity, pathPackage: String, private val btrWrapper: PackageLoader, useAlternateLoader: Boolean) : RenderGraph(entity, useAlternateLoader) {

    override fun createBitmapStatic(path: String, windowSize: Int, mipmap: Boolean): TextureInput {
        return btrWrapper.loadBitmap(path, mipmap)
    }

    override fun createNodes() {
        for (node in this.entity.nodes) {
            val renderer = createShaderRenderer(node)
            // Each renderer is prepared before registration, so every renderer the graph holds is
            // already usable.
            renderer.prepare()
            nodesById.put(node.id, renderer)
            nodes.add(renderer)
        }
    }

    private fun createShaderRenderer(node: Node): ShaderRenderer {
        return ShaderRenderer(
            btrWrapper.buildShaderSource(node.fragment),
            btrWrapper.buildShaderSource(node.vertex),
            node
        )
    }

    override fun createVideoStatic(path: String, windowSize: Int, mipmap: Boolean): TextureInput {
        val file: File? = btrWrapper.extractVideo(path)
        // The flag picks the texture class. Both classes receive the absolute path of the file the
        // loader extracted for this video.
        return if (this.useAlternateLoader) {
            VideoTexture(file!!.getAbsolutePath(), mipmap)
        } else DecodedVideoTexture(file!!.getAbsolutePath(), mipmap)
    }
}
