package com.dorlarex.keyboard.input

/** The pace of a held Backspace: a longer wait before the first repeat, then faster and faster. */
object KeyRepeat {
    private const val FIRST_MS = 400L
    private const val SECOND_MS = 100L
    private const val STEP_MS = 10L
    private const val FASTEST_MS = 30L

    /** The wait in ms before the [n]th repeat, counting from 1. */
    fun delayBefore(n: Int): Long =
        if (n <= 1) FIRST_MS else maxOf(FASTEST_MS, SECOND_MS - (n - 2) * STEP_MS)
}
