/*
 * Cuts the audio between startMillis and endMillis from a media file into an MPEG-4 file and
 * reports percent progress through an RxJava Observable. trim builds one AudioTrimmer per
 * subscription. setupAndMux picks the first audio track and opens a muxer on a temp file next to
 * the target. drainAndFinalize then seeks, copies samples with their times shifted to start at the
 * cut, stops the muxer, hands the temp file to FileWriter.copyFile with targetPath and deletes it.
 * Disposing the subscription ends the copy loop, and the temp output is then only deleted.
 */
package com.daldario.zongzi.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.daldario.zongzi.util.FileWriter
import com.daldario.zongzi.util.report
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class AudioTrimmer(
        private val sourcePath: String,
        private val targetPath: String,
        private var startMillis: Long,
        private var endMillis: Long,
        private val emitter: ObservableEmitter<Int>
) {

    private val extractor = MediaExtractor()

    /**
     * A value of -1 means no audio track has been selected yet, and setupAndMux relies on this to
     * keep only the first one.
     */
    private var sourceTrackIndex = -1
    private var outputFormat: MediaFormat? = null
    private var muxer: MediaMuxer? = null
    private var muxerTrackIndex: Int = 0

    private var outputFile: File? = null

    private val durationMillis: Long
        get() {
            return endMillis - startMillis
        }

    private val isEmitterDisposed: Boolean
        get() {
            return emitter.isDisposed
        }

    init {
        extractor.setDataSource(sourcePath)
    }

    private fun writeCurrentSample() {
        val bufferInfo = MediaCodec.BufferInfo()
        val buffer = ByteBuffer.allocate(1024 * 16 + 100)
        bufferInfo.offset = 0
        bufferInfo.size = extractor.readSampleData(buffer, 0)
        bufferInfo.flags = extractor.sampleFlags
        // Shifts sample times so that the cut start becomes zero. For example, with startMillis
        // 2000, a sample at 2_100_000 us is written at 100_000 us. Samples from the pre-roll
        // before the start come out negative and are skipped below.
        bufferInfo.presentationTimeUs = extractor.sampleTime - startMillis * 1000

        if (bufferInfo.presentationTimeUs < 0) {
            return
        }

        muxer?.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
    }

    /**
     * The seek lands up to 500 ms early so it can reach a sync frame, and it is clamped at zero,
     * so startMillis 300 seeks to 0.
     */
    @Throws(IOException::class)
    private fun drainAndFinalize(): Boolean {
        // seek to nearest SYNC_FRAME before startMillis
        extractor.seekTo(Math.max((startMillis - 500) * 1000, 0), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        var done = false

        do {
            val trackIndex = extractor.sampleTrackIndex
            // The loop ends at the end of the data or at the first sample later than endMillis.
            if (trackIndex == -1 || extractor.sampleTime > endMillis * 1000) {
                break
            }

            // Computes progress from the sample time. With a start of 1000, an end of 5000 and a
            // sample at 3_000_000 us, (3000 - 1000) / 4000 = 0.5, and the added 0.5 rounds this to
            // 50. Pre-roll samples give negative values, which are not emitted.
            val progress = (extractor.sampleTime / 1000f - startMillis) / durationMillis
            if (progress > 0) {
                emitter.onNext((progress * 100 + 0.5).toInt())
            }

            if (trackIndex == sourceTrackIndex) {
                Timber.d("draining original audio data")
                writeCurrentSample()
            }

            done = !extractor.advance()
        } while (!done && !isEmitterDisposed)

        Timber.i("do the last eos frame")

        try {
            muxer?.stop()
            muxer?.release()
        } catch (e: IllegalStateException) {
            Timber.e("error occurs while do the last eos frame, ${e.message}")
            e.report()
            muxer?.stop()
            muxer?.release()
        } catch (e: Exception) {
            Timber.e(e)
            e.report()
        }

        // The target is written only while the subscriber is still attached. In both branches the
        // temp file is deleted.
        var succeeded = true
        if (!isEmitterDisposed) {
            outputFile?.let { FileWriter.copyFile(it, targetPath) }
            outputFile?.delete()
        } else {
            succeeded = false
            outputFile?.delete()
        }

        return succeeded
    }

    /**
     * Throws if there is no audio track or if endMillis is not greater than startMillis, and does
     * so before any file is created.
     */
    private fun setupAndMux() {
        val trackCount = extractor.trackCount
        (0 until trackCount)
                .map { it to extractor.getTrackFormat(it) }
                .forEach {

                    val (index, format) = it
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime.startsWith("audio") && sourceTrackIndex == -1) {
                        extractor.selectTrack(index)
                        sourceTrackIndex = index
                        outputFormat = format
                        Timber.d("original audio track: $index , m $format")
                    }
                }

        if (sourceTrackIndex == -1) {
            throw IllegalStateException("original audio track was not found")
        }

        if (durationMillis <= 0) {
            throw IllegalStateException("durationMillis was illegal : $durationMillis")
        }

        // The temp file is named after the current time in milliseconds and placed in the target's
        // directory, so the final copy stays in that same directory.
        outputFile = File(targetPath.substringBeforeLast("/"), System.currentTimeMillis().toString())
        outputFile?.createNewFile()

        muxer = MediaMuxer(outputFile?.absolutePath!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        muxerTrackIndex = muxer?.addTrack(outputFormat!!)!!

        muxer?.start()

        // onComplete is sent only after a successful finalize. A failure throws here, and
        // Observable.create passes the exception to the subscriber's onError.
        if (!drainAndFinalize()) {
            throw IllegalStateException("drain audio data failure")
        }

        emitter.onComplete()
    }

    companion object {
        /**
         * Nothing runs until subscription, and the whole trim then runs on the subscribing thread.
         * An IOException from setDataSource in init also reaches onError.
         */
        fun trim(sourcePath: String, targetPath: String, startMillis: Long, endMillis: Long): Observable<Int> {
            return Observable.create<Int> {
                val trimmer = AudioTrimmer(sourcePath, targetPath, startMillis, endMillis, it)
                trimmer.setupAndMux()
            }

        }
    }

}
