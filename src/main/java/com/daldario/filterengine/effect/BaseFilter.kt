/*
 * Base for single-pass filters that draw one input texture over a full-screen quad into a
 * RenderTarget. Construction builds the vertex attributes and the source and transform uniforms,
 * and registers the program with ProgramManager. draw binds the target, clears it, uses the
 * program, lets the subclass prepare, applies the uniforms, draws four strip vertices and swaps
 * the target.
 */
package com.daldario.filterengine.effect

import android.graphics.Color
import android.opengl.GLES20
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.ShaderSource
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl.Uniform
import com.daldario.filterengine.gl.VertexAttribute
import com.daldario.filterengine.gl2.GlFormat
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture

abstract class BaseFilter(
    vertex: String,
    fragment: String) : ShaderSource {

  override val vertexSource: String = vertex
  override val fragmentSource: String = fragment

  val positionBuffer: VertexAttribute
  val textureCoordinateBuffer: VertexAttribute

  val sourceSampler : TextureUniform
  val transformUniform: MatrixUniform

  // Collects every Uniform-typed field declared on the concrete filter class.
  internal val uniforms by lazy {
    (this::class.java.declaredFields)
      .filter { Uniform::class.java.isAssignableFrom(it.type) }
      .map {
        // The list is built on first access, after subclass fields already hold their values, and
        // setAccessible lets private fields be read. Inherited fields such as sourceSampler are
        // not in declaredFields, which is why draw binds them itself.
        it.isAccessible = true;
        val value = it.get(this)
        if(value is Uniform){
          value
        }else{
          null
        }
      }
      .filterNotNull()
  }

  init {
    positionBuffer = VertexAttribute.create("position", GlFormat.fullScreenQuad())
    // Four texture corners in triangle-strip order: (0,0), (1,0), (0,1), (1,1).
    textureCoordinateBuffer = VertexAttribute.create("inputTextureCoordinate",
                                                             floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
                                                                          1.0f, 1.0f))

    sourceSampler = TextureUniform("source")
    transformUniform = MatrixUniform("transform")

    ProgramManager.bindProgram(this, BaseFilter::class)
  }

  fun release() {
    ProgramManager.deleteProgram(this)
  }

  /**
   * Returns false without any GL work when shouldSkip is true, and true after drawing.
   */
  fun draw(output: RenderTarget, input : Texture): Boolean {
    if(shouldSkip()){
      return false;
    }

    output.bind()

    ScreenClear.clearToColor(Color.GREEN)

    ProgramManager.useProgram(this)

    // This runs after useProgram, since GL uniform uploads target the current program, and before
    // the uniforms are applied, so values a subclass computes from this input are the ones
    // uploaded.
    onPrepare(input)

    uniforms.forEach {
      it.apply()
    }

    sourceSampler.bindTexture(0, input)

    transformUniform.setMatrix(input.getTransformMatrix())

    positionBuffer.enableAttribute()
    textureCoordinateBuffer.enableAttribute()

    // GL_TRIANGLE_STRIP over the four quad vertices
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    output.swap()

    positionBuffer.disableAttribute()
    textureCoordinateBuffer.disableAttribute()

    return true
  }

  protected open fun onPrepare(input : Texture){
  }

  abstract fun shouldSkip(): Boolean
}
