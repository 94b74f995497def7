package com.dorlarex.keyboard.suggest

/**
 * A word offered for the word being typed.
 */
data class Suggestion(val text: String, val kind: Kind, val score: Int) {
    /**
     * suggest lists a TYPED entry first, then any picked correction, then the ranked rest.
     */
    enum class Kind {
        /** What the typer wrote, known by the dictionary. */
        TYPED,

        /** A word the letters being typed are on the way to. */
        COMPLETION,

        /** A word one edit away from what was typed. */
        CORRECTION,
    }
}
