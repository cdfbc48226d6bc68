package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.FeatureConfigs
import f.b.z
import retrofit2.http.GET

interface IConfigsService {
    @GET("/bread/configs")
    fun getConfigs(): z<FeatureConfigs>
}
