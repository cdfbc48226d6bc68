/*
 * Tests GraphRegistry in two steps: resolveUri maps a URI to a filter config, and createFilter
 * turns that config into a graph or reuses the graph passed in. A shader.json URI gives a
 * ShaderImageSource whose entity is read from the JSON's folder, and createFilter loads a
 * RenderGraph over it. Any .png URI gives UriImageData and a UriImageGraph that later lookup
 * tables reuse. URIs matching neither resolve to null, and configs matching neither get a
 * BackgroundPinFilter. Draws are checked through GlRecord's recorded uniforms and shader sources.
 */
package com.daldario.filterengine.render.graph

import android.graphics.Bitmap
import android.net.Uri
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.graph.render.RenderGraph
import com.daldario.filterengine.graph.render.ShaderImageSource
import com.daldario.filterengine.texture.BitmapTexture
import com.daldario.filterengine.texture.ScreenFrameBuffer
import com.daldario.filterengine.uri.image.UriImageData
import com.daldario.filterengine.uri.image.UriImageGraph
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.gl.GlRecord

/** GraphRegistry asks its plugins in turn: shader.json graphs, then .png lookup tables. */
@RunWith(RobolectricTestRunner::class)
class GraphRegistryTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun `a shader json uri creates a render graph and a png uri a lookup graph`() {
        RuntimeEnvironment.getApplication()
        GlRecord.clear()
        // The JSON and both shaders share this folder, which becomes the entity's baseFolder.
        val dir = folder.newFolder("7")
        File(dir, "v.glsl").writeText("attribute vec4 position;\nvoid main() { gl_Position = position; }\n")
        File(dir, "f.glsl").writeText("precision mediump float;\nvoid main() { gl_FragColor = vec4(0.25); }\n")
        val json = File(dir, "shader.json")
        // defaultUniform's strength of 40 shows up below as the config's current gesture scale.
        json.writeText(
            """{"nodes": [{"id": "n", "pins": [{"id": "0"}], "vertex": "v.glsl", "fragment": "f.glsl"}],
                "resources": [{"id": "in", "type": "input"}],
                "workflow": [{"node": "n", "inputs": [{"pin": "0", "resource": "in"}]}],
                "defaultUniform": {"strength": 40}}"""
        )

        val shaderUri = Uri.fromFile(json)
        // The cast fails the test if the shader plugin does not claim a .json URI.
        val config = GraphRegistry.resolveUri(shaderUri) as ShaderImageSource
        assertEquals(shaderUri, config.getSourceUri())
        assertEquals(dir.path, config.shaderEntity.baseFolder)
        assertEquals(40f, config.getCurrentGestureScale())
        // No previous graph is given, so a new RenderGraph is built around the config's own
        // entity.
        val graph = GraphRegistry.createFilter(config, null, false) as RenderGraph
        assertSame(config.shaderEntity, graph.entity)
        // It is loaded: the node's shaders, read from the json's folder, were compiled.
        assertTrue(GlRecord.shaderSources.any { it.endsWith("gl_FragColor = vec4(0.25); }\n") })

        // warm.PNG is never written and has an uppercase extension, so the png plugin matches on
        // the name alone.
        val lut = GraphRegistry.resolveUri(Uri.fromFile(File(dir, "warm.PNG")))
        assertTrue(lut is UriImageData)
        // The RenderGraph passed in is replaced, since it is not a lookup graph.
        val lutGraph = GraphRegistry.createFilter(lut!!, graph, false)
        assertTrue(lutGraph is UriImageGraph)
        // The next lookup table reuses the lookup graph.
        val next = GraphRegistry.resolveUri(Uri.fromFile(File(dir, "cold.png")))!!
        // Passing the previous lookup graph returns that same instance, not a new one.
        assertSame(lutGraph, GraphRegistry.createFilter(next, lutGraph, false))
    }

    @Test
    fun `unknown and null uris resolve to nothing, and a config no plugin knows gets the default filter`() {
        RuntimeEnvironment.getApplication()
        assertNull(GraphRegistry.resolveUri(null))
        // A shader.json path with no file behind it resolves to nothing.
        assertNull(GraphRegistry.resolveUri(Uri.fromFile(File(folder.root, "absent/shader.json"))))
        // A content URI without a .png name matches no plugin.
        assertNull(GraphRegistry.resolveUri(Uri.parse("content://media/external/images/media/1")))

        // A config with only a source URI and every gesture value null.
        val unknown = object : FilterConfig {
            override fun getSourceUri() = Uri.parse("content://media/external/images/media/1")
            override fun getTotalGestureScale(): Float? = null
            override fun getCurrentGestureScale(): Float? = null
            override fun getCurrentGesturePosition(): FloatArray? = null
            override fun getTotalGesturePosition(): FloatArray? = null
            override fun getCursorPosition(): FloatArray? = null
        }
        val fallback = GraphRegistry.createFilter(unknown, null, false)
        assertTrue(fallback is BackgroundPinFilter)
        // The fallback is reused when it is passed back in.
        assertSame(fallback, GraphRegistry.createFilter(unknown, fallback, false))

        // It draws its background from a texture unit that GLES 2.0 guarantees (0 to 7).
        GlRecord.clear()
        // frame() supplies each lookup, and an 8 by 8 screen buffer is the final target.
        fallback.attachLookup({ _, _ -> frame() }, ScreenFrameBuffer(8, 8))
        assertTrue(GlRecord.uniforms["background"]!!.toInt() < 8)
    }

    @Test
    fun `a lookup graph passes over a png uri without a scheme and has no lookup after a reset`() {
        RuntimeEnvironment.getApplication()
        val warm = File(folder.root, "warm.png")
        // Writes a real 8 by 8 PNG, so the first lookup graph has a file to read.
        warm.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val graph = GraphRegistry.createFilter(GraphRegistry.resolveUri(Uri.fromFile(warm))!!, null, false) as UriImageGraph
        // A relative path with no scheme still resolves as a lookup table and reuses the graph.
        assertSame(graph, GraphRegistry.createFilter(GraphRegistry.resolveUri(Uri.parse("luts/cold.png"))!!, graph, false))

        // After reset, attach sets the graph up again, and the next draw records hasLookup as 0.
        graph.reset()
        graph.attach()
        GlRecord.clear()
        graph.attachLookup({ _, _ -> frame() }, ScreenFrameBuffer(8, 8))
        assertEquals("0", GlRecord.uniforms["hasLookup"])
    }

    /**
     * An 8 by 8 bitmap uploaded into a BitmapTexture, used as the input frame.
     */
    private fun frame() = BitmapTexture(false, false).apply { upload(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
}
