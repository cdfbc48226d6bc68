/*
 * Tests drive RenderGraph from a JSON config parsed by ConfigLoader, with its shader files written
 * into a temporary folder that is set as the entity's baseFolder before load() compiles the nodes.
 * attachLookup then hands the graph a lookup that supplies input textures and the final target,
 * and the test reads what was drawn from GlRecord's recorded uniforms and draws. Because GlRecord
 * is read statically and gathers calls across tests, each graph test clears it first. The last
 * test checks FrameBufferPool's slot order on its own, with no graph.
 */
package com.daldario.filterengine.graph.render

import com.daldario.filterengine.config.ConfigLoader
import com.daldario.filterengine.gl2.MatrixPresets
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture
import com.daldario.filterengine.texture.TextureInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.gl.GlRecord

/** The workflow: each step's pins get the resources named, and a step without output draws to the final target. */
@RunWith(RobolectricTestRunner::class)
class RenderGraphTest {
    /**
     * A fresh folder per test holds the shader files the config names.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** A camera history: frame i steps back is (10 + i) pixels square. */
    private class History : TextureInput {
        // History owns no GL objects, so release and mipmap generation do nothing.
        override fun release() {}
        override fun generateMipmaps() {}
        // Each call builds a new texture whose size encodes the index, so a recorded pin size
        // shows which frame a step read: index 1 gives 11 by 11 and index 0 gives 10 by 10.
        override fun get(index: Int): Texture = object : Texture {
            override fun bindToUnit(unit: Int) {}
            override val textureId = 100 + index
            override fun getTransformMatrix() = MatrixPresets.newOrthographic()
            override fun getHeight() = 10 + index
            override fun getWidth() = 10 + index
        }
        // The history's own size matches its index 0 frame.
        override fun getHeight() = 10
        override fun getWidth() = 10
    }

    /**
     * Screen only counts calls, so the test can tell whether a draw went to the final target. Its
     * size is 64 wide and 32 high.
     */
    private class Screen : RenderTarget {
        var binds = 0
        var swaps = 0
        override fun bind() { binds++ }
        override fun swap() { swaps++ }
        override fun getHeight() = 32
        override fun getWidth() = 64
    }

    @Test
    fun `steps read the pins and resources named and draw into their output or the final target`() {
        // Creates the Robolectric application before any engine class runs.
        RuntimeEnvironment.getApplication()
        GlRecord.clear()
        // Minimal shaders, enough to compile and draw; the vertex shader declares the position
        // attribute.
        File(folder.root, "v.glsl").writeText("attribute vec4 position;\nvoid main() { gl_Position = position; }\n")
        File(folder.root, "f.glsl").writeText("precision mediump float;\nvoid main() { gl_FragColor = vec4(1.0); }\n")
        // blur reads camera frame 1 into the 16 by 8 buffer half. mix reads half on pin A and
        // camera on pin B, with no index and no output. baseFolder lets the node's shader paths
        // resolve inside the temporary folder.
        val entity = ConfigLoader.parseJson(
            """
            {"nodes": [{"id": "blur", "pins": [{"id": "Src"}], "vertex": "v.glsl", "fragment": "f.glsl"},
                       {"id": "mix", "pins": [{"id": "A"}, {"id": "B"}], "vertex": "v.glsl", "fragment": "f.glsl"}],
             "resources": [{"id": "camera", "type": "input", "windowSize": 2},
                           {"id": "half", "type": "buffer", "width": 16, "height": 8}],
             "workflow": [{"node": "blur", "inputs": [{"pin": "Src", "resource": "camera", "index": 1}], "output": "half"},
                          {"node": "mix", "inputs": [{"pin": "A", "resource": "half"}, {"pin": "B", "resource": "camera"}]}]}
            """
        )!!.apply { baseFolder = folder.root.path }
        // load() must run before attachLookup, since the draws need compiled programs.
        val graph = RenderGraph(entity, false).apply { load() }

        // Gets one entry per lookup call, so the two entries expected below mean one call for each
        // step that reads camera.
        val asked = mutableListOf<Pair<String, Int>>()
        val screen = Screen()
        // Every lookup call returns a new History.
        graph.attachLookup({ name, windowSize -> asked += name to windowSize; History() }, screen)

        // The input is looked up by its resource id with its window size.
        assertEquals(listOf("camera" to 2, "camera" to 2), asked)
        // index 1 is the frame before the latest, an absent index the latest; the buffer comes at its size.
        assertEquals("[11.0, 11.0]", GlRecord.uniforms["pinSrcSize"])
        // Pin B had no index, so it read frame 0, which is 10 by 10.
        assertEquals("[10.0, 10.0]", GlRecord.uniforms["pinBSize"])
        // The buffer's size is recorded width first, giving 16 then 8.
        assertEquals("[16.0, 8.0]", GlRecord.uniforms["pinASize"])
        // Two draws, of which only the step without output went to the final target.
        assertEquals(2, GlRecord.draws.size)
        // One bind and one swap, both from mix; blur drew into half.
        assertEquals(1, screen.binds)
        assertEquals(1, screen.swaps)
    }

    @Test
    fun `a node's uniforms take their shader names and start values, and the background a unit every device has`() {
        RuntimeEnvironment.getApplication()
        GlRecord.clear()
        File(folder.root, "v.glsl").writeText("attribute vec4 position;\nvoid main() { gl_Position = position; }\n")
        File(folder.root, "f.glsl").writeText("precision mediump float;\nvoid main() { gl_FragColor = vec4(1.0); }\n")
        val entity = ConfigLoader.parseJson(
            """
            {"nodes": [{"id": "n", "pins": [{"id": "0"}], "vertex": "v.glsl", "fragment": "f.glsl",
                        "uniform": {"timestamp": true, "background": true}}],
             "resources": [{"id": "in", "type": "input"}],
             "workflow": [{"node": "n", "inputs": [{"pin": "0", "resource": "in"}]}]}
            """
        )!!.apply { baseFolder = folder.root.path }
        // setTimestamp is called before attachLookup, so the draw it triggers records 12.
        val graph = RenderGraph(entity, false).apply { load() }
        graph.setTimestamp(12f)
        graph.attachLookup({ _, _ -> History() }, Screen())

        assertEquals("12.0", GlRecord.uniforms["timestamp"])
        // History's textures return MatrixPresets.newOrthographic() as their transform, and the
        // uniform holds that same matrix's contents.
        assertEquals(MatrixPresets.newOrthographic().contentToString(), GlRecord.uniforms["inverseSourceImageTransform"])
        // GLES 2.0 guarantees texture units 0 to 7 only.
        assertTrue(GlRecord.uniforms["background"]!!.toInt() < 8)
    }

    @Test
    fun `a buffer's index 0 is the frame drawn last, and older indices walk back`() {
        RuntimeEnvironment.getApplication()
        // Three slots of 4 by 4 pixels.
        val buffer = FrameBufferPool(3).apply { ensureSize(4, 4) }
        // Each round draws a frame and reads slot 0 right after the swap, so latest holds the
        // texture each frame landed in. With three slots the rounds use slots A, B, C, A.
        val latest = (1..4).map { buffer.bind(); buffer.swap(); buffer[0].textureId }

        assertEquals(3, latest.take(3).toSet().size)
        // The fourth frame reuses the first slot; the two frames before it follow.
        assertEquals(latest[0], latest[3])
        // After the fourth frame, index 1 is the third frame's slot and index 2 is the second
        // frame's.
        assertEquals(latest[2], buffer[1].textureId)
        assertEquals(latest[1], buffer[2].textureId)
    }
}
