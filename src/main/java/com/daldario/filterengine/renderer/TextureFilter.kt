/*
 * Draws a texture over the default framebuffer as a full-screen quad. The vertex shader rotates
 * the quad's positions and maps them to 0..1 texture coordinates, passed through the texture's own
 * transform, and the fragment shader samples the texture. init builds the program and binds this
 * class's location fields through ProgramManager, then each draw sets the sampler, both matrices
 * and the attribute.
 */
package com.daldario.filterengine.renderer

import android.opengl.GLES20
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.ShaderSource
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl.VertexAttribute
import com.daldario.filterengine.gl2.GlFormat
import com.daldario.filterengine.gl2.MatrixPresets
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.gl2.MatrixOps
import com.daldario.filterengine.texture.ScreenFrameBuffer
import com.daldario.filterengine.texture.Texture

/**
 * The default FrameRenderer: draws the frame over the whole screen (or encoder) surface, turned by
 * the rotation in degrees.
 */
class TextureFilter : FrameRenderer, ShaderSource {
    /**
     * position.xy * 0.5 + 0.5 maps the corner (-1,-1) to (0,0) and (1,1) to (1,1) before
     * inputTransform is applied. The rotation in transform moves only gl_Position.
     */
    override val vertexSource: String = """
attribute vec4 position;
uniform highp mat4 transform;
uniform highp mat4 inputTransform;
varying highp vec2 textureCoordinate;
void main() {
    gl_Position = transform * position;
    textureCoordinate = (inputTransform * vec4(position.xy * 0.5 + 0.5, 0.0, 1.0)).xy;
}"""

    override val fragmentSource: String = """
varying highp vec2 textureCoordinate;
uniform sampler2D source;
void main() {
    gl_FragColor = texture2D(source, textureCoordinate);
}"""

    /**
     * Two floats per vertex. GL fills the shader's vec4 position with z 0 and w 1.
     */
    private val positionAttribute = VertexAttribute.create("position", GlFormat.fullScreenQuad())
    private val sourceSampler = TextureUniform("source")
    private val transformUniform = MatrixUniform("transform")
    private val inputTransformUniform = MatrixUniform("inputTransform")

    override fun init() {
        // Needs a current GL context and must run before draw. Passing TextureFilter::class binds
        // the fields declared in this class.
        ProgramManager.bindProgram(this, TextureFilter::class)
    }

    override fun destroy() {
        ProgramManager.deleteProgram(this)
    }

    override fun draw(texture: Texture, outputWidth: Int, outputHeight: Int, width: Int, height: Int, rotation: Int) {
        // Sized by outputWidth and outputHeight.
        ScreenFrameBuffer(outputWidth, outputHeight).bind()
        ScreenClear.clearToBlack()
        ProgramManager.useProgram(this)
        // Unit 0 is the unit the sampler is pointed at inside bindTexture.
        sourceSampler.bindTexture(0, texture)
        inputTransformUniform.setMatrix(texture.getTransformMatrix())
        // Rotates by rotation degrees about the z axis on top of the preset orthographic matrix.
        transformUniform.setMatrix(MatrixOps.rotateMatrix(MatrixPresets.newOrthographic(), rotation.toFloat(), 0f, 0f, 1f))
        positionAttribute.enableAttribute()
        // Four vertices drawn as a strip form two triangles that cover the screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabled after the draw so later draws do not read this buffer.
        positionAttribute.disableAttribute()
    }
}
