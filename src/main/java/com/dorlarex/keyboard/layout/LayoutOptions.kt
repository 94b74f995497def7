package com.dorlarex.keyboard.layout

/** Options that select and adjust the layout for the current editor. */
data class LayoutOptions(
    val numberRow: Boolean = false,
    val variant: Variant = Variant.TEXT,
    val signed: Boolean = false,
    val decimal: Boolean = false,
)
