package com.dorlarex.keyboard.input

/**
 * The keyboard's shift/caps machine: the three user modes plus an [automatic] flag on ONE_SHOT — set when
 * autocapitalize raised the ONE_SHOT, cleared by any manual tap.
 *
 * [tap] owns the shift key — a second tap within [DOUBLE_TAP_MS] LOCKS; otherwise a tap from OFF gives ONE_SHOT and
 * a tap from ONE_SHOT or LOCKED returns to OFF. [afterChar] is the per-keystroke tick: a ONE_SHOT clears to OFF
 * (auto or not — a character was typed), OFF and LOCKED ignore it.
 */
class ShiftState {

    var mode: ShiftMode = ShiftMode.OFF
        private set

    /** True while [mode] is an automatic ONE_SHOT; cleared the moment a manual tap touches shift. */
    var automatic: Boolean = false
        private set

    /** Anything but OFF means upper case. */
    val upper: Boolean get() = mode != ShiftMode.OFF

    private var lastTapAt = NEVER

    /** The shift key was tapped at [nowMs]; returns whether [mode] changed. */
    fun tap(nowMs: Long): Boolean {
        val before = mode
        mode = when {
            // The window is checked before the mode, so a quick second tap locks whatever the
            // current mode.
            nowMs - lastTapAt < DOUBLE_TAP_MS -> ShiftMode.LOCKED
            before == ShiftMode.OFF -> ShiftMode.ONE_SHOT
            else -> ShiftMode.OFF // ONE_SHOT or LOCKED tapped -> off
        }
        // A double-tap's second press must not chain into a triple: entering LOCKED disarms the double-tap window,
        // every other tap arms it.
        lastTapAt = if (mode == ShiftMode.LOCKED && before != ShiftMode.LOCKED) NEVER else nowMs
        automatic = false
        return mode != before
    }

    /** One character was typed non-shift: a ONE_SHOT (auto or manual) clears to OFF. Returns whether [mode] changed. */
    fun afterChar(): Boolean {
        // Typing between two taps disarms the window, so tap, letter, tap reads as two single
        // taps, never a lock.
        lastTapAt = NEVER
        if (mode != ShiftMode.ONE_SHOT) return false
        mode = ShiftMode.OFF
        automatic = false
        return true
    }

    /**
     * Whether the next letter wants capitalizing. An automatic ONE_SHOT is raised or dropped accordingly; a LOCKED
     * mode is left alone (caps-lock wins over autocapitalize). Returns whether [mode] changed.
     */
    fun auto(capsNeeded: Boolean): Boolean {
        if (mode == ShiftMode.LOCKED) return false
        return when {
            capsNeeded && mode == ShiftMode.OFF -> {
                mode = ShiftMode.ONE_SHOT
                automatic = true
                true
            }
            // Only an automatic ONE_SHOT is dropped here. One the user tapped survives until a
            // character is typed.
            !capsNeeded && mode == ShiftMode.ONE_SHOT && automatic -> {
                mode = ShiftMode.OFF
                automatic = false
                true
            }
            else -> false
        }
    }

    fun reset() {
        mode = ShiftMode.OFF
        automatic = false
        lastTapAt = NEVER
    }

    companion object {
        const val DOUBLE_TAP_MS = 350L
        /**
         * Halved, not Long.MIN_VALUE itself, so nowMs - NEVER cannot overflow to a negative that
         * would pass the double-tap test. For nowMs = 1000 the difference is about 4.6e18, far
         * above 350.
         */
        private const val NEVER = Long.MIN_VALUE / 2
    }
}
