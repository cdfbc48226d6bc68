package com.daldario.zongzi.ui.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Plays one range of a video onto a surface through ExoPlayer. Playing follows play and pause (and
 * the end of the range); positions are reported from the start of the range, every 30 ms while
 * playing and when it stops.
 */
class VideoPlayer(private val context: Context) {
    interface Listener {
        fun onPlayingChanged(isPlaying: Boolean)
        fun onPosition(position: Long)
    }

    private var listener: Listener? = null

    private val player = SimpleExoPlayer.Builder(context).build()

    private val mainHandler = Handler(Looper.getMainLooper())

    private var lastPosition = -1L

    private val positionPoll = object : Runnable {
        override fun run() {
            reportPosition()
            mainHandler.postDelayed(this, 30L)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(isPlaying: Boolean, reason: Int) {
                mainHandler.removeCallbacks(positionPoll)
                if (isPlaying) {
                    mainHandler.post(positionPoll)
                } else {
                    reportPosition()
                }
                listener?.onPlayingChanged(isPlaying)
            }

            override fun onPlaybackStateChanged(state: Int) {
                // At the end of the range playback stops, and the next play starts it over.
                if (state == Player.STATE_ENDED) {
                    player.playWhenReady = false
                }
            }
        })
    }

    fun load(uri: Uri, start: Long, end: Long) {
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "Zongzi"))
        val source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        player.setMediaSource(ClippingMediaSource(source, start * 1000, end * 1000))
        player.prepare()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setSurface(surface: Surface?) {
        player.setVideoSurface(surface)
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    fun play() {
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
        }
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun release() {
        mainHandler.removeCallbacks(positionPoll)
        listener = null
        player.release()
    }

    private fun reportPosition() {
        val position = player.currentPosition
        // Only changed positions are reported.
        if (position != lastPosition) {
            lastPosition = position
            listener?.onPosition(position)
        }
    }
}
