package com.dorlarex.keyboard.render

/** Two colors and nothing else. No dynamic/gray palette. */
class Palette(val dark: Boolean) {
    val paper = if (dark) Tokens.BLACK else Tokens.WHITE
    val ink = if (dark) Tokens.WHITE else Tokens.BLACK
    /**
     * Both widths are 1 dp, so outlines match across themes.
     */
    val outlineDp: Float = if (dark) Tokens.OUTLINE_DARK else Tokens.OUTLINE_LIGHT
}
