package com.daldario.filterengine.gl

import android.opengl.GLES20
import com.daldario.filterengine.gl2.ShaderLoader
import kotlin.reflect.KClass

/**
 * One GL program per ShaderSource. bindProgram builds it on the first call and, on every call, binds
 * the locations of the LocationHolder fields that the given class declares, so a base class and its
 * subclass each bind their own fields.
 */
object ProgramManager {
    private val programs = HashMap<ShaderSource, Int>()

    fun bindProgram(source: ShaderSource, clazz: KClass<*>): Int {
        val program = programs.getOrPut(source) {
            ShaderLoader.createProgram(source.vertexSource ?: "", source.fragmentSource ?: "")
        }
        clazz.java.declaredFields
            .filter { LocationHolder::class.java.isAssignableFrom(it.type) }
            .forEach {
                it.isAccessible = true
                (it.get(source) as? LocationHolder)?.bindLocation(program)
            }
        return program
    }

    fun useProgram(source: ShaderSource) {
        GLES20.glUseProgram(programs[source] ?: 0)
    }

    fun deleteProgram(source: ShaderSource) {
        programs.remove(source)?.let { GLES20.glDeleteProgram(it) }
    }
}
