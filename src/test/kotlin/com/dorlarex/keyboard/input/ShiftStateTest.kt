/*
 * Checks the shift key's state machine by feeding `tap` timestamps in milliseconds and reading
 * `mode`. Quick taps step from OFF to ONE_SHOT to LOCKED and then back to OFF. A typed character
 * (`afterChar`) and automatic capitals (`auto`) only change the state while the user has not
 * chosen a mode.
 */
package com.dorlarex.keyboard.input

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShiftStateTest {

    @Test
    fun tapsGiveOneShotThenLockWithinTheWindowAndNeverChainALock() {
        val s = ShiftState()
        s.tap(1_000)
        assertEquals(ShiftMode.ONE_SHOT, s.mode)
        // 200 ms after the first tap counts as inside the window, so ONE_SHOT becomes LOCKED; a
        // further tap 100 ms later unlocks instead of chaining.
        s.tap(1_200)
        assertEquals(ShiftMode.LOCKED, s.mode)
        s.tap(1_300)
        assertEquals(ShiftMode.OFF, s.mode)
        // The character typed between these taps resets the pair, so the quick second tap starts a
        // fresh ONE_SHOT rather than locking.
        s.tap(5_000); s.afterChar(); s.tap(5_100)
        assertEquals(ShiftMode.ONE_SHOT, s.mode)
        // 900 ms later falls outside the window, so a tap on ONE_SHOT turns it OFF.
        s.tap(6_000)
        assertEquals(ShiftMode.OFF, s.mode)
    }

    @Test
    fun automaticCapitalsNeverOverrideTheUsersChoice() {
        val s = ShiftState()
        assertTrue(s.auto(true))
        assertTrue(s.automatic && s.upper)
        // auto returns true when it applied the automatic state.
        assertTrue(s.auto(false))
        assertEquals(ShiftMode.OFF, s.mode)
        s.tap(1_000)
        // Once the user has tapped shift, auto returns false and leaves the chosen mode untouched.
        assertFalse(s.auto(false))
        assertEquals(ShiftMode.ONE_SHOT, s.mode)
        s.tap(1_100)
        assertFalse(s.auto(false))
        assertEquals(ShiftMode.LOCKED, s.mode)
        // Typing a character does not clear a lock.
        assertFalse(s.afterChar())
        assertEquals(ShiftMode.LOCKED, s.mode)
    }
}
