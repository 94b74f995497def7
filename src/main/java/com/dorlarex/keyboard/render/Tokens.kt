package com.dorlarex.keyboard.render

import android.graphics.Typeface

/** Design tokens. */
object Tokens {
    // Geometry (dp)
    const val STRIP_PORTRAIT = 44f
    const val STRIP_LANDSCAPE = 38f
    const val ROW_PORTRAIT = 57f
    const val ROW_LANDSCAPE = 46f
    const val CORNER = 6f
    const val KEY_GAP_H = 6f       // key-to-key horizontally
    const val KEY_GAP_V = 9f       // key-to-key vertically
    const val ICON_BOX = 24f       // icon edge
    /**
     * Measured in the 24-unit icon viewBox, not dp; Icons scales it with the icon.
     */
    const val ICON_STROKE = 1.8f   // identical weight across every icon
    const val OUTLINE_LIGHT = 1f
    const val OUTLINE_DARK = 1f
    const val OUTLINE_STRONG = 2.25f
    const val OUTLINE_PRESSED = 3.5f

    // Faint permanent top rule, dp.
    const val TOP_RULE = 1.5f

    // Typography (sp)
    const val LETTER = 24f
    const val SYMBOL = 22f
    const val FUNCTION = 16f
    const val STRIP_TEXT = 18f
    const val POPUP_TEXT = 24f
    /**
     * Typeface.create falls back to the default family if a named family is missing.
     */
    val TEXT: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val LABEL: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    const val STRIP_DIVIDER = 1f   // permanent structure, dp
    const val POPUP_OUTLINE = 2f   // popup Outline, dp
    const val DIGIT_PAD = 26f      // digit row horizontal padding, dp
    const val SIDE_PAD = 3f        // outer left/right edge padding, dp
    const val BOTTOM_PAD = 16f     // bottom padding, dp

    // Every color is black or white only. No gray.
    const val WHITE = 0xFFFFFFFF.toInt()
    const val BLACK = 0xFF000000.toInt()
}
