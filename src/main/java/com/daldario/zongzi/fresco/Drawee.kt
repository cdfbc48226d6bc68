package com.daldario.zongzi.fresco

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.AttributeSet

import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.network.SslConfig

import e.e.f.g.a_2
import e.e.f.j.e_2
import e.e.i.h.f_2
import e.e.i.k.c_2

open class Drawee : e_2 {
    companion object {
        fun initialize() {
            // Create default okhttpclient
            val okhttpBuilder = SslConfig.builder
            val builder = e.e.i.b.a.a_2.a(ZongziApplication.context,
                    okhttpBuilder.a())

            builder.a(true)
            val config = builder.a()
            e.e.f.b.a.c_2.a(ZongziApplication.context, config)
        }
    }

    var errorCallback: ((Drawee, String?, Throwable?) -> Unit)? = null
    var decodedAsStaticImage: Boolean = false

    constructor(context: Context, hierarchy: a_2) : super(context, hierarchy)
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private fun applyImageRequest(url: String, animate: Boolean, adjustAspectRatio: Boolean, rotationAngle: Int?) {
        val req = c_2.b(Uri.parse(url))
        // Rotation is applied only for angles of 0 or more. Null and negative values leave it
        // unset.
        if (rotationAngle != null && rotationAngle >= 0) {
            req.a(com.facebook.imagepipeline.common.e_2.a(rotationAngle))
        }

        // This flag is read when the request is built, so set it before calling setImageUri.
        if (decodedAsStaticImage) {
            val options = com.facebook.imagepipeline.common.c_2()
            options.a(true)
            req.a(options.a())
        }

        setController(e.e.f.b.a.c_2.a()
                .a(object : e.e.f.d.c_2<f_2>() {

                    override fun b(id: String?, throwable: Throwable?) {
                        super.b(id, throwable)
                        // errorCallback runs before the log line, with this view, the id and the
                        // throwable.
                        errorCallback?.let {
                            it(this@Drawee, id, throwable)
                        }
                        j.a.a_2.b("failed:" + throwable!!.message)
                    }

                    override fun a(id: String?, imageInfo: f_2?, animatable: Animatable?) {
                        // Starts only when animation was requested and an Animatable was supplied.
                        if (animate && animatable != null) {
                            animatable.start()
                        }
                        if (adjustAspectRatio && imageInfo != null) {
                            // Float division keeps the fraction: l() 1920 and k() 1080 give about
                            // 1.78. A zero k() yields Infinity or NaN, not an exception.
                            setAspectRatio(imageInfo.l().toFloat() / imageInfo.k())
                        }
                    }
                })
                .b(req.a())
                .a())
    }

    /**
     * Generates Java overloads that drop trailing defaulted parameters.
     */
    @JvmOverloads fun setImageUri(url: String?,
                                  animate: Boolean = false,
                                  adjustAspectRatio: Boolean = false,
                                  rotationAngle: Int? = null) {
        // Null or empty URLs return early, so the controller is not replaced and the current image
        // stays.
        if (url == null || url.isEmpty()) return
        this.applyImageRequest(url, animate, adjustAspectRatio, rotationAngle)
    }
}
