/*
 * Retrofit contract that POSTs an AnonymousUserSignature as a JSON body to /accounts/ and parses
 * the reply into a Token.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.api.req.AnonymousUserSignature
import com.daldario.zongzi.data.model.Token
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface IAccountService {
    @POST("/accounts/")
    fun createToken(@Body req: AnonymousUserSignature): Single<Token>
}
