package com.daldario.zongzi.api.service

import com.daldario.zongzi.data.model.StsToken
import f.b.z
import retrofit2.http.GET

interface IStorageService {
    @GET("/storage/oss/sts-token")
    fun getOssToken(): z<StsToken>
}
