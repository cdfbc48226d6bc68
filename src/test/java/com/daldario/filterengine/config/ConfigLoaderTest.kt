/*
 * Checks ConfigLoader.parseJson on two kinds of input. The first is a shader.json with every
 * section partly filled, where each given key must be read and each missing one must fall back to
 * its default. The second is empty, missing or malformed text. The first test checks nodes,
 * resources, workflow and defaultUniform in turn.
 */
package com.daldario.filterengine.config

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** shader.json as ConfigLoader.parseJson reads it: absent keys keep their defaults. */
class ConfigLoaderTest {

    @Test
    fun `absent keys keep their defaults and given keys are read`() {
        val config = ConfigLoader.parseJson(
            """
            {"nodes": [{"id": "n", "pins": [{"id": "0"}, {"id": "1", "requireSize": false}],
                        "vertex": "v.glsl", "fragment": "f.glsl",
                        "uniform": {"strength": true, "inverseSourceImageTransform": false}},
                       {"id": "bare"}],
             "resources": [{"id": "in", "type": "input"},
                           {"id": "buf", "type": "buffer", "width": 0, "height": 32, "windowSize": 3, "mipmap": true}],
             "workflow": [{"node": "n", "inputs": [{"pin": "0", "resource": "in"}, {"pin": "1", "resource": "buf", "index": 2}],
                           "output": "buf"},
                          {"node": "n"}],
             "defaultUniform": {"strength": 40, "scale": 0.5, "offsets": [0.1, 0.2], "colors": [1, 2], "matrix": [1, 0, 0, 1]}}
            """
        )!!

        // Destructuring throws if fewer than two nodes come back, so this also checks that "bare",
        // which has only an id, is kept.
        val (node, bare) = config.nodes
        // Pin "0" gives no requireSize and reads as true.
        assertEquals(listOf(true, false), node.pins.map { it.requireSize })
        // A partial "uniform" object and an absent one both leave the two transforms on and the rest off.
        assertTrue(node.uniform.strength && node.uniform.sourceImageTransform && !node.uniform.inverseSourceImageTransform)
        assertTrue(bare.uniform.sourceImageTransform && bare.uniform.inverseSourceImageTransform)
        assertFalse(bare.uniform.strength || bare.uniform.background || bare.uniform.resolution)
        assertTrue(bare.pins.isEmpty())

        val (input, buffer) = config.resources
        // The input resource gives no size, so width and height read -1 and windowSize reads 1.
        assertEquals(listOf(-1, -1, 1), listOf(input.width, input.height, input.windowSize))
        assertFalse(input.mipmap)
        // A width of 0 is kept as given, not replaced by the -1 default.
        assertEquals(listOf(0, 32, 3), listOf(buffer.width, buffer.height, buffer.windowSize))
        assertTrue(buffer.mipmap)

        val (first, second) = config.workflow
        // The first input has no index and reads 0; the second keeps its 2.
        assertEquals(listOf(0, 2), first.inputs.map { it.index })
        assertEquals("buf", first.output)
        // A step with no "output" leaves it null.
        assertNull(second.output)
        assertTrue(second.inputs.isEmpty())

        val defaults = config.defaultUniform!!
        assertEquals(40f, defaults.strength)
        assertEquals(0.5f, defaults.scale)
        assertArrayEquals(floatArrayOf(0.1f, 0.2f), defaults.offsets, 0f)
        // The colors are JSON integers but still come back as floats.
        assertArrayEquals(floatArrayOf(1f, 2f), defaults.colors, 0f)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 1f), defaults.matrix, 0f)
    }

    @Test
    fun `an empty object has no nodes and no default uniform, and no text or bad text gives null`() {
        val empty = ConfigLoader.parseJson("{}")!!
        assertTrue(empty.nodes.isEmpty() && empty.resources.isEmpty() && empty.workflow.isEmpty())
        assertNull(empty.defaultUniform)

        assertNull(ConfigLoader.parseJson(null))
        assertNull(ConfigLoader.parseJson(""))
        // A key of the wrong type fails the whole parse instead of being skipped, and so does
        // truncated JSON.
        assertNull(ConfigLoader.parseJson("""{"nodes": 3}"""))
        assertNull(ConfigLoader.parseJson("""{"nodes": ["""))
    }
}
