/*
 * Lets the user place text labels as clips on a video timeline and send them to an editor screen.
 * Pressing the add button starts a pending clip at the current progress and plays the video. The
 * clip grows until the button is released or progress reaches a limit. It is then added to the
 * ClipTrack and ModificationActivity opens for its text. Progress from seekTo and the adjuster
 * chain goes through setProgress, which is gated by the addingElement and adjusting flags.
 * bindTrack must run first, and edited results return through onActivityResultHandled under
 * request code 5.
 */
package com.daldario.zongzi.ui.scene

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import carbon.widget.ImageView
import com.daldario.zongzi.R
import com.daldario.zongzi.activity.ModificationActivity
import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.bubble.label.LabelEnvironment
import com.daldario.zongzi.bubble.label.TextLabel
import com.daldario.zongzi.bubble.label.ValueMap
import com.daldario.zongzi.bubble.label.wrapLines
import com.daldario.zongzi.bubble.label.getCharSize
import com.daldario.zongzi.clip.Clip
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.clip.Segment
import com.daldario.zongzi.manager.ConfigStore
import com.daldario.zongzi.data.model.SentenceSet
import com.daldario.zongzi.data.model.recut
import com.daldario.zongzi.dialog.AudioPredictDialog
import com.daldario.zongzi.dialog.CommonBottomDialog
import com.daldario.zongzi.entity.element.TextStyles
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.adjuster.Adjuster
import com.daldario.zongzi.ui.adjuster.AdjusterChain
import com.daldario.zongzi.ui.edit.AddButtonController
import com.daldario.zongzi.ui.edit.ButtonSwitchAnimator
import com.daldario.zongzi.ui.edit.EditStyleHolder
import com.daldario.zongzi.ui.template.TemplateController
import com.daldario.zongzi.ui.track.ruler.TimeRulerView
import com.daldario.zongzi.ui.track.storyboard.StoryBoardView
import com.daldario.zongzi.ui.track.timeline.VideoTimelineView
import com.daldario.zongzi.ui.video.VideoPlayer
import com.daldario.zongzi.util.setOnSingleClickListener
import timber.log.Timber

class TrackScene(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    SceneSelectable {
    /**
     * Notifies the host. onProgressChanged reports each position the scene moves to itself: after
     * a release, a rollback, clamping to a clip, or an adjuster scrub.
     */
    interface TrackSceneCallback {
        fun onAddingStarted()
        fun onAdjustmentDone()
        fun onAddingEnded()
        fun onProgressChanged(progress: Long)
    }

    override var onSelect: (() -> Unit)? = null

    /**
     * videoWidth, videoHeight and videoDuration are copied from the Asset in bindTrack. Width and
     * height size subtitle text and are sent as extras, and the duration bounds insert checks.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var videoDuration = 0L
    private var progress = 0L
    /**
     * Upper time for the pending clip, set in beginAddingElement. setProgress force-releases the
     * clip once progress reaches it.
     */
    private var addElementLimit = 0L
    /**
     * Stays null until bindTrack. While it is null, no insert is possible and the add button stays
     * disabled.
     */
    private var trackBoard: ClipTrack? = null
    /**
     * Set by storyboard selection and by onRelease. Edit, delete and activity results act on this
     * clip.
     */
    private var selectedClip: Clip? = null

    private val styleController = EditStyleHolder()
    var videoController: VideoPlayer? = null
    var callback: TrackSceneCallback? = null
    var templateView: TemplateController? = null

    /**
     * The lazy lookups resolve child views on first use, so these members must not be touched
     * before the layout is inflated.
     */
    private val adjusterChain by lazy {
        AdjusterChain(
            findViewById<TimeRulerView>(R.id.timeRuler),
            findViewById<StoryBoardView>(R.id.storyBoard),
            findViewById<VideoTimelineView>(R.id.timeLine)
        )
    }
    private val addElementButtonController by lazy {
        AddButtonController(
            findViewById(R.id.addElementButton),
            findViewById(R.id.addElementTips),
            findViewById(R.id.tracksFrontSight)
        )
    }
    private val buttonsDisplayController by lazy {
        ButtonSwitchAnimator(
            findViewById(R.id.middleButtonContainer),
            findViewById(R.id.editButtonContainer)
        )
    }
    /**
     * Maps a label id to its unwrapped source text. The shown content may be line-wrapped, so this
     * cache is preferred as original_content.
     */
    private val spriteContentCache by lazy { ValueMap() }
    private var addingElement = false
    private var adjusting = false

    private val deleteString: String by lazy { resources.getString(R.string.delete) }

    private fun setAddEnable(enable: Boolean) {
        addElementButtonController.setEnabled(enable)
    }

    /**
     * Enables the predict layout and sets its label color, with alpha 1.0 when enabled and 0.5
     * when disabled.
     */
    private fun setPredictButtonEnable(value: Boolean) {
        findViewById<ConstraintLayout>(R.id.autoPredictLayout).isEnabled = value
        if (value) {
            findViewById<TextView>(R.id.predict).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.edit_predict_text_enable_color
                )
            )
            findViewById<TextView>(R.id.predict).alpha = 1.0f
        } else {
            findViewById<TextView>(R.id.predict).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.edit_predict_text_disable_color
                )
            )
            findViewById<TextView>(R.id.predict).alpha = 0.5f
        }
    }

    /**
     * While adding, reaching the limit releases the button and finalizes at exactly the limit. For
     * example, with a limit of 8000 and an update of 8033, the clip ends at 8000. Otherwise,
     * unless adjusting, add availability is rechecked from the new position to the video end.
     */
    private fun setProgress(value: Long) {
        progress = value
        if (addingElement) {
            if (progress >= addElementLimit) {
                addElementButtonController.release()
                onRelease(addElementLimit)
                updateAddEnable(addElementLimit, videoDuration)
            }
        } else if (!adjusting) {
            updateAddEnable(value, videoDuration)
        }
    }

    /**
     * Moves the ruler, storyboard and timeline first, then runs the same progress logic as a
     * scrub.
     */
    fun seekTo(progress: Long) {
        adjusterChain.setProgress(progress)
        setProgress(progress)
    }

    /**
     * A null insert window from the track, or a missing track, returns false, and the add button's
     * canPress then refuses the press.
     */
    private fun beginAddingElement(): Boolean {
        Timber.d("beginAddingElement")
        callback?.onAddingStarted()
        val (start, end) = trackBoard?.findInsertTimes(0, progress, videoDuration) ?: return false
        val sprite = styleController.buildHintLabel()
        templateView?.attachSprite(sprite, start)
        findViewById<StoryBoardView>(R.id.storyBoard).addPendingClip(sprite, start)
        addingElement = true
        // Caps the pending clip at the video end. For example, a gap of 3000..12000 in a 10000 ms
        // video gives a limit of 10000.
        addElementLimit = minOf(end, videoDuration)
        return true
    }

    /**
     * Reached from the predict dialog's confirm action.
     */
    private fun enterAdjustMode() {
        setAdjusting(true)
        callback?.onAddingEnded()
    }


    /**
     * Jumps to the clip's trim end when progress lies outside the trim range, on either side. With
     * trim 2000..5000, a progress of 1000 or 6000 both seek to 5000.
     */
    private fun clampProgressToClip() {
        val clip = selectedClip ?: return
        val trimStart = clip.trim.first
        val trimEnd = clip.trim.last
        if (trimStart > progress || trimEnd < progress) {
            callback?.onProgressChanged(trimEnd)
            seekTo(trimEnd)
        }
    }

    /**
     * Enabled only when canInsertAt on track 0 returns true. A null track counts as false.
     */
    private fun updateAddEnable(start: Long, end: Long) {
        setAddEnable(trackBoard?.canInsertAt(0, start, end) == true)
    }

    /**
     * Reports and moves the views to the release point before detaching anything, so the host
     * hears the final position even if no sprite was pending.
     */
    private fun onRelease(releaseProgressValue: Long) {
        Timber.d("onRelease")
        callback?.onAdjustmentDone()
        callback?.onProgressChanged(releaseProgressValue)
        adjusterChain.setProgress(releaseProgressValue)
        progress = releaseProgressValue

        val label = templateView?.detachSprite() ?: return

        val sprite =
            findViewById<StoryBoardView>(R.id.storyBoard).removePendingClip(releaseProgressValue) ?: return
        Timber.d("onRelease $sprite")
        // addClip returning null means the label was not placed. Progress then goes back to the
        // pending clip's start.
        selectedClip = trackBoard?.addClip(sprite, label)
        // rollback when not successful.
        if (selectedClip == null) {
            this.progress = sprite.first
            this.callback?.onProgressChanged(sprite.first)
            seekTo(sprite.first)
        }
        // Forced after the possible rollback so the preview matches the final progress.
        templateView?.setProgressForce(this.progress)

        // Cleared only here, after a pending clip was both detached and removed, so setProgress
        // keeps checking the limit until then.
        addingElement = false
        openModification(true)
    }

    /**
     * Adjust mode turns off predict and add and hides the storyboard. cancel() restores all three.
     */
    private fun setAdjusting(value: Boolean) {
        setPredictButtonEnable(!value)
        setAddEnable(!value)
        adjusting = value
        findViewById<HorizontalScrollView>(R.id.storyBoard).visibility = if (value) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Only text labels open the editor. A new label skips clamping and sends null contents, while
     * editing first clamps progress into the clip. The context must be an Activity, and request
     * code 5 must match onActivityResultHandled.
     */
    private fun openModification(addForLabel: Boolean) {
        val origin = selectedClip?.sprite as? TextLabel ?: return
        if (!addForLabel) {
            clampProgressToClip()
        }
        val context = context as Activity
        val intent = Intent(context, ModificationActivity::class.java)
        intent.putExtra("video_width", videoWidth)
        intent.putExtra("video_height", videoHeight)
        intent.putExtra("style_id", origin.elementId)
        intent.putExtra(
            "original_content",
            if (addForLabel) {
                null
            } else {
                // Prefers the cached unwrapped text over the displayed, possibly wrapped, content.
                spriteContentCache[origin.id] ?: origin.content
            }
        )
        intent.putExtra("display_content", if (addForLabel) {
            null
        } else {
            origin.content
        })

        context.startActivityForResult(intent, 5)
    }

    private fun setupView(board: ClipTrack, videoElement: Asset) {
        findViewById<VideoTimelineView>(R.id.timeLine).bind(
            videoElement,
            object : VideoTimelineView.OnSeekListener {
                // The ruler scale is the inverse of pixelsToMillis. A value of 10 gives 0.1. The
                // board is reattached on every range change.
                override fun onRangeChanged(start: Long, end: Long) {
                    findViewById<TimeRulerView>(R.id.timeRuler).setDurationAndScale(
                        videoDuration,
                        1 / findViewById<VideoTimelineView>(R.id.timeLine).pixelsToMillis
                    )
                    findViewById<StoryBoardView>(R.id.storyBoard).setupTimeline(
                        videoDuration,
                        findViewById<VideoTimelineView>(R.id.timeLine).pixelsToMillis
                    )
                    findViewById<StoryBoardView>(R.id.storyBoard).attachBoard(board)
                }
            })

        adjusterChain.setAdjusterCallback(object : Adjuster.Callback {
            // A scrub reports progress to the host first, then applies it locally.
            override fun onAdjust(progress: Long, source: Any?) {
                callback?.onProgressChanged(progress)
                setProgress(progress)
            }
        })
        addElementButtonController.setListener(object : AddButtonController.AddButtonCallback {
            // Finalizes at the current progress, then rechecks whether another insert fits there.
            override fun onRelease() {
                this@TrackScene.onRelease(this@TrackScene.progress)
                updateAddEnable(this@TrackScene.progress, videoDuration)
            }

            override fun canPress(): Boolean {
                // Playback starts only when a pending clip was created, so progress advances and
                // stretches it.
                val canStart = beginAddingElement()
                if (canStart) {
                    videoController?.play()
                }
                return canStart
            }
        })

        // Deletion goes through the storyboard after confirmation, and the storyboard reports it
        // back via onClipDeleted.
        findViewById<ImageView>(R.id.delete).setOnSingleClickListener {
            CommonBottomDialog.create((context as FragmentActivity).supportFragmentManager) {
                setConfirmText(deleteString)
                setConfirmAction {
                    findViewById<StoryBoardView>(R.id.storyBoard).deleteClip(null, selectedClip)
                }
            }.show()
        }
        findViewById<ImageView>(R.id.edit).setOnSingleClickListener {
            openModification(false)
        }
        findViewById<ImageView>(R.id.ok).setOnSingleClickListener {
            // Clicking a null clip clears the selection.
            findViewById<StoryBoardView>(R.id.storyBoard).onClipClicked(null, null)
        }
        // The predict entry appears only when ConfigStore is enabled. INVISIBLE keeps its layout
        // space.
        if (ConfigStore.isEnabled()) {
            findViewById<ConstraintLayout>(R.id.autoPredictLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.autoPredictLayout).setOnSingleClickListener {
                AudioPredictDialog.create((context as FragmentActivity).supportFragmentManager) {
                    onConfirm = {
                        enterAdjustMode()
                    }
                }.show()
            }
        } else {
            findViewById<ConstraintLayout>(R.id.autoPredictLayout).visibility = View.INVISIBLE
        }
        findViewById<StoryBoardView>(R.id.storyBoard).storyBoardViewCallback = object :
            StoryBoardView.Callback {
            override fun onSegmentChanged(segment: Segment) {
                // Passes the current progress along with the changed segment to the template
                // preview.
                templateView?.setSegment(progress, segment)
            }

            override fun onBoardChanged() {
                Timber.d("onEndAdjustingClip")
                templateView?.setProgressForce(progress)
                updateAddEnable(progress, videoDuration)
                callback?.onAdjustmentDone()
            }

            // Switches between the edit buttons for a selected clip and the add buttons when there
            // is none.
            override fun onSelectionChanged(clip: Clip?) {
                selectedClip = clip
                if (clip != null) {
                    buttonsDisplayController.showEditButtons()
                } else {
                    buttonsDisplayController.showAddButtons()
                }
            }

            override fun onClipDeleted(clip: Clip) {
                buttonsDisplayController.showAddButtons()
                updateAddEnable(progress, videoDuration)
            }

            override fun onClearSelection() {
                templateView?.setProgressForce(progress)
            }

            override fun onClipEdit(clip: Clip?) {
                openModification(false)
            }

            // Trimming blocks adding until onBoardChanged or onClipUpdated rechecks availability.
            override fun onTrimStarted() {
                Timber.d("onStartAdjustingClip")
                setAddEnable(false)
                callback?.onAddingStarted()
            }

            override fun onClipUpdated(clip: Clip?) {
                updateAddEnable(progress, videoDuration)
            }
        }
    }

    /**
     * Must precede adding, seeking-driven insert checks and subtitle import, since these all read
     * the track and duration stored here.
     */
    fun bindTrack(board: ClipTrack, videoElement: Asset) {
        this.trackBoard = board
        videoWidth = videoElement.width
        videoHeight = videoElement.height
        videoDuration = videoElement.duration
        setupView(board, videoElement)
    }

    /**
     * Replaces the track's clips with one text label per recut sentence. It falls back to style 0
     * and wraps text to a character size from the video dimensions. templateView must be non-null
     * and a LabelEnvironment.
     */
    fun addSubtitles(result: SentenceSet) {
        val style = styleController.selectedStyle ?: TextStyles.getStyle(0)!!
        val textSize = (videoWidth to videoHeight).getCharSize()
        val textSprites = result.sentences.recut().map { sentence ->
            val label = TextLabel()
            label.setStyle(style)
            label.content = sentence.content.wrapLines(textSize)
            spriteContentCache.put(label.id, sentence.content)
            label.attach(templateView as LabelEnvironment)
            // The range starts one past the sentence begin. For example, 1000..2500 becomes
            // 1001..2500.
            label to (sentence.begin + 1).rangeTo(sentence.end)
        }
        trackBoard?.replaceClips(textSprites)
    }

    fun refreshTimeline() {
        findViewById<VideoTimelineView>(R.id.timeLine).release()
    }

    fun cancel() = setAdjusting(false)

    /**
     * The first clip whose sprite equals the label is clicked. No match, or a null label, clears
     * the selection.
     */
    fun selectElement(sprite: Label?) {
        val clip = trackBoard?.clips?.firstOrNull { it.sprite == sprite }
        findViewById<StoryBoardView>(R.id.storyBoard).onClipClicked(null, clip)
    }

    /**
     * Remembers the label's style for new labels. A null track returns before notifying.
     */
    fun applyElement(label: Label?) {
        if (label != null) {
            styleController.selectedStyle = label.toElement()
            trackBoard?.notifyChange(trackBoard?: return)
        }
    }

    /**
     * Ignores other request codes, non-OK results and missing data.
     */
    fun onActivityResultHandled(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 5) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        data ?: return

        val styleId = data.getStringExtra("style_id")
        val content = data.getStringExtra("original_content")
        val displayContent = data.getStringExtra("display_content")
        val needCopyToOthers = data.getBooleanExtra("apply_to_all", false)

        val sprite = selectedClip?.sprite as? TextLabel
        if (sprite != null) {
            // Requires the editor to return display_content whenever a text label is selected.
            sprite.content = displayContent!!
            sprite.loadSticker(TextStyles.findById(styleId))
            // Caches the unwrapped text so the next edit starts from it.
            spriteContentCache.put(sprite.id, content)
        }

        // With apply_to_all, the edited label's element is loaded into every text label on the
        // track.
        if (needCopyToOthers && sprite != null) {
            sprite.toElement()?.let { textElement ->
                trackBoard?.clips?.forEach {
                    (it.sprite as? TextLabel)?.load(
                        textElement,
                        false
                    )
                }
            }
        }
        templateView?.invalidate()

        // Refreshes the clip's storyboard text and records its style as the default for later
        // labels.
        selectedClip?.let {
            findViewById<StoryBoardView>(R.id.storyBoard).refreshClipText(it)
            styleController.selectedStyle = it.sprite.toElement()
            trackBoard?.notifyChange(trackBoard?:return)
        }
    }
}
