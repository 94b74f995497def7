/*
 * Builds small word lists and next-word tables byte by byte and checks how WordList and NextWords
 * load them. The same WordList feeds NextWords.load, which rejects a table whose header does not
 * match that list. Damaged files of either kind must throw IllegalArgumentException. The last two
 * tests run Suggester against the shipped English list in assets.
 */
package com.dorlarex.keyboard.suggest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File

/** The word list's and next-word table's rules: loading, lookup, corrections and successors. */
class DictionaryTest {

    /** A word list file of (word, frequency, offensive) entries, already in case-blind order. */
    private fun wordList(vararg entries: Triple<String, Int, Boolean>, format: Int = 1): ByteArray {
        // The file starts with "BKWL", a format byte, the entry count and the total word length.
        // Each entry then has a flag byte (0x80 marks offensive, the low bits give the prefix
        // length shared with the previous word), a frequency byte, the tail length and the UTF-8
        // tail. For example, "it" after "i" is written as share 1 with tail "t".
        val out = ByteArrayOutputStream()
        // Writes n big-endian in 4 bytes.
        fun u32(n: Int) = out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        out.write("BKWL".toByteArray()); out.write(format)
        u32(entries.size); u32(entries.sumOf { it.first.length })
        var before = ""
        for ((word, freq, bad) in entries) {
            val share = before.commonPrefixWith(word).length
            val tail = word.substring(share).toByteArray()
            // The share must stay below 0x80 so it does not collide with the offensive bit.
            out.write((if (bad) 0x80 else 0) or share); out.write(freq); out.write(tail.size); out.write(tail)
            before = word
        }
        return out.toByteArray()
    }

    /**
     * The table starts with "BKNG" and version 2, then the word list's size and character total
     * (which bind the table to one list) and the key count. Each key is a 3-byte id, a count byte
     * and 3-byte entry ids; pair keys follow with two ids each.
     */
    private fun table(words: WordList, vararg keys: Pair<Int, List<Int>>, pairs: List<Triple<Int, Int, List<Int>>> = emptyList()): ByteArray {
        val out = ByteArrayOutputStream()
        // `out.write` keeps only the low 8 bits, so this writes `bytes` bytes big-endian.
        fun u(n: Int, bytes: Int) = (bytes - 1 downTo 0).forEach { out.write(n ushr (8 * it)) }
        out.write("BKNG".toByteArray()); out.write(2)
        u(words.size, 4); u(words.characters, 4); u(keys.size, 4)
        for ((key, next) in keys) { u(key, 3); out.write(next.size); next.forEach { u(it, 3) } }
        u(pairs.size, 4)
        for ((a, b, next) in pairs) { u(a, 3); u(b, 3); out.write(next.size); next.forEach { u(it, 3) } }
        return out.toByteArray()
    }

    /**
     * Casing variants sit next to each other, and their order matters.
     */
    private val small = wordList(
        Triple("I", 250, false), Triple("i", 20, false), Triple("it", 240, false), Triple("Nice", 200, false),
        Triple("nice", 100, false), Triple("nicer", 10, true), Triple("the", 255, false), Triple("The", 90, false),
    )

    @Test
    fun lookupPrefersTheExactCasingElseTheMostFrequentAndMarksStayPerEntry() {
        val words = WordList.load(small.inputStream())
        assertEquals(8, words.size)
        assertEquals(20, words.frequency("i"))
        assertEquals(250, words.frequency("I"))
        // "NICE" has no exact casing, so it falls to "Nice", the most frequent at 200.
        assertEquals(200, words.frequency("NICE"))
        assertEquals(-1, words.frequency("nicest"))
        // The offensive mark belongs to "nicer" alone and is found from any casing.
        assertTrue(words.isOffensive("Nicer") && !words.isOffensive("nice"))
    }

    @Test
    fun damagedWordListsAreRefused() {
        val good = wordList(Triple("a", 1, false), Triple("ab", 2, false))
        for (bad in listOf(
            "BKXL".toByteArray() + good.copyOfRange(4, good.size),
            wordList(Triple("a", 1, false), format = 2),
            good.copyOf(good.size - 1),
            good + 0,
            good.clone().also { it[13] = 2 }, // the first word shares two characters with nothing
        )) assertThrows(IllegalArgumentException::class.java) { WordList.load(bad.inputStream()) }
    }

    @Test
    fun successorsComePairFirstThenWordThenAnyCleanAndWithoutRepeats() {
        val words = WordList.load(small.inputStream())
        // Entries: 0 I, 1 i, 2 it, 3 Nice, 4 nice, 5 nicer, 6 the, 7 The.
        val bytes = table(words,
            0 to listOf(2, 5, 1), 3 to listOf(6), NextWords.ANY to listOf(7, 6, 4),
            NextWords.COMMA to listOf(3), NextWords.START to listOf(0),
            pairs = listOf(Triple(NextWords.START, 0, listOf(4))))
        val next = NextWords.load(bytes.inputStream(), words)
        // After a comma, "Nice" comes first, then ANY adds "The"; "the" and "nice" are dropped as
        // case-blind repeats.
        assertEquals(listOf("I"), next.after(null, sentenceStart = true, afterComma = false, max = 3))
        assertEquals(listOf("Nice", "The"), next.after(null, false, afterComma = true, max = 3))
        // The START pair on entry 0 gives "nice" first, then key 0's list follows, and offensive
        // "nicer" is skipped.
        assertEquals(listOf("nice", "it", "i"), next.after("i", false, false, 3, previousOpensSentence = true))
        assertEquals(listOf("it", "i"), next.after("I", false, false, 2))
        // An unknown word gets only the ANY list with repeats removed.
        assertEquals(listOf("The", "nice"), next.after("unknown", false, false, 3))

        val other = WordList.load(wordList(Triple("a", 1, false)).inputStream())
        // The tables are refused when built for another word list, when keys are out of order,
        // when they use id 8 beyond the 8 entries, or when truncated.
        for (bad in listOf(
            table(other, 0 to listOf(0)),
            table(words, 3 to listOf(1), 0 to listOf(1)),
            table(words, 0 to listOf(8)),
            bytes.copyOf(bytes.size - 2),
        )) assertThrows(IllegalArgumentException::class.java) { NextWords.load(bad.inputStream(), words) }
    }

    /**
     * The path is relative to the working directory, and the file is read once, on first use.
     */
    private val shipped by lazy { File("src/main/assets/dict/en.wl").inputStream().use { WordList.load(it) } }

    @Test
    fun autocorrectFixesClearSlipsAndLeavesTheRestAlone() {
        val s = Suggester(shipped)
        assertEquals("the", s.autocorrection("teh"))
        assertEquals("The", s.autocorrection("Teh"))
        assertEquals("don't", s.autocorrection("dont"))
        assertEquals("I'm", s.autocorrection("im"))
        assertEquals("I", s.autocorrection("i"))
        // Known words, all capitals, short words, hyphenated text and unknown strings come back as
        // null.
        for (kept in listOf("cat", "TEH", "ot", "teh-teh", "qzxv")) assertNull(kept, s.autocorrection(kept))
    }

    @Test
    fun suggestionsPutAKnownWordFirstFollowTheCaseAndHideOffensiveWords() {
        val s = Suggester(shipped)
        val the = s.suggest("the", 3)
        // A typed word that exists comes first and is marked TYPED.
        assertEquals(Suggestion.Kind.TYPED, the[0].kind)
        assertEquals(3, the.size)
        assertTrue(s.suggest("Hel", 3).all { it.text[0] == 'H' })
        val rude = listOf("fuc", "shi", "bitc").flatMap { s.suggest(it, 3) }
        assertFalse(rude.any { shipped.isOffensive(it.text) })
        // An empty prefix or a max of 0 gives no suggestions.
        assertTrue(s.suggest("", 3).isEmpty() && s.suggest("the", 0).isEmpty())
    }
}
