/*
 * Singleton that implements IAccountService by forwarding to the Retrofit proxy that ApiClient
 * builds. createAnonymousToken lets callers pass data and timestamp without building the request
 * body themselves.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.api.req.AnonymousUserSignature
import com.daldario.zongzi.data.model.Token
import com.daldario.zongzi.network.ApiClient
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

object AccountService : IAccountService {
    private val service = ApiClient.createService(IAccountService::class.java)

    /**
     * Only wraps the two strings in an AnonymousUserSignature; the request runs when the returned
     * Single is subscribed.
     */
    fun createAnonymousToken(data: String, timestamp: String): Single<Token> {
        return createToken(AnonymousUserSignature(data, timestamp))
    }

    @POST("/accounts/")
    override fun createToken(
        @Body req: AnonymousUserSignature
    ): Single<Token> {
        return service.createToken(req)
    }
}
