/*
 * Drives TypingController through a Harness that taps on-screen keys into a plain text field and
 * reads the resulting text. The tests cover which keys trigger autocorrection and how it keeps
 * case, how the autocorrect and suggestions preferences change typing, and the double-space
 * period.
 */
package com.dorlarex.keyboard.input

import android.text.InputType
import android.view.inputmethod.BaseInputConnection
import com.dorlarex.keyboard.Harness
import com.dorlarex.keyboard.settings.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** TypingController's rules, typed through the keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
class TypingRulesTest {

    /**
     * JUnit builds a new test instance for every test, so each test starts from an empty field.
     */
    private val host = Harness(InputType.TYPE_CLASS_TEXT)

    @Test
    fun onlySpaceEnterAndEndingPunctuationCorrectAndTheCaseIsKept() {
        // "Teh" is corrected at the space with its capital kept, "teh" at the period, and "teh"
        // before a hyphen stays.
        host.type("Teh teh. teh-")
        assertEquals("The the. teh-", host.text)
    }

    @Test
    fun withSuggestionsOffTextGoesStraightInAndWithAutocorrectOffSlipsStay() {
        // The Prefs write comes before idle(), and idle() runs before the next keys are typed.
        Prefs(host.service).autocorrect = false
        host.idle()
        host.type("teh ")
        Prefs(host.service).suggestions = false
        host.idle()
        host.type("teh")
        // -1 means no composing span, so with suggestions off the letters are committed directly.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.edit.text))
        host.type(" ")
        assertEquals("teh teh ", host.text)
    }

    @Test
    fun aPeriodNeedsAWordAndTwoQuickSpaces() {
        // Two spaces after "ok." add no second period.
        host.type("ok.  ok")
        host.tap("Space")
        // Waiting DOUBLE_SPACE_MS after the first space makes the next space plain, which gives
        // "ok  ".
        host.idle(TypingController.DOUBLE_SPACE_MS)
        // Here the first two quick spaces become ". ", and the third space is only appended, which
        // gives "ok.  ".
        host.type(" ok   ")
        assertEquals("ok.  ok  ok.  ", host.text)
    }
}
