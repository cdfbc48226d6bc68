package com.daldario.filterengine

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import com.daldario.filterengine.graph.render.ShaderImageSource
import com.daldario.filterengine.texture.BitmapTexture
import com.daldario.zongzi.affect.AffectManager
import com.daldario.zongzi.preview.FilterPreviewRenderer
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.gl.GlRecord

/**
 * The preview renderer, started on a surface over the GL stand-in, loads filters/2 through
 * AffectManager and its AffectItem's shader uri: GraphSettings -> GraphRegistry -> RenderGraph
 * parse shader.json, read the shaders with the #define and #include handling and compile them, and
 * the intensity reaches the strength uniform as value / 100.
 */
@RunWith(RobolectricTestRunner::class)
class FilterPreviewPathTest {

    @Test
    fun filter2IsLoadedCompiledAndDrawnWithItsStrength() {
        RuntimeEnvironment.getApplication()
        GlRecord.clear()

        // The extraction runs on the io scheduler and is delivered here.
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val item = AffectManager.loadAffect(AffectManager.findFilter("2")!!).blockingGet()
        RxAndroidPlugins.reset()
        assertTrue(item.isDownloaded())

        val renderer = FilterPreviewRenderer.Builder().build()
        assertTrue(renderer.loadFilter(item.getShaderUri()) is ShaderImageSource)
        renderer.setIntensity(75f)
        val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        var input: BitmapTexture? = null
        renderer.setTextureFactory { _, _ -> input ?: BitmapTexture(false, false).also { it.upload(frame); input = it } }
        renderer.onSurfaceTextureAvailable(SurfaceTexture(1), 64, 64)

        val drawn = CountDownLatch(1)
        renderer.runOnRenderThread { drawn.countDown() }
        assertTrue(drawn.await(10, TimeUnit.SECONDS))

        val fragment = GlRecord.shaderSources.first { it.contains("mix(color.rgb, vec3(luminance), strength)") }
        assertTrue(fragment.startsWith("#define ANDROID_VERSION 35\n#define BUTTERCAM_VERSION 122\nprecision mediump float;\n"))
        // lib/pin.glsl, included relative to fragment.glsl, is in place of the directive.
        assertTrue(fragment.contains("lowp vec4 getPin0(highp vec4 textureCoordinate)"))
        assertTrue(!fragment.contains("#include"))
        assertEquals("0.75", GlRecord.uniforms["strength"])
        assertTrue(GlRecord.draws.isNotEmpty())
    }
}
