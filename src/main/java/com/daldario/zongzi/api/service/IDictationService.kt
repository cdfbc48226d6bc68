/*
 * Retrofit contract for dictation tasks: one call creates a task from a JSON body, the other reads
 * a task by id.
 */
package com.daldario.zongzi.api.service

import com.daldario.zongzi.api.req.DictationNewTask
import com.daldario.zongzi.data.model.SentenceSet
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface IDictationService {
    /**
     * No leading slash, so Retrofit resolves these paths against the base URL's own path, unlike
     * the rooted paths of the other services.
     */
    @POST("bread/dictation/tasks")
    fun addTask(@Body newTask: DictationNewTask): Single<SentenceSet>

    @GET("bread/dictation/tasks/{id}")
    fun query(@Path("id") id: String): Single<SentenceSet>
}
