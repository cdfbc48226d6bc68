/*
 * Singleton over the Retrofit proxy for IDictationService. createTask packs key, url and duration
 * into a DictationNewTask and posts it, while queryTask fetches an existing task by id. Both
 * answer with a Single of SentenceSet.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.api.req.DictationNewTask
import com.daldario.zongzi.data.model.SentenceSet
import com.daldario.zongzi.network.ApiClient
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object DictationService : IDictationService {
    private val service = ApiClient.createService(IDictationService::class.java)

    /**
     * Builds the body in the order key, url, duration, matching the DictationNewTask constructor.
     */
    fun createTask(key: String, url: String, duration: Long): Single<SentenceSet> {
        return addTask(DictationNewTask(key, url, duration))
    }

    @POST("bread/dictation/tasks")
    override fun addTask(
        @Body newTask: DictationNewTask
    ): Single<SentenceSet> = service.addTask(newTask)

    /**
     * Alias for query; the id fills the {id} segment of the task path.
     */
    fun queryTask(id: String): Single<SentenceSet> {
        return query(id)
    }

    @GET("bread/dictation/tasks/{id}")
    override fun query(@Path("id") id: String): Single<SentenceSet> {
        return service.query(id)
    }
}
