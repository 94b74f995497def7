/*
 * Checks TextOps's pure text helpers under Robolectric. `nextContext` reduces the text left of the
 * cursor to a NextContext, which holds the last word, the word before it, and sentence-start,
 * comma and opener flags; it returns null when no prediction context applies. The cluster helpers
 * treat emoji, ZWJ sequences and combining marks as single characters.
 */
package com.dorlarex.keyboard.input

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextOpsTest {

    @Test
    fun theContextLeftOfTheCursorIsReadForPredictions() {
        // The context for the start of a sentence has no word, so predictions come from the
        // sentence-start list.
        val start = NextContext(null, sentenceStart = true, afterComma = false)
        // Empty text, a line break, a period followed by spaces, and a closing quote after "!" all
        // count as a sentence start.
        for (text in listOf("", "Hi\n", "Hi.\n  ", "Stop. ", "He said \"Stop!\" ")) assertEquals(text, start, TextOps.nextContext(text))
        // A comma or a colon before the space sets only afterComma.
        assertEquals(NextContext(null, false, afterComma = true), TextOps.nextContext("Well, "))
        assertEquals(NextContext(null, false, afterComma = true), TextOps.nextContext("Note: "))
        // "Dr." does not start a sentence; the word is returned without its period.
        assertEquals(NextContext("Dr", false, false), TextOps.nextContext("I saw Dr. "))
        // `before` carries the preceding word when nothing separates the two words.
        assertEquals(NextContext("you", false, false, before = "see"), TextOps.nextContext("see you "))
        // A comma between the words leaves `before` unset.
        assertEquals(NextContext("two", false, false), TextOps.nextContext("one, two "))
        // A word at the start of the text or just after a sentence end is flagged as opening the
        // sentence.
        assertEquals(NextContext("I", false, false, previousOpensSentence = true), TextOps.nextContext("Yes. I "))
        assertEquals(NextContext("don't", false, false, previousOpensSentence = true), TextOps.nextContext("don't "))
        // No context applies mid-word, after a dash, or after quotes with no word.
        for (text in listOf("word", "a - ", "\"\" ")) assertNull(text, TextOps.nextContext(text))
    }

    @Test
    fun clustersWordCharactersAndTheWordBeforeASpace() {
        // The emoji is a surrogate pair, so its cluster is 2 UTF-16 units long.
        assertEquals(2, TextOps.lastClusterLength("a\uD83D\uDC4D"))
        // The family emoji is three surrogate pairs joined by two ZWJs, which makes 8 units in one
        // cluster.
        assertEquals(8, TextOps.lastClusterLength("x\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66"))
        // The combining acute goes together with its base "e".
        assertEquals("caf", TextOps.dropLastCluster("cafe\u0301"))
        assertTrue(TextOps.isWordChar("e\u0301") && TextOps.isWordChar("'") && !TextOps.isWordChar("1"))
        assertTrue(TextOps.endsWithWordAndSpace("ok ") && TextOps.endsWithWordAndSpace("(ok) "))
        // A word followed by punctuation before the space, or blanks alone, does not count.
        assertFalse(TextOps.endsWithWordAndSpace("ok. ") || TextOps.endsWithWordAndSpace("  ") || TextOps.endsWithWordAndSpace(" "))
    }
}
