/*
 * Reads shader source files, expands #include directives recursively, and prepends version
 * defines. It also compiles and links shader pairs into GL programs and checks GL errors. Failures
 * come back as null source or a handle of 0 and are logged under one tag; failed compiles are
 * logged only in debug mode.
 */
package com.daldario.filterengine.gl2

import android.opengl.GLES20
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.daldario.filterengine.EngineConfig
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset

private const val TAG = "Programs"

/**
 * Load GL shader from external file, and it can parse the <#include path> syntax to merge shader from parts.
 */
object ShaderLoader {
    /**
     * Matches optional leading whitespace, then #include and a path between < > or quotes; group 1
     * captures the path. The opening and closing delimiters are not required to match.
     */
    private val INCLUDE_PATTERN = Regex("\\s*#include\\s*[<\"](.*)[>\"]")

    private fun loadWithIncludes(path: String): String? {
        // Nested include paths are resolved against the directory of the file that contains the
        // directive.
        val pwd = File(path).parent
        return readFileText(File(path))?.replace(INCLUDE_PATTERN) { matchResult ->
            if (matchResult.groupValues.size != 2) {
                matchResult.value
            } else {
                "\n" + (loadWithIncludes(PathResolver.resolvePath(pwd, matchResult.groupValues[1]))
                    ?: matchResult.value)
            }
        }
    }

    private fun readFileText(file: File): String? {
        return try {
            // The whole file is decoded with the platform default charset. An IOException yields
            // null rather than propagating.
            FileInputStream(file).use { String(it.readBytes(), Charset.defaultCharset()) }
        } catch (e: IOException) {
            return null
        }
    }

    /**
     * Returns a linked program handle, or 0 if glCreateProgram or linking fails. It must be called
     * with a current GL context.
     */
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        var program = GLES20.glCreateProgram()
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, pixelShader)
            GLES20.glLinkProgram(program)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: ")
                Log.e(TAG, GLES20.glGetProgramInfoLog(program))
                GLES20.glDeleteProgram(program)
                program = 0
            }
        }
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        var shader = GLES20.glCreateShader(type)
        if (shader != 0) {
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            // A status of 0 means the compile failed; the shader is deleted and 0 is returned.
            if (compiled[0] == 0) {
                if (EngineConfig.debugEnabled) {
                    Log.e(TAG, "Could not compile shader $type:")
                    Log.e(TAG, GLES20.glGetShaderInfoLog(shader))
                    Log.e(TAG, "original source code is")
                    logShaderSource(source)
                }
                GLES20.glDeleteShader(shader)
                shader = 0
            }
        }
        return shader
    }

    private fun logShaderSource(source: String) {
        source.split("\n")
            .mapIndexed { index, line -> String.format("[%04d]    ", index + 1) + line }
            .withIndex()
            .groupBy { it.index / 20 }
            .forEach {
                Log.e(TAG, it.value.joinToString(separator = "\n", prefix = "-\n") {
                    it.value
                })
            }
    }

    /**
     * Expand "#include <path>" to existing file's contents, and all other macros are not handled here.
     * @param filePath shader file path.
     */
    fun loadShaderSource(baseFolderPath: String, filePath: String): String? {
        // Includes are expanded first. The two defines are then placed at the very top of the
        // source, so shader code can test the SDK level and the engine mode.
        val realPath = PathResolver.resolvePath(baseFolderPath, filePath)
        loadWithIncludes(realPath)?.let {
            return "#define ANDROID_VERSION ${Build.VERSION.SDK_INT}\n" +
                    "#define BUTTERCAM_VERSION ${EngineConfig.mode}\n" + it
        }

        return null
    }

    /**
     * GL error check
     */
    fun checkGlError(operation: String, tag: String): Int {
        // glGetError returns one error flag per call. The value is returned so callers can react
        // to it, and an empty tag falls back to a default log tag.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val msg = operation + ": glError 0x" + Integer.toHexString(error) + ", " + error
            Log.w(if (TextUtils.isEmpty(tag)) "CHECK GL ERROR" else tag, msg)
        }
        return error
    }
}
