/*
 * Checks Layouts and Geometry. Every board built from Layouts.of, under each set of options, must
 * have rows that each add up to 10 flex units. Geometry.place turns a letters layout into pixel
 * boxes and hit areas, and keyAt then maps touches to keys: edge touches and touches below the
 * last row still find a key, while touches on the strip find none.
 */
package com.dorlarex.keyboard.layout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutTest {

    /**
     * These options cover the plain layout, the number row, each text variant and the signed and
     * decimal number flags.
     */
    private val options = listOf(
        LayoutOptions(), LayoutOptions(numberRow = true), LayoutOptions(variant = Variant.EMAIL),
        LayoutOptions(variant = Variant.URL), LayoutOptions(variant = Variant.PASSWORD),
        LayoutOptions(signed = true), LayoutOptions(decimal = true), LayoutOptions(signed = true, decimal = true),
    )

    @Test
    fun everyRowOfEveryBoardSpansTheFullWidth() {
        for (board in Board.values()) for (o in options) {
            Layouts.of(board, o).rows.forEach { row ->
                assertEquals("$board $o", 10f, row.keys.sumOf { it.flex.toDouble() }.toFloat(), 0.01f)
            }
        }
    }

    @Test
    fun touchesFindTheNearestKeyToTheEdgesAndBelowTheLastRow() {
        val layout = Layouts.letters(LayoutOptions())
        // The layout is placed at 1080 px wide with scale 2, in portrait, with a suggestion strip
        // and a 48 px bottom inset.
        val p = Geometry.place(layout, 1080, 2f, landscape = false, heightScale = 1f, strip = true, bottomInsetPx = 48)
        assertEquals(88, p.strip!!.bottom.toInt())
        val aRow = p.keys.first { it.key.label == "a" }
        // x=1 and x=1079 lie at the screen edges, and they resolve to the first and last keys of
        // the "a" row.
        assertEquals("a", p.keyAt(1f, aRow.hit.centerY())!!.key.label)
        assertEquals("l", p.keyAt(1079f, aRow.hit.centerY())!!.key.label)
        val space = p.keys.first { it.key.kind == KeyKind.SPACE }
        // The bottom pixel row lies in the inset below the keys, and it still resolves to space.
        assertEquals(KeyKind.SPACE, p.keyAt(space.hit.centerX(), p.height - 1f)!!.key.kind)
        assertTrue(p.keys.none { it.key.kind == KeyKind.GAP })
        // (540, 40) lies inside the strip, which ends at y=88, so it hits no key.
        assertNull(p.keyAt(540f, 40f))
        // Neighbouring keys leave no gap between their hit areas.
        val q = p.keys.first { it.key.label == "q" }
        assertEquals("w", p.keyAt(q.hit.right + 0.5f, q.hit.centerY())!!.key.label)
        // The drawn box is narrower than the touch area.
        assertTrue(q.box.width() < q.hit.width())
    }
}
