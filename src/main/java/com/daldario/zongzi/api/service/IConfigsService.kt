/*
 * Retrofit contract that GETs /bread/configs and parses the JSON into Configs.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.Configs
import io.reactivex.Single
import retrofit2.http.GET

interface IConfigsService {
    @GET("/bread/configs")
    fun getConfigs(): Single<Configs>
}
