/*
 * Uploads a local file to object storage with a multipart request and reports progress as a
 * Flowable of UploadStatus. UploadTask.fromFile turns a File into a task with a random object key.
 * upload then runs the blocking SDK call on the io scheduler, emitting fractional progress and
 * then a final status with the object location, thinned to one item per 300 ms. The shared client
 * is built lazily on first use and asks StorageService for temporary credentials.
 */
package com.daldario.zongzi.upload

import android.net.Uri
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.api.service.StorageService
import com.daldario.zongzi.rx.throttleLastOrLast
import com.daldario.zongzi.util.report
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object OssUploader {
    /**
     * Read once when the object initializes, and a JVM system property overrides the default
     * endpoint.
     */
    private var endpoint = System.getProperty("zongzi.oss.endpoint") ?: "https://oss-cn-beijing.aliyuncs.com"

    private val ossClient: OSS by lazy {
        OSSClient(
                ZongziApplication.instance,
                endpoint,
                object : OSSFederationCredentialProvider() {
                    override fun getFederationToken(): OSSFederationToken? {
                        // Blocks the caller until StorageService returns a token, because the
                        // provider must return credentials directly.
                        val token = StorageService.getOssToken().blockingGet()
                        return OSSFederationToken(
                                token.accessKeyId,
                                token.accessKeySecret,
                                token.securityToken,
                                token.expiration
                        )
                    }
                }
        )
    }

    @JvmStatic
    fun upload(task: UploadTask): Flowable<UploadStatus> {
        // A null fileUri skips the whole chain and yields an IOException error instead.
        return task.fileUri?.let { fileUri ->
            val id = task.id
            val objectKey = task.objectKey
            val bucketName = task.bucketName
            Flowable.create<UploadStatus>({ emitter ->
                Timber.d("opening file: $fileUri")
                try {
                    val uri = Uri.parse(fileUri)
                    // A URI without a path throws here, and that exception lands in the catch
                    // below.
                    val filePath = uri.path!!
                    val request = OssUploadRequest(bucketName, objectKey, filePath)
                    request.setProgressCallback { _, currentSize, totalSize ->
                        // Drop progress updates while downstream has no outstanding demand
                        if (emitter.requested() == 0L) {
                            return@setProgressCallback
                        }
                        // Fraction of bytes sent. For example, 512 of 2048 gives 0.25, and url
                        // stays null until the upload finishes.
                        emitter.onNext(UploadStatus(id, currentSize.toFloat() / totalSize, null))
                    }

                    // Blocks until every part is uploaded, invoking the progress callback along
                    // the way.
                    val result = ossClient.multipartUpload(request)
                    Timber.d("multipart upload success! Location: ${result.location}")
                    emitter.onNext(UploadStatus(id, 1f, result.location))
                    emitter.onComplete()
                } catch (e: Exception) {
                    Timber.e(e)
                    e.report()
                    if (e is ClientException || e is ServiceException || e is InterruptedException) {
                        // SDK and interruption failures become one IOException, and tryOnError
                        // avoids an undeliverable error when the subscriber has already cancelled.
                        emitter.tryOnError(IOException("interrupted because the upstream may be cancelled"))
                    } else {
                        // Other exceptions propagate out of the create lambda, which
                        // Flowable.create delivers downstream as onError.
                        throw e
                    }
                }
            }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
        }?.throttleLastOrLast(300, TimeUnit.MILLISECONDS) ?: Flowable.error(IOException("file uri is null"))
    }

    data class UploadTask(
            val id: String,
            val fileUri: String?,
            val objectKey: String,
            val bucketName: String
    ) {
        companion object {
            fun fromFile(file: File?): UploadTask? {
                file ?: return null
                val uri = Uri.fromFile(file) ?: return null
                val uriString = uri.toString() ?: return null
                val fileName = File(uri.path).name
                // Defaults to jpg when the name has no dot. For example, "clip" gives key
                // <uuid>.jpg, while "a.png" keeps png.
                val ext = fileName.substringAfterLast('.', "jpg")
                return UploadTask(
                        id = uri.hashCode().toString(),
                        fileUri = uriString,
                        objectKey = "${UUID.randomUUID()}.$ext",
                        bucketName = "bread-voice"
                )
            }
        }
    }

    data class UploadStatus(
            val id: String,
            val progress: Float,
            val url: String?
    ) {
        /**
         * Rounded percentage. For example, progress 0.333 gives 33.
         */
        val percent: Int
            get() = (progress * 100).roundToInt()
        /**
         * Only the final status qualifies, since progress updates carry a null url.
         */
        val isComplete: Boolean
            get() = progress >= 1f && url != null && url.isNotEmpty()

        companion object
    }

    private class OssUploadRequest(bucketName: String, objectKey: String, uploadFilePath: String)
        : MultipartUploadRequest<OssUploadRequest>(bucketName, objectKey, uploadFilePath)
}
