/*
 * Turns a time range of a media file into a SentenceSet through one RxJava stream of Status
 * events. The stream trims the range to a cached audio file, uploads it, creates a remote task
 * with the upload URL, then polls the task until it succeeds or times out. predictAudio
 * concatenates the first two stages, and two concatMap mappers splice in each later stage after
 * the status that triggers it. Maps keyed by a hash of path and range let a repeated request skip
 * an upload or task creation already done. Failures arrive as a StatusException tagged with the
 * failing stage's number.
 */
package com.daldario.zongzi.dictation

import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.network.ServiceException
import com.daldario.zongzi.data.model.SentenceSet
import com.daldario.zongzi.api.service.DictationService
import com.daldario.zongzi.media.AudioTrimmer
import com.daldario.zongzi.dictation.DictationHelper.PredictStatus.*
import com.daldario.zongzi.upload.OssUploader
import com.daldario.zongzi.rx.background
import com.daldario.zongzi.util.md5String
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object DictationHelper {

    /**
     * Key to uploaded URL; AddTaskMapper fills it, so uploadFile can skip a repeat upload of the
     * same range.
     */
    private val urlCache = mutableMapOf<String, String>()
    /**
     * Key to created task id; QueryResultMapper fills it, so addTask can skip creating a second
     * task.
     */
    private val taskCache = mutableMapOf<String, String>()
    /**
     * A non-null entry makes queryResult emit QUERY_SUCCESS at once, without polling.
     */
    private val resultCache = mutableMapOf<String, SentenceSet?>()

    /**
     * Stages run strictly in order because concat and concatMap subscribe each inner stream only
     * after the previous one completes.
     */
    fun predictAudio(sourceFile: File, startTime: Long, endTime: Long): Observable<Status> {
        val key = buildCacheKey(sourceFile, startTime, endTime)
        val audioFile = File(ZongziApplication.cacheDir, key)
        return Observable.concat(
                extractAudio(sourceFile, audioFile, startTime, endTime),
                uploadFile(audioFile, key)
        ).concatMap(AddTaskMapper(key, startTime, endTime))
                .concatMap(QueryResultMapper(key, startTime, endTime))
    }

    /**
     * Reacts only to UPLOAD_SUCCESS: it re-emits that status, then appends the addTask stream,
     * passing the range length in ms.
     */
    private class AddTaskMapper(
            private val key: String,
            private val start: Long,
            private val end: Long
    ) : Function<Status, Observable<Status>> {

        override fun apply(status: Status): Observable<Status> {
            if (status.predictStatus != UPLOAD_SUCCESS) {
                return Observable.just(status)
            }
            // remember the uploaded url for this source range
            urlCache[key] = status.uploadUrl!!
            return Observable.concat(
                    Observable.just(status),
                    addTask(status.uploadUrl, key, end - start)
            )
        }
    }

    /**
     * Same pattern for ADD_TASK: the task id is cached and the polling stream is appended after
     * the status.
     */
    private class QueryResultMapper(
            private val key: String,
            private val start: Long,
            private val end: Long
    ) : Function<Status, Observable<Status>> {

        override fun apply(status: Status): Observable<Status> {
            if (status.predictStatus != ADD_TASK) {
                return Observable.just(status)
            }
            // remember the task id for this source range
            taskCache[key] = status.taskId!!
            return Observable.concat(
                    Observable.just(status),
                    queryResult(status.taskId, key, end - start)
            )
        }
    }

    private fun queryResult(taskId: String, key: String, duration: Long): Observable<Status> {
        return if (resultCache[key] != null) {
            Observable.just(Status(100, QUERY_SUCCESS, task = resultCache[key]))
        } else {
            // polls every 5 seconds: six times per minute of audio, plus four
            val count = (duration / 1000 / 60f).roundToInt() * 6 + 4L
            // With 16 polls, step is 100 / 16 = 6, so poll index i reports (i + 2) * 6: 12 at the
            // first poll and 96 at index 14.
            val step = 100 / count.toInt()
            // The first query runs 5 s after subscription, and takeUntil ends the stream right
            // after the first success, so no later polls are made.
            Observable.interval(5L, TimeUnit.SECONDS).take(count)
                    .concatMap { index ->
                        DictationService.queryTask(taskId).toObservable().map {
                            when {
                                it.status == "success" -> Status(100, QUERY_SUCCESS, taskId = taskId, task = it)
                                // A non-success answer on the last allowed poll fails the stream
                                // at stage 4 instead of letting take(count) complete silently.
                                index >= count - 1 -> throw StatusException(QUERY_TIMEOUT.progress)
                                else -> Status(((index + 2) * step).toInt(), QUERY, taskId = taskId)
                            }
                        }
                    }
                    .takeUntil { it.predictStatus == QUERY_SUCCESS }
                    .onErrorResumeNext { e: Throwable ->
                        Observable.error(toStatusException(e, 4))
                    }
        }.background()
    }

    private fun addTask(url: String, key: String, duration: Long): Observable<Status> {
        return if (taskCache[key] != null) {
            Observable.just(Status(100, ADD_TASK, taskId = taskCache[key]))
        } else {
            // Sends the range length in ms along with the key and URL; failures are tagged stage
            // 3.
            DictationService.createTask(key, url, duration).toObservable()
                    .map {
                        Status(100, ADD_TASK, uploadUrl = url, taskId = it.id)
                    }
                    .onErrorResumeNext { e: Throwable ->
                        Observable.error(toStatusException(e, 3))
                    }
        }.background()
    }

    // hashed key, also used as the name of the extracted audio file
    private fun buildCacheKey(file: File, startTime: Long, endTime: Long): String {
        return (file.absolutePath + "::" + startTime + "::" + endTime).md5String()
    }

    private fun uploadFile(file: File, key: String): Observable<Status> {
        // Only completed upload events become UPLOAD_SUCCESS; upload failures are tagged stage 2.
        return if (urlCache[key] != null) {
            Observable.just(Status(100, UPLOAD_SUCCESS, urlCache[key]))
        } else {
            OssUploader.UploadTask.fromFile(file)?.let {
                OssUploader.upload(it).filter { it.isComplete }.toObservable()
            }!!.map {
                Status(100, UPLOAD_SUCCESS, uploadUrl = it.url)
            }.onErrorResumeNext { e: Throwable ->
                Observable.error(toStatusException(e, 2))
            }
        }.background()
    }

    private fun extractAudio(source: File, audio: File, startMs: Long, endMs: Long): Observable<Status> {
        // The audio file is named by the cache key, so an existing file means this source and
        // range were already trimmed; trim failures are tagged stage 1.
        return if (audio.exists()) {
            Observable.just(Status(100, EXTRACT_AUDIO))
        } else {
            AudioTrimmer.trim(source.absolutePath, audio.absolutePath, startMs, endMs)
                .map {
                    Status(100, EXTRACT_AUDIO)
                }.onErrorResumeNext { e: Throwable ->
                    Observable.error(toStatusException(e, 1))
                }
        }.background()
    }

    /**
     * An existing StatusException is returned as is, so its stage and message survive; a
     * ServiceException contributes its user message, and any other error gives none.
     */
    private fun toStatusException(throwable: Throwable, progress: Int): StatusException {
        if (throwable is StatusException) {
            return throwable
        }
        return if (throwable is ServiceException) {
            StatusException(progress, throwable.userMessage)
        } else {
            StatusException(progress)
        }
    }

    /**
     * status is the stage number of the failure, as in PredictStatus.progress, not a percentage.
     */
    class StatusException(
            val status: Int,
            val userMessage: String? = null
    ) : Exception()

    /**
     * progress runs 0 to 100 within the current stage; the optional fields carry the URL, task id
     * and result forward between stages.
     */
    data class Status(
            val progress: Int,
            val predictStatus: PredictStatus,
            val uploadUrl: String? = null,
            val taskId: String? = null,
            val task: SentenceSet? = null
    )

    /**
     * progress is the stage number: both upload states share 2, and the query states other than
     * success share 4.
     */
    enum class PredictStatus(val progress: Int) {
        EXTRACT_AUDIO(1),
        UPLOAD(2),
        UPLOAD_SUCCESS(2),
        ADD_TASK(3),
        QUERY(4),
        QUERY_TIMEOUT(4),
        QUERY_SUCCESS(5)
    }
}
