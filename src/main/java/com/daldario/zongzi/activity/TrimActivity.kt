/*
 * Video trimming screen that works only once read-storage permission is granted, as declared by
 * the @Permissions annotation. On grant it reads the clip's metadata from the path in the intent,
 * points a TrimPlayer at the file and loads a VideoTrimmingView whose listener keeps the player,
 * the trim range and the length label in step. Confirming passes the chosen trim points to
 * EditActivity and closes the screen; backing out asks first when trimmed is true. Playback pauses
 * and resumes with the activity.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.dialog.CommonBottomDialog
import com.daldario.zongzi.permission.Permissions
import com.daldario.zongzi.ui.trim.TrimPlayer
import com.daldario.zongzi.ui.trim.VideoTrimmingView
import com.daldario.zongzi.ui.video.MetadataReader
import com.daldario.zongzi.util.setOnSingleClickListener
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File

@Permissions(
        value = [Manifest.permission.READ_EXTERNAL_STORAGE],
        rationales = [R.string.permission_tips_trim],
        requestOnNeeded = true
)
class TrimActivity : BaseActivity() {

    /**
     * Built on first access once the layout holding liveWindow is set; before setContentView the
     * getter returns null and callers skip the call.
     */
    private var player: TrimPlayer? = null
        get() {
            if (field == null) {
                findViewById<PlayerView>(R.id.liveWindow)
                        ?.let { field = TrimPlayer(it, this) }
            }
            return field
        }

    private val sourcePath
        get() = intent.getStringExtra("source_path")

    override fun onBackPressed() {
        if (findViewById<VideoTrimmingView>(R.id.trimView).trimmed) {
            CommonBottomDialog.create(supportFragmentManager) {
                setConfirmText(this@TrimActivity.getString(R.string.trim_cancel_trim))
                setConfirmAction { finish() }
            }.show()
        } else {
            finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim)

        // Requested after setContentView so the grant callback can find the views it wires up.
        requestPermissions()
    }

    override fun onDestroy() {
        findViewById<VideoTrimmingView>(R.id.trimView).release()
        player?.stop()
        super.onDestroy()
    }

    override fun onPause() {
        player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
    }

    override fun onPermissionGranted(requestCode: Int) {
        findViewById<carbon.widget.ImageView>(R.id.cancel).setOnSingleClickListener { onBackPressed() }
        
        val metadata = MetadataReader.readClip(sourcePath)
        // Unreadable metadata closes the screen before any player or trim setup happens.
        if (null == metadata) {
            finish()
            return
        }

        val videoUri = Uri.fromFile(File(sourcePath))
        player?.setVideoUri(videoUri)
        // The confirm button and the position listener are attached only in onReady, so nothing
        // can be confirmed or progress-synced before the trim view has loaded.
        findViewById<VideoTrimmingView>(R.id.trimView).load(videoUri, metadata.duration, object : VideoTrimmingView.TrimListener {
            override fun onReady() {
                findViewById<carbon.widget.ImageView>(R.id.confirm)
                        .setOnClickListener { returnTrimResult() }

                player?.positionListener = object : TrimPlayer.PositionListener {
                    override fun onPosition(position: Long) {
                        findViewById<VideoTrimmingView>(R.id.trimView).setProgress(position)
                    }
                }
            }

            override fun onTrimDurationChanged(duration: Long) {
                // Integer division truncates, so 59999 ms shows as 59 seconds.
                findViewById<TextView>(R.id.totalLength)
                        .text = getString(R.string.trim_title_video_total_length, duration / 1000)
            }

            override fun onTrimRangeChanged(startTimeMS: Long, endTimeMS: Long) {
                // Shows the selected span; for example, 2000 to 14500 ms gives 12 seconds.
                // Playback is then limited to that range.
                findViewById<TextView>(R.id.totalLength)
                        .text = getString(R.string.trim_title_video_total_length, (endTimeMS - startTimeMS) / 1000)

                player?.setTrimRange(startTimeMS, endTimeMS)
            }

            override fun onSeek(timeMS: Long) {
                player?.seekTo(timeMS)
            }

        })
    }

    override val navigationBarColor: Int
        get() = R.color.gray_background_fafafa

    /**
     * Makes BaseActivity hide the status bar instead of coloring it.
     */
    override val isFullscreen: Boolean
        get() = true
    
    private fun returnTrimResult() {
        // sourcePath!! throws when the intent lacks source_path; the activity finishes right after
        // the handoff.
        EditActivity.startWithSource(
                this,
                sourcePath!!,
                findViewById<VideoTrimmingView>(R.id.trimView).trimIn,
                findViewById<VideoTrimmingView>(R.id.trimView).trimOut
        )
        finish()
    }
}
