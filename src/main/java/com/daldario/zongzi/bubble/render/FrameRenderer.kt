/*
 * Renders the labels of a timeline into one offscreen ARGB bitmap that also acts as their
 * LabelEnvironment. setTimeline builds a ClipTrack and attaches every clip's sprite to this
 * renderer. renderFrame redraws only when the frame falls into a different segment: it clears the
 * canvas and draws that segment's sprites. The same bitmap object is always returned, so its
 * pixels change on later redraws.
 */
package com.daldario.zongzi.bubble.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import androidx.core.util.forEach
import com.daldario.zongzi.bubble.label.LabelEnvironment
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.clip.Segment
import com.daldario.zongzi.timeline.Timeline

internal class FrameRenderer(
    private val context: Context,
    private val width: Int,
    private val height: Int
) : LabelEnvironment {
  private var track: ClipTrack? = null
  private var segment: Segment? = null

  private val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

  /**
   * The draw filter adds bitmap filtering and anti-aliasing to every draw on this canvas.
   */
  override val canvas: Canvas = Canvas(bitmap).also {
    it.drawFilter = PaintFlagsDrawFilter(
        0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
  }

  override val canvasWidth: Int
    get() = width

  override val canvasHeight: Int
    get() = height

  override val currentContext: Context
    get() = context

  fun setTimeline(timeline: Timeline?) {
    this.track = timeline?.let { ClipTrack.fromTimeline(it) }
    // The segment drawn last belongs to the old track, so the next frame is drawn anew.
    this.segment = null
    this.track?.clips?.forEach {
      it.sprite.attach(this)
    }
  }

  fun renderFrame(frame: Long): Bitmap {
    // The current segment still covers this frame, so the bitmap is up to date.
    if (this.segment?.trim?.contains(frame) == true) {
      return bitmap
    }

    val track = this.track ?: return bitmap

    // Redraws only when the segment changes; frames inside the same segment reuse the pixels
    // already drawn.
    val segment = track.findSegmentAt(frame)
    if (segment == this.segment) {
      return bitmap
    }

    this.segment = segment

    // CLEAR wipes earlier pixels to full transparency, which drawing a transparent colour normally
    // would not do.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    this.segment?.sprites?.forEach { _, sprite ->
      sprite.draw()
    }

    return bitmap
  }
}
