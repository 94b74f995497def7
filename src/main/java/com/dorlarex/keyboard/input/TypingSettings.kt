package com.dorlarex.keyboard.input

/** The user-facing switches that change how typing behaves, as a single immutable snapshot. */
data class TypingSettings(
    val autoCaps: Boolean = true,
    val doubleSpacePeriod: Boolean = true,
    val autocorrect: Boolean = true,
    val suggestions: Boolean = true,
    val predictions: Boolean = true,
)
