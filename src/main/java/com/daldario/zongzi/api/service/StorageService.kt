package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.StsToken
import com.daldario.zongzi.network.ApiClient
import f.b.z
import retrofit2.http.GET

object StorageService : IStorageService {
    private val service = ApiClient.createService(IStorageService::class.java)

    @GET("/storage/oss/sts-token")
    override fun getOssToken(): z<StsToken> {
        return service.getOssToken()
    }
}
