package com.dorlarex.keyboard.render

/** How a pressed key reacts. */
enum class PressFeedback {
    /** No visual change. */
    MINIMAL,

    /** Outline only. */
    OUTLINE,

    /** Swap ink/paper while held. */
    INVERT,
}
