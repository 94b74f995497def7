package com.dorlarex.keyboard.suggest

/**
 * Which letters sit next to each other on the QWERTY rows, and which letters
 * are a letter with an accent mark laid over it, so that `cafe` and `café`,
 * or `naive` and `naïve`, compare as the same letters.
 */
object Proximity {

    private val ROWS = arrayOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    /**
     * Bit i of a letter's mask is set when that letter touches the letter 'a' + i; 26 bits fit in
     * an Int.
     */
    private val near = IntArray(26)

    init {
        fun touch(a: Char, b: Char) {
            near[a - 'a'] = near[a - 'a'] or (1 shl (b - 'a'))
            near[b - 'a'] = near[b - 'a'] or (1 shl (a - 'a'))
        }
        for (r in ROWS.indices) {
            val row = ROWS[r]
            for (i in 0 until row.length - 1) touch(row[i], row[i + 1])
            if (r > 0) {
                val up = ROWS[r - 1]
                // Rows are offset by half a key: each letter touches the letter
                // in the same column of the row above and the one to its right.
                for (i in row.indices) {
                    // 'a' touches 'q' and 'w'; 'z' touches 'a' and 's'.
                    touch(row[i], up[i])
                    if (i + 1 < up.length) touch(row[i], up[i + 1])
                }
            }
        }
    }

    /** True when [a] and [b] are the two letters a finger could plausibly be
     *  slipping between — side by side, or one row up or down. */
    fun near(a: Char, b: Char): Boolean =
        a in 'a'..'z' && b in 'a'..'z' && (near[a - 'a'] shr (b - 'a')) and 1 != 0

    private const val ACCENTED = "àáâãäåçèéêëìíîïñòóôõöøùúûüýÿ"
    /**
     * PLAIN lines up with ACCENTED position by position; both hold 28 letters.
     */
    private const val PLAIN = "aaaaaaceeeeiiiinoooooouuuuyy"

    /** The unmarked letter [c] is built on, or [c] itself. */
    fun plain(c: Char): Char {
        // Every letter in ACCENTED is at 0xE0 or above, so plain ASCII skips the search.
        if (c.code < 0xE0) return c
        val i = ACCENTED.indexOf(c)
        return if (i < 0) c else PLAIN[i]
    }
}
