/*
 * Loads an image from a URL string into a Fresco drawee view, with optional forced rotation,
 * static-only decoding, animation start and aspect-ratio fitting. initialize builds the Fresco
 * pipeline on an OkHttp client from SslConfig and must run before any image is requested.
 * setImageUri drops null or empty URLs and hands the rest to applyImageRequest. That method builds
 * the request and installs a new controller, whose listener reports failures through errorCallback
 * and, once the final image is set, starts animation or sets the aspect ratio.
 */
package com.daldario.zongzi.fresco

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.AttributeSet

import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.network.SslConfig

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

open class Drawee : SimpleDraweeView {
    companion object {
        /**
         * Call once, before any Drawee builds a controller, because
         * Fresco.newDraweeControllerBuilder needs an initialized Fresco.
         */
        fun initialize() {
            // Create default okhttpclient
            val okhttpBuilder = SslConfig.createDefaultBuilder()
            val builder = OkHttpImagePipelineConfigFactory.newBuilder(ZongziApplication.instance,
                    okhttpBuilder.build())

            // With downsampling on, the pipeline can shrink large images while decoding instead of
            // after.
            builder.setDownsampleEnabled(true)
            val config = builder.build()
            Fresco.initialize(ZongziApplication.instance, config)
        }
    }

    /**
     * Receives this view, the controller id and the failure. If it is null, failures are only
     * logged.
     */
    var errorCallback: ((Drawee, String?, Throwable?) -> Unit)? = null
    /**
     * Read only when a request is built, so a change affects later setImageUri calls only. When
     * true, animated sources decode as a still image.
     */
    var decodedAsStaticImage: Boolean = false

    constructor(context: Context, hierarchy: GenericDraweeHierarchy) : super(context, hierarchy)
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private fun applyImageRequest(url: String, animate: Boolean, adjustAspectRatio: Boolean, rotationAngle: Int?) {
        val requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
        // A null or negative angle leaves rotation to the pipeline default. For example, 90 forces
        // a quarter turn.
        if (rotationAngle != null && rotationAngle >= 0) {
            requestBuilder.setRotationOptions(RotationOptions.forceRotation(rotationAngle))
        }

        if (decodedAsStaticImage) {
            val options = ImageDecodeOptionsBuilder<ImageDecodeOptionsBuilder<*>>()
            options.setForceStaticImage(true)
            requestBuilder.setImageDecodeOptions(options.build())
        }

        // Each call replaces the view's controller. The listener captures animate and
        // adjustAspectRatio for this request alone.
        setController(Fresco.newDraweeControllerBuilder()
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {

                    override fun onFailure(id: String?, throwable: Throwable?) {
                        super.onFailure(id, throwable)
                        errorCallback?.let {
                            it(this@Drawee, id, throwable)
                        }
                        timber.log.Timber.d("failed:" + throwable!!.message)
                    }

                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                        // Animated images start here only when the caller asked for it.
                        if (animate && animatable != null) {
                            animatable.start()
                        }
                        if (adjustAspectRatio && imageInfo != null) {
                            // Float division keeps the fraction: width 1920 and height 1080 give about
                            // 1.78. A zero height yields Infinity or NaN, not an exception.
                            setAspectRatio(imageInfo.width.toFloat() / imageInfo.height)
                        }
                    }
                })
                .setImageRequest(requestBuilder.build())
                .build())
    }

    @JvmOverloads fun setImageUri(url: String?,
                                  animate: Boolean = false,
                                  adjustAspectRatio: Boolean = false,
                                  rotationAngle: Int? = null) {
        // A null or empty URL returns early and leaves the current controller in place.
        if (url == null || url.isEmpty()) return
        this.applyImageRequest(url, animate, adjustAspectRatio, rotationAngle)
    }
}
