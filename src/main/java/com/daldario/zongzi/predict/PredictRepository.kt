/*
 * Trims a time range of an audio file into a cache file, uploads it, registers a recognition task
 * for the upload URL, and polls that task, emitting Status values as it goes. predict chains
 * extraction and upload, then two concatMap stages: one reacts to UPLOAD_SUCCESS and the other to
 * ADD_TASK, and all other statuses pass through unchanged. An MD5 key of the path and range names
 * the cache file and indexes maps that hold the upload URL and task id, so later calls with the
 * same key skip those stages. Every failure becomes a PredictException that carries a stage code.
 */
package com.daldario.zongzi.predict

import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.api.service.DictationService
import com.daldario.zongzi.network.ServiceException
import com.daldario.zongzi.data.model.SentenceSet
import com.daldario.zongzi.media.AudioTrimmer
import com.daldario.zongzi.rx.background
import com.daldario.zongzi.upload.OssUploader
import com.daldario.zongzi.util.md5String
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object PredictRepository {
    /**
     * One emission of the pipeline; progress is a percentage within the current stage, and 100 is
     * reported for stages served from cache.
     */
    data class Status(
        val progress: Int,
        val predictStatus: PredictStatus,
        val uploadUrl: String? = null,
        val taskId: String? = null,
        val task: SentenceSet? = null
    )

    /**
     * progress is the stage ordinal, so UPLOAD and UPLOAD_SUCCESS share 2, and QUERY and
     * QUERY_TIMEOUT share 4.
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

    /**
     * The codes used in this object are 0 for upload, 1 for adding the task, 2 for querying and 3
     * for extraction; toException keeps an existing PredictException, so a code thrown by a later
     * stage is not overwritten.
     */
    class PredictException(val code: Int, val errorMessage: String? = null) :
        Exception()

    /**
     * These are plain maps on a singleton, keyed by getKey.
     */
    private val urlCache = mutableMapOf<String, String>()
    private val taskCache = mutableMapOf<String, String>()
    private val resultCache = mutableMapOf<String, SentenceSet>()

    fun predict(sourceFile: File, startTime: Long, endTime: Long): Observable<Status> {
        // 对源文件路径和时间范围进行哈希，确定唯一的存储和缓存key
        val key = getKey(sourceFile, startTime, endTime)
        // 输出文件
        val outFile = File(ZongziApplication.cacheDir, key)

        return Observable
            // 提取对应范围的音频并上传
            .concat(extractAudio(sourceFile, outFile, startTime, endTime), upload(outFile, key))
            // 添加识别任务
            .concatMap { status ->
                if (status.predictStatus == PredictStatus.UPLOAD_SUCCESS) {
                    // addTask needs a URL, so a successful upload without one fails the stream
                    // with code 0.
                    if (status.uploadUrl.isNullOrEmpty()) {
                        throw PredictException(0)
                    } else {
                        // Caching the URL lets the next predict with the same key take upload's
                        // cached branch.
                        urlCache[key] = status.uploadUrl
                        // The upload status is emitted again before the task stream starts, so
                        // subscribers see that the upload finished.
                        Observable.concat(
                            Observable.just(status),
                            addTask(status.uploadUrl, key, endTime - startTime)
                        )
                    }
                } else {
                    // Extraction and in-progress upload statuses are passed on untouched.
                    Observable.just(status)
                }
            }
            // 识别 (轮询任务结果)
            .concatMap { status ->
                if (status.predictStatus == PredictStatus.ADD_TASK) {
                    // Polling needs a task id, so a missing id fails the stream with code 1.
                    if (status.taskId.isNullOrEmpty()) {
                        throw PredictException(1)
                    } else {
                        // Caching the id lets a repeat call return it from addTask without
                        // creating a new task.
                        taskCache[key] = status.taskId
                        Observable.concat(
                            Observable.just(status),
                            pollResult(status.taskId, key, endTime - startTime)
                        )
                    }
                } else {
                    Observable.just(status)
                }
            }
    }

    /**
     * 添加识别任务
     */
    private fun addTask(url: String, key: String, duration: Long): Observable<Status> {
        // 使用缓存中的结果
        if (taskCache[key] != null) {
            // The cached branch carries only taskId; uploadUrl and task stay null.
            return Observable.just(
                Status(
                    100,
                    PredictStatus.ADD_TASK,
                    taskId = taskCache[key]
                )
            ).background()
        }
        return DictationService
            .createTask(key, url, duration)
            .toObservable()
            .map { task ->
                Status(
                    100,
                    PredictStatus.ADD_TASK,
                    uploadUrl = url,
                    taskId = task.id,
                    task = task
                )
            }
            .onErrorResumeNext { e: Throwable -> Observable.error(e.toException(1)) }
            .background()
    }

    /**
     * 轮询识别任务
     * 5 秒查询一次
     */
    private fun pollResult(taskId: String, key: String, duration: Long): Observable<Status> {
        // 使用缓存中的结果
        if (resultCache[key] != null) {
            return Observable.just(
                Status(
                    100,
                    PredictStatus.QUERY_SUCCESS,
                    task = resultCache[key]
                )
            ).background()
        }
        // 轮询最大次数 (音频每分钟 6 次，另加 4 次)
        val maxRounds = (4L + (duration / 1000 / 60f).roundToInt() * 6)
        // 每次轮询增加的进度 (最终进度一定是100)
        val stepPercent = 100 / maxRounds.toInt()
        // The first query runs 5 seconds after subscription. Example: a duration of 150000 ms is
        // 2.5 minutes, which rounds to 3; 3 × 6 + 4 gives 22 rounds, and stepPercent is 100 / 22 =
        // 4.
        return Observable
            .interval(5, TimeUnit.SECONDS)
            .take(maxRounds)
            .concatMap { round ->
                DictationService
                    .queryTask(taskId)
                    .map {
                        // A status of "error" ends the stream with code 2. A "success" status
                        // makes the takeUntil below complete the stream, so no further queries
                        // run. concatMap runs one query at a time, so a slow query delays the
                        // rounds after it.
                        val status = when (it.status) {
                            "success" -> PredictStatus.QUERY_SUCCESS
                            "error" -> throw PredictException(2)
                            else -> when (round) {
                                // In the 22-round example, round 21 fails if the task is still
                                // unfinished, and round 20 is flagged QUERY_TIMEOUT as a final
                                // warning.
                                maxRounds - 1 -> throw PredictException(2)
                                maxRounds - 2 -> PredictStatus.QUERY_TIMEOUT
                                else -> PredictStatus.QUERY
                            }
                        }

                        // Non-success progress is stepPercent × (round + 1), so in the example
                        // QUERY_TIMEOUT reports 84 and only success reports 100.
                        Status(
                            if (status == PredictStatus.QUERY_SUCCESS) 100 else stepPercent * (round + 1).toInt(),
                            status,
                            taskId = taskId,
                            task = it
                        )
                    }
                    .toObservable()
            }
            .takeUntil(Predicate { it.task?.status == "success" })
            .onErrorResumeNext { e: Throwable -> Observable.error(e.toException(2)) }
            .background()
    }

    /**
     * 提取音频
     */
    private fun extractAudio(sourceFile: File, targetFile: File, startTime: Long, endTime: Long): Observable<Status> {
        // 输出文件存在，可能是重复操作，也可能之前已经提取过了，跳过这一步
        if (targetFile.exists()) {
            // An existing output file counts as finished, and trimming is skipped.
            return Observable.just(Status(100, PredictStatus.EXTRACT_AUDIO)).background()
        } else {
            // AudioTrimmer's progress values are passed on as the extraction progress, unchanged.
            return AudioTrimmer.trim(sourceFile.absolutePath, targetFile.absolutePath, startTime, endTime)
                .map { progress -> Status(progress, PredictStatus.EXTRACT_AUDIO) }
                .onErrorResumeNext { e: Throwable -> Observable.error(e.toException(3)) }
                .background()
        }
    }

    /**
     * The same file and range always give the same key, so they share one cache file and the same
     * cache entries.
     */
    private fun getKey(file: File, startTime: Long, endTime: Long): String =
        "${file.absolutePath}::${startTime}::${endTime}".md5String()

    /**
     * 上传识别文件
     */
    private fun upload(file: File, key: String): Observable<Status> {
        if (urlCache[key] != null) {
            // The cached URL is reported as an immediate UPLOAD_SUCCESS, which sends predict
            // straight to addTask.
            return Observable.just(Status(100, PredictStatus.UPLOAD_SUCCESS, uploadUrl = urlCache[key]))
                .background()
        }
        // Every upload emission carries status.url, but downstream code reads it only when
        // isComplete has made the status UPLOAD_SUCCESS.
        return OssUploader.upload(OssUploader.UploadTask.fromFile(file)!!)
            .toObservable()
            .map { status ->
                Status(
                    status.percent,
                    if (status.isComplete) PredictStatus.UPLOAD_SUCCESS else PredictStatus.UPLOAD,
                    uploadUrl = status.url
                )
            }
            .onErrorResumeNext { e: Throwable -> Observable.error(e.toException(0)) }
            .background()
    }

    // 将错误包装为带有阶段代码的 PredictException
    private fun Throwable.toException(code: Int): Throwable =
        when (this) {
            is PredictException -> this
            is ServiceException -> PredictException(code, this.userMessage)
            else -> PredictException(code)
        }
}
