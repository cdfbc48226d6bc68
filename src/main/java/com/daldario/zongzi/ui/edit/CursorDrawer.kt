/*
 * Draws an edit cursor as a vertical bar in the main colour with a thinner white rounded outline,
 * reusing the caller's paint.
 */
package com.daldario.zongzi.ui.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R

fun Canvas.drawCursor(
    paint: Paint,
    context: Context,
    strokeWidth: Float,
    x: Float,
    top: Float,
    bottom: Float,
) {
    // filled cursor line
    paint.strokeWidth = strokeWidth
    paint.style = Paint.Style.FILL
    paint.color = ContextCompat.getColor(context, R.color.app_main_color)
    // Both shapes reach 2 pixels past top and bottom.
    drawLine(x, top - 2, x, bottom + 2, paint)

    paint.strokeWidth = strokeWidth / 2
    // white rounded outline
    paint.style = Paint.Style.STROKE
    paint.color = ContextCompat.getColor(context, R.color.white)
    // The outline is strokeWidth wide and centred on x, and the huge radii round its ends fully;
    // the paint keeps this white stroke setup afterwards.
    drawRoundRect(x - strokeWidth / 2, top - 2, x + strokeWidth / 2, bottom + 2, 9999f, 9999f, paint)
}
