package com.daldario.filterengine.gl

/**
 * An object that owns a GL program; ProgramManager builds the program from these two sources.
 */
interface ShaderSource {
    val vertexSource: String?
    val fragmentSource: String?
}
