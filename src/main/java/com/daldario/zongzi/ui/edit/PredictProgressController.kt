/*
 * Maps the stages of a prediction run onto one TipsProgressView bar from 0 to 100, with a tip for
 * each stage. showProgress resets the view, and updateStatus takes each PredictRepository.Status
 * to move the bar and change the tip. showMessage shows an error with a retry button, and cancel
 * hides the view and tells the PredictListener. The stage field holds the last stage seen and
 * decides whether cancel acts.
 */
package com.daldario.zongzi.ui.edit

import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.predict.PredictRepository

class PredictProgressController(private val progressView: TipsProgressView, private val listener: PredictListener) {
    private val resources = ZongziApplication.resources

    private val tipsExtractAudio by lazy { resources.getString(R.string.predict_extract_audio) }

    private val tipsExtractFailure by lazy { resources.getString(R.string.predict_failure) }

    private val tipsUpload by lazy { resources.getString(R.string.predict_upload) }

    private val tipsUploadFailure by lazy { resources.getString(R.string.predict_upload_failure) }

    private val tipsAddTask by lazy { resources.getString(R.string.predict_add_task) }

    private val tipsAddTaskFailure by lazy { resources.getString(R.string.predict_add_task_failure) }

    private val tipsQuery by lazy { resources.getString(R.string.predict_query) }

    private val tipsQueryTimeout by lazy { resources.getString(R.string.predict_query_timeout) }

    private val tipsFailure by lazy { resources.getString(R.string.predict_failure) }

    private val tipsSuccess by lazy { resources.getString(R.string.predict_success) }

    private val cancel by lazy { resources.getString(R.string.cancel) }

    private val retry by lazy { resources.getString(R.string.retry) }

    /**
     * Null after showProgress and after cancel, and set only by updateStage, so cancel returns
     * false without calling the listener until the first status arrives.
     */
    private var stage: PredictRepository.PredictStatus? = null

    fun showProgress() {
        progressView.showProgress(0, 100, tipsExtractAudio)
        progressView.showCancelButton(cancel) { cancel() }
        stage = null
    }

    fun cancel(): Boolean {
        return if (stage != null) {
            stage = null
            progressView.hideTips {
                listener.onCancel()
            }

            true
        } else {
            false
        }
    }

    fun updateStatus(status: PredictRepository.Status) {
        setStageProgress(status.progress, status.predictStatus)
        updateStage(status.predictStatus)
    }

    fun showMessage(exception: PredictRepository.PredictException? = null, defaultMessage: String? = null) {
        // An exception's own message wins; otherwise its code picks a tip. With no exception,
        // defaultMessage is used, or the generic failure tip if that is null.
        val message = exception?.let { e ->
            e.message ?: when (e.code) {
                0 -> tipsUploadFailure
                1 -> tipsAddTaskFailure
                2 -> tipsFailure
                3 -> tipsExtractFailure
                else -> tipsFailure
            }
        } ?: defaultMessage ?: tipsFailure

        progressView.setTips(message)
        progressView.showCancelButton(retry) { listener.onRetry() }
    }

    private fun setStageProgress(stageProgress: Int, status: PredictRepository.PredictStatus) {
        // Each stage gets a band of 20: with status.progress 3 and stageProgress 50, progress is
        // 20 * 2 + 50 / 5 = 50, and integer division drops any remainder.
        val progress = 20 * (status.progress - 1) + stageProgress / 5
        progressView.setProgress(progress)

        // Cancel is hidden only at exactly 100, for example status.progress 5 with stageProgress
        // 100.
        if (progress == 100) {
            progressView.hideCancelButton()
        }
    }

    private fun updateStage(status: PredictRepository.PredictStatus?) {
        // Skipping a repeated stage stops the tip being reset on every progress update, so a tip
        // set by showMessage stays until the stage changes.
        if (status == null || status == stage) {
            return
        }

        stage = status
        progressView.setTips(when (status) {
            PredictRepository.PredictStatus.EXTRACT_AUDIO -> tipsExtractAudio
            PredictRepository.PredictStatus.UPLOAD -> tipsUpload
            PredictRepository.PredictStatus.UPLOAD_SUCCESS -> tipsUpload
            PredictRepository.PredictStatus.ADD_TASK -> tipsAddTask
            PredictRepository.PredictStatus.QUERY -> tipsQuery
            PredictRepository.PredictStatus.QUERY_TIMEOUT -> tipsQueryTimeout
            PredictRepository.PredictStatus.QUERY_SUCCESS -> tipsSuccess
        })
    }

    interface PredictListener {
        fun onRetry()
        fun onCancel()
    }
}
