package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.FeatureConfigs
import com.daldario.zongzi.network.ApiClient
import f.b.z
import retrofit2.http.GET

object ConfigsService : IConfigsService {
    private val service = ApiClient.createService(IConfigsService::class.java)

    @GET("/bread/configs")
    override fun getConfigs(): z<FeatureConfigs> {
        return service.getConfigs()
    }
}
