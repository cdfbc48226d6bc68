/*
 * Holds one Retrofit instance that every service object shares. JSON goes through GsonProvider's
 * Gson, return types are adapted to RxJava 2, and the OkHttp client comes from SslConfig with
 * ResponseErrorInterceptor added.
 */
package com.daldario.zongzi.network

import com.daldario.zongzi.gson.GsonProvider
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Built on the first createService call; after that the host property is not read again.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("zongzi.api.host") ?: "https://api.example")
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.createGson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(SslConfig.buildClient {
                it.addInterceptor(ResponseErrorInterceptor)
            })
            .build()
    }

    fun <T> createService(clz: Class<T>): T {
        return retrofit.create(clz)
    }
}
