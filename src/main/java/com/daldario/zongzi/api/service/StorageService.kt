/*
 * Singleton that forwards getOssToken to the Retrofit proxy ApiClient builds from IStorageService
 * and returns its Single unchanged.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.StsToken
import com.daldario.zongzi.network.ApiClient
import io.reactivex.Single
import retrofit2.http.GET

object StorageService : IStorageService {
    private val service = ApiClient.createService(IStorageService::class.java)

    @GET("/storage/oss/sts-token")
    override fun getOssToken(): Single<StsToken> {
        return service.getOssToken()
    }
}
