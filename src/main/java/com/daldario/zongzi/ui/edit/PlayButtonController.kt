/*
 * Toggles playback when the ImageView is clicked and keeps the button icon in step with the state
 * reported through setPlaying.
 */
package com.daldario.zongzi.ui.edit

import android.widget.ImageView
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.video.VideoPlayer

class PlayButtonController(private val playButton: ImageView, videoController: VideoPlayer) {
    var isPlaying = false
        private set

    var locked = false

    init {
        // A click only asks the player to play or pause. isPlaying and the icon change only when
        // setPlaying is called, and while locked is set clicks do nothing.
        playButton.setOnClickListener {
            if (locked) {
                return@setOnClickListener
            }

            if (isPlaying) {
                videoController.pause()
            } else {
                videoController.play()
            }
        }
    }

    fun setPlaying(playing: Boolean) {
        if (playing == isPlaying) {
            return
        }

        isPlaying = playing

        playButton.setImageResource(
            if (isPlaying) {
                R.drawable.ic_edit_pause
            } else {
                R.drawable.ic_edit_play
            }
        )
    }
}
