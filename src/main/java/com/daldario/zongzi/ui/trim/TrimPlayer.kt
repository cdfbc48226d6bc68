/*
 * Plays a video in a PlayerView and keeps playback looping inside a trim range, reporting the
 * position to positionListener. setVideoUri prepares the player and starts playing, setTrimRange
 * sets the range and resumes, and play restarts from the range start. While playing, a Timer polls
 * every 30 ms and hops to the main thread. There it seeks back to trimStart once trimEnd is
 * passed, and reports only changed positions. stop releases the player, so it comes last.
 */
package com.daldario.zongzi.ui.trim

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.util.Timer
import java.util.TimerTask

class TrimPlayer(val playerView: PlayerView, private val context: Context) {
    interface PositionListener {
        fun onPosition(position: Long)
    }

    var positionListener: PositionListener? = null

    private var trimStart = 0L
    private var trimEnd = 0L

    private var positionTimer: Timer? = null

    private val player = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
        .setTrackSelector(DefaultTrackSelector(AdaptiveTrackSelection.Factory()))
        .build()

    init {
        playerView.player = player
        playerView.showController()
        playerView.setControllerVisibilityListener {
            if (it == PlayerView.VISIBLE)
                playerView.showController()
        }
    }

    fun pause() {
        stopTimer()
        player.playWhenReady = false
    }

    fun play() {
        // Resetting to -1 makes the next poll report the position even if it has not changed.
        lastPosition = -1L
        player.seekTo(trimStart)
        player.playWhenReady = true
        startTimer()
    }

    fun stop() {
        stopTimer()
        player.stop()
        // Called as the screen is destroyed: the player's codecs and threads go with it.
        player.release()
    }

    fun setVideoUri(uri: Uri) {
        // Produces DataSource instances through which media data is loaded; no transfer listener
        // measures bandwidth.
        val dataSourceFactory = DefaultDataSourceFactory(context,
            Util.getUserAgent(context, "SampleVideoApp"), null)
        // This is the MediaSource representing the media to be played.
        val extractorsFactory = DefaultExtractorsFactory()
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            .createMediaSource(MediaItem.fromUri(uri))
        // Prepare the player with the source.
        player.setMediaSource(videoSource)
        player.prepare()
        playerView.showController()
        // Playback starts as soon as the source is prepared, before any range is set; with both
        // bounds at 0 the loop check stays off.
        player.playWhenReady = true

        startTimer()
    }

    fun seekTo(progress: Long) {
        // Pausing stops polling, so nothing is reported and no loop seek happens until play or
        // setTrimRange restarts the timer.
        pause()
        player.seekTo(progress)
    }

    fun setTrimRange(start: Long, end: Long) {
        lastPosition = -1L
        trimStart = start
        trimEnd = end
        // Playback resumes from wherever it is; the loop only moves it back to trimStart once it
        // reaches trimEnd.
        player.playWhenReady = true
        startTimer()
    }

    private fun stopTimer() {
        positionTimer?.cancel()
        positionTimer = null
    }

    private fun startTimer() {
        // Cancelling first keeps a single poller, and a cancelled Timer cannot be rescheduled, so
        // a new one is made each time.
        stopTimer()
        positionTimer = Timer()
        positionTimer?.scheduleAtFixedRate(PositionPollTask(), 0L, 30L)
    }

    private var lastPosition = -1L

    private val mainHandler = Handler(Looper.getMainLooper())

    inner class PositionPollTask : TimerTask() {
        override fun run() {
            // The Timer thread only times the polls: the player and the position fields are used
            // on the main thread.
            mainHandler.post {
                val position = player.currentPosition
                // The range must span at least 1 ms. With start 2000 and end 5000, a poll reading
                // 5012 seeks back to 2000. With both at 0, the check 1 <= 0 fails and nothing
                // loops.
                if ((trimStart + 1L) <= trimEnd && position >= trimEnd) {
                    player.seekTo(trimStart)
                }
                // Only changes reach the listener, so repeated polls at the same position, as
                // while buffering, report once.
                if (position != lastPosition) {
                    lastPosition = position
                    positionListener?.onPosition(position)
                }
            }
        }
    }
}
