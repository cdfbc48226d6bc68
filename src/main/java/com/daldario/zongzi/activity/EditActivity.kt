/*
 * An editing screen for one video project. The project arrives as a JSON string extra, built by
 * the companion's start helpers once the source clip's metadata has been read. After permission
 * request 0 is granted, loadProject decodes the project, builds a ClipTrack template from its
 * timeline and creates a VideoPlayer; initViews then wires the renderer, preview, template view
 * and scenes together. Player positions drive the track scene and the labels, track scrubbing
 * seeks the player, and each template change is written back into the project's timeline.
 * Dictation adds subtitles to the track, and export (request 2) transcodes the project to an mp4
 * file.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.analytics.CompositeVideoEvent
import com.daldario.zongzi.media.VideoTranscoder
import com.daldario.zongzi.data.model.SentenceSet
import com.daldario.zongzi.dialog.CommonBottomDialog
import com.daldario.zongzi.predict.PredictRepository
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.attach
import com.daldario.zongzi.gson.GsonProvider
import com.daldario.zongzi.permission.Permissions
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.ui.edit.CompositeProgressController
import com.daldario.zongzi.ui.edit.PlayButtonController
import com.daldario.zongzi.ui.edit.PredictProgressController
import com.daldario.zongzi.ui.scene.FilterScene
import com.daldario.zongzi.ui.scene.TrackScene
import com.daldario.zongzi.ui.template.TemplateView
import com.daldario.zongzi.ui.video.FilterRenderer
import com.daldario.zongzi.ui.video.MetadataReader
import com.daldario.zongzi.ui.video.VideoClip
import com.daldario.zongzi.ui.video.VideoPlayer
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.util.dpf
import com.daldario.zongzi.util.notifyMediaScanner
import com.daldario.zongzi.util.report
import com.daldario.zongzi.util.setOnSingleClickListener
import com.daldario.zongzi.util.visible

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_edit.*

import timber.log.Timber

import java.io.File

/**
 * 剪辑页
 */
@Permissions(
    value = [Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
    rationales = [R.string.permission_tips_edit, R.string.permission_tips_composite],
    minimum = [0],
    requestOnNeeded = true
)
/**
 * Permission request codes handled below: 0 is the minimum set asked for in onCreate and leads to
 * loading the project, 2 comes from requestComposite and leads to export.
 */
class EditActivity : BaseActivity() {

    /**
     * Last position given to updateProgress, from the player or from track scrubbing;
     * applyDictationResult reuses it.
     */
    private var progress = 0L

    /**
     * Editable clip track built from the project timeline in loadProject. Its change callback
     * pushes every edit back into the project through applyTemplateChange.
     */
    private var template: ClipTrack? = null

    /**
     * Disposed before each new prediction and on cancel, so only one prediction stream at a time
     * updates the shared progress bar.
     */
    private var dictationDisposable: Disposable? = null

    /**
     * Disposed before each new export and on cancel, so updates from an abandoned transcode stop
     * reaching the progress bar.
     */
    private var exportDisposable: Disposable? = null

    private var projectOrNull: Project? = null

    /**
     * Becomes true once a dictation result has been applied. It is used only as part of the export
     * analytics event.
     */
    private var dictationDone = false

    /**
     * The project's lastModified as loaded; onBackPressed compares the current value against it to
     * decide whether to ask before leaving.
     */
    private var savedLastModified = 0L

    /**
     * Stays null until loadProject succeeds, which is why finish and onPause read it with safe
     * calls.
     */
    private var trackSceneOrNull: TrackScene? = null

    private var videoPlayerOrNull: VideoPlayer? = null

    /**
     * Created in initViews, and released in finish. Playback turns it off and pausing turns it
     * back on.
     */
    private var engine: FilterRenderer? = null

    private val filterScene by lazy { sceneContainer.filterScene }

    private val borderScene by lazy { sceneContainer.borderScene }

    /**
     * Built on first access and reads videoPlayer, so that first access has to come after
     * loadProject has created the player.
     */
    private val playButtonController by lazy {
        PlayButtonController(play, videoPlayer)
    }

    /**
     * Shares progressBar with the export controller. Retry runs a fresh prediction; cancel
     * disposes it and rolls back the track scene's pending addition.
     */
    private val predictProgressBar by lazy {
        PredictProgressController(
            progressBar,
            object : PredictProgressController.PredictListener {

                override fun onRetry() {
                    startDictation()
                }

                override fun onCancel() {
                    cancelDictation()
                }
            }
        )
    }

    /**
     * Retry goes back through the permission request instead of calling startExport directly.
     * Completion returns to the home screen.
     */
    private val compositeProgressBar by lazy {
        CompositeProgressController(
            progressBar,
            object : CompositeProgressController.CompositeListener {

                override fun onRetry() {
                    requestComposite()
                }

                override fun onCancel() {
                    onExportCancel()
                }

                override fun onComplete() {
                    exitToHome()
                }
            }
        )
    }

    /**
     * Assumes the first asset exists. It is attached to the project.
     */
    private val videoElement by lazy {
        project.assets[0]!!.apply { attach<Asset>(project) }
    }

    /**
     * Aspect ratio stored on the project. Both preview views turn its factors into a
     * ConstraintLayout ratio; for example, factors 9 and 16 give "9:16".
     */
    private val ratio by lazy {
        project.labelType
    }

    private val realm: Realm by lazy {
        RealmHolder.realm
    }

    /**
     * Throws NullPointerException if read before loadProject has set the project; the next two
     * accessors behave the same way.
     */
    private val project: Project
        get() = projectOrNull!!

    private val trackScene: TrackScene
        get() = trackSceneOrNull!!

    private val videoPlayer: VideoPlayer
        get() = videoPlayerOrNull!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        // Nothing is loaded here. The project loads only after this request succeeds, in
        // onPermissionGranted.
        requestPermissions(minimumOnly = true)
    }

    override fun onPermissionGranted(requestCode: Int) {
        when (requestCode) {
            0 -> loadProject()

            2 -> startExport()

            else -> {
            }
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        // Without the access needed to load the project, the screen has nothing to show, so it
        // closes.
        if (requestCode == 0) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 5 is routed, to the track scene; this method handles no other result.
        if (requestCode == 5) {
            trackScene.onActivityResultHandled(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back first closes a running dictation, then a running export. Each consumes the press
        // when its controller returns true, and only then is leaving considered.
        if (predictProgressBar.cancel()) {
            return
        }

        if (compositeProgressBar.finishComposite()) {
            return
        }

        // 无保存
        if (savedLastModified != project.lastModified) {
            // The project changed since it was loaded, so leaving needs confirmation. Confirming
            // calls finish, which also runs the Realm update in finish.
            CommonBottomDialog.create(supportFragmentManager) {
                // The activity's resources: the dialog is not attached yet, so its own would throw.
                setTips(this@EditActivity.resources.getString(R.string.edit_cancel_tips))
                setConfirmText(this@EditActivity.resources.getString(R.string.quit))
                setConfirmAction {
                    finish()
                }
            }.show()
        } else {
            // Nothing changed since loading, so the screen closes without asking.
            finish()
        }
    }

    override val navigationBarColor: Int
        get() = R.color.white

    override val isFullscreen: Boolean
        get() = true

    private fun initViews() {

        // Order matters: the renderer is created before the preview, the live window and the
        // scenes that read engine, and setupLiveWindow dereferences it with !!.
        setupNavigation()

        engine = FilterRenderer {
            // Each surface the renderer provides is given to the player, so playback draws through
            // the renderer.
            videoPlayer.setSurface(it)
        }.also {
            it.isEnabled = true
        }

        setupPreview()

        setupLiveWindow()

        setupTemplateView()

        setupTrackScene()

        setupFilterScene()

        setupBorderScene()
    }

    private fun setupBorderScene() {
        borderScene.engine = engine
        borderScene.bindVideoElement(videoElement)
        // Opening the border tool locks label touches on the template view; selecting the track
        // scene unlocks them again.
        borderScene.onSelect = {
            templateView.touchLocked = true
        }
    }

    private fun setupNavigation() {

        back.setOnSingleClickListener {
            onBackPressed()
        }
        compositeButton.setOnSingleClickListener {
            requestComposite()
        }

        // 提前创建播放按钮控制器
        playButtonController

        with(navigationLayout) {
            // onSelect is assigned before selectIndex(0), so any callback from the initial
            // selection already reaches sceneContainer.
            onSelect = {
                sceneContainer.selectScene(it)
            }
            selectIndex(0)
        }
    }

    private fun setupFilterScene() {
        filterScene.engine = engine
        filterScene.adjustViewCallback = (object : FilterScene.AdjustViewCallback {

            // While the adjust panel is open, the scene container is raised 2 dp and navigation is
            // locked; hiding the panel undoes both.
            override fun onShown() {
                sceneContainer.translationZ = this@EditActivity.dpf(2)
                navigationLayout.lock = true
            }

            override fun onHidden() {
                sceneContainer.translationZ = 0F
                navigationLayout.lock = false
            }
        })
        filterScene.bindVideoElement(videoElement)
        filterScene.onSelect = {
            templateView.touchLocked = true
        }
    }

    private fun setupLiveWindow() {
        liveWindow.visible = true

        liveWindow.surfaceTextureListener = engine!!.surfaceTextureListener

        // Deferred until after layout, because configure needs the live window's measured width
        // and height along with the video's own size.
        liveWindow.post {
            engine?.configure(videoElement.width, videoElement.height, liveWindow.width, liveWindow.height)
        }

        liveWindow.layoutParams = (liveWindow.layoutParams as ConstraintLayout.LayoutParams).apply {
            dimensionRatio = "${ratio.widthFactor}:${ratio.heightFactor}"
        }
    }

    private fun setupTemplateView() {

        templateView.layoutParams = (templateView.layoutParams as ConstraintLayout.LayoutParams).apply {
            dimensionRatio = "${ratio.widthFactor}:${ratio.heightFactor}"
        }

        // Set by loadProject before initViews runs, so the !! holds on this path.
        templateView.setBoard(template!!)

        // After layout, so the stored labels apply their styles against the preview's size.
        templateView.post {
            template?.clips?.forEach {
                it.sprite.attach(templateView)
            }
        }

        // Tapping a label selects it in the track scene; releasing it after a drag applies its new
        // state back to the track.
        templateView.callback = (object : TemplateView.SpriteListener {

            override fun onSpriteTapped(element: Label?) {
                trackScene.selectElement(element)
            }

            override fun onSpriteReleased(element: Label?) {
                trackScene.applyElement(element)
            }
        })
    }

    private fun setupTrackScene() {
        trackScene.bindTrack(template!!, videoElement)
        trackScene.videoController = videoPlayer
        trackScene.callback = (object : TrackScene.TrackSceneCallback {

            // Scrubbing the track moves the labels and seeks the player. This is the reverse
            // direction of onPosition in setupPreview.
            override fun onProgressChanged(progress: Long) {
                updateProgress(progress)
                videoPlayer.seekTo(progress)
            }

            override fun onAdjustmentDone() {
                // Controls are re-enabled only here. onAddingEnded starts dictation but leaves
                // them disabled.
                setControlsEnabled(true)
            }

            override fun onAddingStarted() {
                // While a subtitle is being added, back, export, play, label touches, auto-predict
                // and navigation are all disabled.
                setControlsEnabled(false)
            }

            override fun onAddingEnded() {
                startDictation()
            }
        })
        trackScene.templateView = templateView
        // Selecting the track scene unlocks the label touches that the filter and border scenes
        // lock.
        trackScene.onSelect = {
            templateView.touchLocked = false
        }
    }

    private fun setupPreview() {
        // Plays only the first asset's trimmed range; its uri must not be null.
        videoPlayer.load(videoElement.uri!!, videoElement.trimInValue, videoElement.trimOutValue)
        videoPlayer.setListener(object : VideoPlayer.Listener {

            override fun onPlayingChanged(isPlaying: Boolean) {
                playButtonController.setPlaying(isPlaying)

                if (isPlaying) {
                    // The renderer is switched off during playback and switched on again while
                    // paused.
                    engine?.isEnabled = false
                } else {
                    engine?.isEnabled = true
                }
            }

            override fun onPosition(position: Long) {
                // Each playback position moves the labels and keeps the track scene's cursor in
                // step.
                updateProgress(position)
                trackScene.seekTo(position)
            }
        })
    }

    private fun startDictation() {

        dictationDisposable?.dispose()

        setToolbarVisible(true)

        predictProgressBar.showProgress()

        // Predicts on the first asset's file over its trim range. Results are delivered on the
        // main thread and bound to the activity lifecycle.
        dictationDisposable = PredictRepository.predict(
            File(videoElement.path!!),
            videoElement.trimInValue,
            videoElement.trimOutValue
        ).observeOn(AndroidSchedulers.mainThread()).`as`(bindLifecycle()).subscribe(
            { status ->
                Timber.d("dictation result : $status")
                predictProgressBar.updateStatus(status)
                if (status.predictStatus == PredictRepository.PredictStatus.QUERY_SUCCESS) {
                    // On QUERY_SUCCESS the subtitles are applied at once, and the progress display
                    // is dismissed 1.5 s later through a post on compositeButton.
                    compositeButton.postDelayed({
                        predictProgressBar.cancel()
                    }, 1500L)
                    applyDictationResult(status.task)
                }
            },
            { e ->
                if (e is CompositeException) {
                    // For a composite error only the first PredictException is shown. If there is
                    // none, no message appears.
                    e.exceptions.filterIsInstance<PredictRepository.PredictException>().firstOrNull()?.let {
                        predictProgressBar.showMessage(it)
                    }
                } else {
                    if (e is PredictRepository.PredictException) {
                        predictProgressBar.showMessage(e)
                    } else {
                        // Any other error falls back to the throwable's localized message, which
                        // can be null.
                        predictProgressBar.showMessage(defaultMessage = e.localizedMessage)
                    }
                }
            }
        )
    }

    private fun requestComposite() {
        // Export starts only through this permission request; on grant, onPermissionGranted calls
        // startExport.
        requestPermissions(2)
    }

    private fun cancelDictation() {
        dictationDisposable?.dispose()
        setToolbarVisible(false)
        // Besides stopping the prediction and restoring the toolbar, this asks the track scene to
        // cancel the addition in progress.
        trackScene.cancel()
    }

    private fun cancelExport() {
        exportDisposable?.dispose()
        // Stops listening to the transcoder, shows back and export again and hides the cover.
        setEditingVisible(false)
    }

    /**
     * Runs on every template change. The template's timeline takes the project timeline's id,
     * replaces the project timeline, and is re-attached before listeners are notified.
     */
    private fun applyTemplateChange() {
        template?.let {
            val timeline = it.toData()
            // copyFrom runs before assignTimeline, while timelineOrThrow still returns the
            // previous timeline.
            timeline.copyFrom(project.timelineOrThrow)
            project.assignTimeline(timeline)
            timeline.attach<Timeline>(project)
            timeline.onChanged()
        }
    }

    private fun loadProject() {
        val json = intent.getStringExtra("project")
        var loaded: Project? = null
        if (json != null) {
            try {
                // Malformed JSON is logged and reported, and loaded stays null, so the screen
                // finishes below.
                loaded = gson.fromJson<Project>(json, object : TypeToken<Project>() {}.type)
            } catch (e: JsonSyntaxException) {
                Timber.e(e)
                e.report()
            } catch (e: JsonIOException) {
                Timber.e(e)
                e.report()
            }
        }

        val project = loaded
        if (project != null) {
            // Recorded at load time; onBackPressed compares later lastModified values against it.
            savedLastModified = project.lastModified
            this.projectOrNull = project
            this.project.touch(realm)

            // template
            val template = ClipTrack.fromTimeline(this.project.timelineOrThrow)
            template.addChangeCallback {
                applyTemplateChange()
            }
            this.template = template

            // preview
            videoPlayerOrNull = VideoPlayer(this)

            // The track scene comes from the layout. Both it and the player must be set before
            // initViews, whose setup reads them through the throwing accessors.
            trackSceneOrNull = sceneContainer.trackScene
            initViews()
            return
        }
        // A missing extra, bad JSON or a null decode result all end here.
        finish()
    }

    override fun onPause() {
        // Null-checked because the player exists only after a successful load.
        videoPlayerOrNull?.pause()
        super.onPause()
    }

    override fun finish() {

        // Each step is null-checked because finish can run before loading succeeds, such as after
        // a denied permission or bad JSON. The project is updated in Realm and the timeline
        // refreshed before the player and renderer are released.
        projectOrNull?.markDirtyIn(realm)

        trackSceneOrNull?.refreshTimeline()

        videoPlayerOrNull?.release()

        engine?.release()

        super.finish()
    }

    private fun onExportCancel() {
        cancelExport()
    }

    private fun exitToHome() {
        cancelExport()
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP brings an existing HomeActivity to the front and
        // closes the activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    private fun startExport() {
        exportDisposable?.dispose()

        // Hides back and export and shows the cover for as long as the export runs.
        setEditingVisible(true)

        videoPlayer.pause()

        compositeProgressBar.startComposite()

        CompositeVideoEvent.report(
            project,
            dictationDone
        )

        // The file name is the current time in milliseconds plus ".mp4", inside the application's
        // video directory.
        val outPath = "${System.currentTimeMillis()}.mp4"
        val path = File(ZongziApplication.breadVideoDirectory, outPath).absolutePath

        exportDisposable = VideoTranscoder.transcode(this, path, project)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { e ->
                Timber.e(e)
                compositeProgressBar.showFailure()
            }.`as`(bindLifecycle()).subscribe({ result ->
                compositeProgressBar.updateProgress(result.percent)
                // Status 1 marks the project exported, registers the file with the media scanner
                // and closes the progress 1.5 s later. Status 2 shows failure. Any other status
                // only updates the percentage.
                when (result.status) {
                    1 -> {
                        project.markExported(realm)
                        compositeButton.postDelayed({
                            compositeProgressBar.finishComposite(true)
                        }, 1500L)
                        notifyMediaScanner(File(path))
                    }

                    2 -> {
                        compositeProgressBar.showFailure()
                    }
                }
            }, {
                // Shown by doOnError above.
            })
    }

    private fun setControlsEnabled(isEnable: Boolean) {
        // A single switch for every control that can start navigation, export, playback or label
        // edits.
        back.isEnabled = isEnable
        compositeButton.isEnabled = isEnable
        playButtonController.locked = !isEnable
        templateView.touchLocked = !isEnable
        autoPredictLayout.isEnabled = isEnable

        navigationLayout.lock = !isEnable
    }

    private fun setEditingVisible(visible: Boolean) {
        // Toggles back and export the same way as setToolbarVisible, but shows the cover instead
        // of locking label touches.
        back.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        compositeButton.visibility = if (!visible) View.VISIBLE else View.INVISIBLE
        cover.visible = visible
    }

    private fun updateProgress(progress: Long) {
        // Stored so that applyDictationResult can reapply the current position after adding
        // subtitles.
        this.progress = progress
        templateView.setProgress(progress)
    }

    private fun setToolbarVisible(visible: Boolean) {
        back.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        compositeButton.visibility = if (!visible) View.VISIBLE else View.INVISIBLE
        templateView.touchLocked = visible
    }

    private fun applyDictationResult(task: SentenceSet?) {
        // A null task is ignored, and dictationDone keeps its previous value.
        task?.let {
            Timber.d("dictation result : $it")
            trackScene.addSubtitles(it)
            // Reapplies the stored position with setProgressForce once the new subtitles are on
            // the track.
            templateView?.setProgressForce(progress)

            dictationDone = true
        }
    }

    /**
     * 启动入口
     */
    companion object {

        /**
         * The same instance encodes projects in launch and decodes them in loadProject, so both
         * sides use the same configuration.
         */
        private val gson: Gson = GsonProvider.createGson()

        fun start(context: Activity, project: Project, onStartFailed: (() -> Unit)?) {
            // Launches only if the project has a first asset and that asset's trimmed clip
            // metadata can be read; otherwise onStartFailed runs, if one was given.
            val element = project.assets.getOrNull(0) ?: return run { onStartFailed?.invoke() }
            if (MetadataReader.readClip(element.path, element.trimInValue, element.trimOutValue) != null) {
                launch(context, project = project)
                return
            }
            onStartFailed?.invoke()
        }

        fun startWithSource(
            context: Activity,
            sourcePath: String,
            from: Long,
            to: Long,
            onStartFailed: (() -> Unit)? = null
        ) {
            // Builds a new project from the source range when its metadata can be read; otherwise
            // onStartFailed runs, if given.
            val clip = MetadataReader.readClip(sourcePath, from, to)
            if (clip != null) {
                launch(context, clip = clip)
                return
            }
            onStartFailed?.invoke()
        }

        private fun launch(activity: Activity, clip: VideoClip? = null, project: Project? = null) {
            // Either clip or project must be given; with neither, clip!! throws. The project is
            // sent as JSON, so loadProject decodes a new object from it.
            val p = project ?: createProject(clip!!)
            val intent = Intent(activity, EditActivity::class.java)
            intent.putExtra("project", gson.toJson(p))
            activity.startActivity(intent)
        }

        private fun createProject(clip: VideoClip) = Project().apply {
            // The new project gets a timeline made from its id and 1, one asset with the clip's
            // path, trim range and size, and the aspect ratio closest to the clip's width and
            // height.
            assignTimeline(Timeline(id, 1))
            assets.add(Asset(id).also {
                it.assignPath(clip.sourcePath)
                it.assignTrimIn(clip.start)
                it.assignTrimOut(clip.end)
                it.assignWidth(clip.width)
                it.assignHeight(clip.height)
            })

            labelType = AspectRatio.closest(clip.width, clip.height)
        }
    }
}
