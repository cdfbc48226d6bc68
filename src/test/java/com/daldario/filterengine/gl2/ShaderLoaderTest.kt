package com.daldario.filterengine.gl2

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** #include is expanded recursively, each path relative to the file that includes it. */
@RunWith(RobolectricTestRunner::class)
class ShaderLoaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun write(path: String, text: String) =
        File(folder.root, path).apply { parentFile!!.mkdirs() }.writeText(text)

    @Test
    fun `includes resolve relative to the including file and the defines come first`() {
        RuntimeEnvironment.getApplication()
        write("shader/main.glsl", "precision mediump float;\n#include <lib/tint.glsl>\n#include \"missing.glsl\"\nvoid main() { gl_FragColor = tint(vec4(ZERO)); }\n")
        write("shader/lib/tint.glsl", "#include \"consts.glsl\"\nvec4 tint(vec4 c) { return c * TINT; }\n")
        write("shader/lib/consts.glsl", "#include <../../common/zero.glsl>\nconst vec4 TINT = vec4(0.5);\n")
        // Same name beside main.glsl: a nested include must not pick this one.
        write("shader/consts.glsl", "const vec4 TINT = vec4(9.0);\n")
        write("common/zero.glsl", "const float ZERO = 0.0;\n")

        val source = ShaderLoader.loadShaderSource(File(folder.root, "shader").path, "main.glsl")!!

        assertTrue(source.startsWith("#define ANDROID_VERSION 35\n#define BUTTERCAM_VERSION 122\nprecision mediump float;\n"))
        assertTrue(source.contains("vec4(0.5)"))
        assertFalse(source.contains("vec4(9.0)"))
        // Each included text stands where its directive stood, innermost first.
        val order = listOf("const float ZERO", "const vec4 TINT", "vec4 tint(", "void main()").map { source.indexOf(it) }
        assertTrue(order.toString(), order.all { it >= 0 } && order == order.sorted())
        // An include that cannot be read keeps its directive; every other one is gone.
        assertEquals(1, Regex("#include").findAll(source).count())
        assertTrue(source.contains("#include \"missing.glsl\""))

        assertNull(ShaderLoader.loadShaderSource(folder.root.path, "absent.glsl"))
    }
}
