/*
 * Turns a Layout into a Placement. Rows stack downward below an optional top strip, and keys
 * advance left to right in units of one tenth of the width inside the side pads. Each non-gap key
 * gets a visual box rounded to whole pixels and a fractional hit rect. Hit rects are then
 * stretched at the sides and bottom so touches near those edges still land on a key.
 */
package com.dorlarex.keyboard.layout

import android.graphics.RectF
import com.dorlarex.keyboard.render.Tokens
import kotlin.math.roundToInt

/**
 * Key geometry: places a layout's keys in px, origin top-left, giving each key a visual
 * rect (inset by the key margins) and a hit rect (the full cell).
 */
object Geometry {
    fun rowPitchDp(landscape: Boolean, heightScale: Float): Float =
        (if (landscape) Tokens.ROW_LANDSCAPE else Tokens.ROW_PORTRAIT) * heightScale
    fun stripDp(landscape: Boolean): Float = if (landscape) Tokens.STRIP_LANDSCAPE else Tokens.STRIP_PORTRAIT

    fun place(
        layout: Layout,
        widthPx: Int,
        density: Float,
        landscape: Boolean,
        heightScale: Float,
        strip: Boolean,
        bottomInsetPx: Int,
    ): Placement {
        fun px(dp: Float) = dp * density
        val stripPx = if (strip) px(stripDp(landscape)).roundToInt() else 0
        val rowPx = px(rowPitchDp(landscape, heightScale))
        val keyMarginV = px(Tokens.KEY_GAP_V)
        val keyMarginH = px(Tokens.KEY_GAP_H)
        val edge = px(Tokens.SIDE_PAD)
        // Ten flex units fill the width between the side pads. With widthPx 1080 and edge 12 px, a
        // unit is 105.6 px, so a 1.5-flex key is 158.4 px wide.
        val keyWidth = (widthPx - 2 * edge) / 10f   // base unit — flex 1

        val keys = mutableListOf<PlacedKey>()
        // y accumulates unrounded and is rounded per row, so each row's top equals the previous
        // row's bottom and rounding never drifts.
        var y = stripPx.toFloat()
        layout.rows.forEachIndexed { rowIndex, row ->
            val top = y.roundToInt()
            y += row.height * rowPx
            val bottom = y.roundToInt()
            var x = edge
            row.keys.forEach { key ->
                val w = key.flex * keyWidth
                // GAP keys still advance x but get no PlacedKey, so nothing is hit there.
                if (key.kind != KeyKind.GAP) {
                    keys += PlacedKey(
                        key = key,
                        box = RectF(
                            (x + keyMarginH / 2).roundToInt().toFloat(),
                            (top + keyMarginV / 2).roundToInt().toFloat(),
                            (x + w - keyMarginH / 2).roundToInt().toFloat(),
                            (bottom - keyMarginV / 2).roundToInt().toFloat(),
                        ),
                        hit = RectF(x, top.toFloat(), x + w, bottom.toFloat()),
                        row = rowIndex,
                    )
                }
                x += w
            }
            // hit rect edge rule: rows touch the keyboard edges
            keys.firstOrNull { it.row == rowIndex }?.hit?.left = 0f
            keys.lastOrNull { it.row == rowIndex }?.hit?.right = widthPx.toFloat()
        }
        // bottom row extends to the bottom bezel
        val bottomY = y.roundToInt() + px(Tokens.BOTTOM_PAD).roundToInt() + bottomInsetPx
        keys.filter { it.row == layout.rows.size - 1 }.forEach { it.hit.bottom = bottomY.toFloat() }

        return Placement(
            keys = keys,
            strip = if (strip) RectF(0f, 0f, widthPx.toFloat(), stripPx.toFloat()) else null,
            width = widthPx,
            height = bottomY,
            unitPx = keyWidth,
        )
    }
}
