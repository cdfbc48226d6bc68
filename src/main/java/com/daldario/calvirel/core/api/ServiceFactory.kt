/*
 * Builds one shared Retrofit lazily on the first createService call. It uses CalvirelConfig.host,
 * Gson conversion, RxJava2 adapters and a client with HeaderInterceptor.
 */
package com.daldario.calvirel.core.api

import app.calvirel.CalvirelConfig
import com.daldario.calvirel.core.gson.GsonFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceFactory {
    /**
     * Because of lazy, host is read once, so later changes don't reach created services.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(CalvirelConfig.host)
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(HttpClientFactory.createClient { builder ->
                builder.addInterceptor(HeaderInterceptor())
            }).build()
    }

    fun <T> createService(clz: Class<T>): T = retrofit.create(clz)
}
