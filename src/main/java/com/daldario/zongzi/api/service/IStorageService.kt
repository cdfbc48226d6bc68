/*
 * Retrofit contract that GETs an StsToken from /storage/oss/sts-token.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.StsToken
import io.reactivex.Single
import retrofit2.http.GET

interface IStorageService {
    @GET("/storage/oss/sts-token")
    fun getOssToken(): Single<StsToken>
}
