/*
 * Singleton that forwards getConfigs to the Retrofit proxy for IConfigsService and returns that
 * Single unchanged, so the request runs on subscription.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.Configs
import com.daldario.zongzi.network.ApiClient
import io.reactivex.Single
import retrofit2.http.GET

object ConfigsService : IConfigsService {
    private val service = ApiClient.createService(IConfigsService::class.java)

    @GET("/bread/configs")
    override fun getConfigs(): Single<Configs> {
        return service.getConfigs()
    }
}
