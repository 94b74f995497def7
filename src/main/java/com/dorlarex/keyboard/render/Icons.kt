/*
 * Draws the keyboard's glyphs by building each icon once as paths in a 24-unit square and caching
 * them by icon. Every later draw scales the cached paths to the requested size. shape() creates
 * the paths on first request. draw() then recolours the two shared paints, moves and scales the
 * canvas so the 24x24 square sits centred in the target rect, paints the optional fill under the
 * stroke, and restores the canvas. The paints are reconfigured on every call, so their colour and
 * width always reflect the most recent draw.
 */
package com.dorlarex.keyboard.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.HashMap

/**
 * The single consistent icon style: crisp paths, identical weight and joins, shared viewBox
 * (24x24, stroke 1.8, round). Shift has three states distinguished by fill and a base bar.
 */
object Icons {

    /**
     * Caps and joins are set once here; colour and width are assigned on each draw.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * The stroke path is always drawn; the fill path is null for icons drawn as outline only.
     */
    private class Shape(val stroke: Path, val fill: Path?)

    private val shapes = HashMap<Icon, Shape>()

    /**
     * getOrPut runs the builder only when the icon has no entry, so each icon's paths are built at
     * most once and then reused.
     */
    private fun shape(icon: Icon): Shape = shapes.getOrPut(icon) {
        val s = Path()
        var filled: Path? = null
        when (icon) {
            Icon.SHIFT, Icon.SHIFT_ON, Icon.SHIFT_LOCKED -> {
                // Upward arrow with hollow body (outline = shift off, filled = on), plus a
                // base bar for caps-lock.
                val body = Path().apply {
                    moveTo(12f, 3.5f); lineTo(20.5f, 12.5f); lineTo(15.5f, 12.5f)
                    lineTo(15.5f, 18f); lineTo(8.5f, 18f); lineTo(8.5f, 12.5f)
                    lineTo(3.5f, 12.5f); close()
                }
                s.addPath(body)
                // Copying body into its own path means the fill covers only the arrow. The
                // caps-lock bar, added to s afterwards, stays stroke-only. So SHIFT is hollow,
                // SHIFT_ON is filled, and SHIFT_LOCKED is filled with a bar at y=21.
                if (icon != Icon.SHIFT) filled = Path(body)
                if (icon == Icon.SHIFT_LOCKED) { s.moveTo(8.5f, 21f); s.lineTo(15.5f, 21f) }
            }
            Icon.BACKSPACE -> {
                s.moveTo(8.5f, 5.5f); s.lineTo(20.5f, 5.5f); s.lineTo(20.5f, 18.5f)
                s.lineTo(8.5f, 18.5f); s.lineTo(3f, 12f); s.close()
                // The two crossing diagonals from (11.5,9) to (17.5,15) form the X inside the
                // tag-shaped outline.
                s.moveTo(11.5f, 9f); s.lineTo(17.5f, 15f); s.moveTo(17.5f, 9f); s.lineTo(11.5f, 15f)
            }
            Icon.RETURN -> {
                s.moveTo(19.5f, 5f); s.lineTo(19.5f, 13.5f); s.lineTo(5f, 13.5f)
                s.moveTo(9f, 9.5f); s.lineTo(5f, 13.5f); s.lineTo(9f, 17.5f)
            }
            // A ring of radius 6 centred at (10.5,10.5), plus a handle from (15,15) to
            // (20.5,20.5).
            Icon.SEARCH -> { s.addCircle(10.5f, 10.5f, 6f, Path.Direction.CW)
                s.moveTo(15f, 15f); s.lineTo(20.5f, 20.5f) }
            Icon.SEND -> {
                s.moveTo(3.5f, 4f); s.lineTo(21f, 12f); s.lineTo(3.5f, 20f); s.lineTo(6.5f, 12f); s.close()
                s.moveTo(6.5f, 12f); s.lineTo(13f, 12f)
            }
            Icon.NEXT -> { s.moveTo(4f, 12f); s.lineTo(17f, 12f); s.moveTo(12.5f, 7.5f)
                s.lineTo(17f, 12f); s.lineTo(12.5f, 16.5f); s.moveTo(20.5f, 6f); s.lineTo(20.5f, 18f) }
            Icon.PREVIOUS -> { s.moveTo(20f, 12f); s.lineTo(7f, 12f); s.moveTo(11.5f, 7.5f)
                s.lineTo(7f, 12f); s.lineTo(11.5f, 16.5f); s.moveTo(3.5f, 6f); s.lineTo(3.5f, 18f) }
            Icon.DONE -> { s.moveTo(4.5f, 12.5f); s.lineTo(9.5f, 17.5f); s.lineTo(19.5f, 6.5f) }
            Icon.GO -> { s.moveTo(4f, 12f); s.lineTo(19.5f, 12f); s.moveTo(14f, 6.5f)
                s.lineTo(19.5f, 12f); s.lineTo(14f, 17.5f) }
        }
        Shape(s, filled)
    }

    /** Draw [icon] centered in [box] with edge [sizePx], stroked/filled in [color]. */
    fun draw(canvas: Canvas, icon: Icon, box: RectF, sizePx: Float, color: Int) {
        val sh = shape(icon)
        // For example, sizePx 48 gives k = 2, so the arrow tip (12,3.5) lands at (24,7) from the
        // translated origin.
        val k = sizePx / 24f
        stroke.color = color; fill.color = color
        // The width is in 24-unit path space and is scaled with the canvas, so it appears as 1.8*k
        // pixels, e.g. 3.6 px at k = 2.
        stroke.strokeWidth = Tokens.ICON_STROKE   // constant weight
        val save = canvas.save()
        // With a box centred at (100,50) and sizePx 48, the origin moves to (76,26), which centres
        // the scaled square.
        canvas.translate(box.centerX() - sizePx / 2f, box.centerY() - sizePx / 2f)
        canvas.scale(k, k)
        // The fill is painted first so the stroke outline stays visible on top of it.
        sh.fill?.let { canvas.drawPath(it, fill) }
        canvas.drawPath(sh.stroke, stroke)
        // This restores the saved state, undoing the translate and scale for later drawing on the
        // same canvas.
        canvas.restoreToCount(save)
    }
}
