package com.dorlarex.keyboard.suggest

import java.io.IOException
import java.io.InputStream
import java.util.BitSet

/**
 * The prediction dictionary, loaded from a word list file.
 *
 * The words are kept in one list sorted case-blind (see [fold]). In the file
 * they are front-coded: each word records how many leading characters it
 * shares with the word before it, and only the rest is stored.
 *
 * A word list file, all numbers big-endian:
 * ```
 * magic      "BKWL"            4 bytes
 * format     1                 1 byte
 * words      count             4 bytes
 * chars      count             4 bytes  characters of all words together
 * for each word, in order:
 *   head     byte              top bit marks the word offensive, the rest is
 *                              the number of leading characters shared with
 *                              the previous word
 *   freq     byte              frequency, 0 to 255
 *   length   byte              number of bytes of the tail that follows
 *   tail     bytes             the characters after the shared ones:
 *       byte < 128     one byte, the character itself
 *       byte 128..223  two bytes, 5 + 6 bits of the character
 *       byte 224..     three bytes, 4 + 6 + 6 bits of the character
 * ```
 */
class WordList private constructor(
    private val chars: CharArray,
    private val starts: IntArray,
    private val freqs: ByteArray,
    private val marked: BitSet,
    /** The length of the longest word in the list. */
    internal val maxLength: Int,
) {
    /** The number of words in the list. */
    val size: Int get() = freqs.size

    /** The number of characters the list stores. */
    val characters: Int get() = chars.size

    /**
     * The word's frequency, 0 to 255 for a listed word, -1 for a word that
     * isn't listed.
     */
    fun frequency(word: String): Int {
        val i = find(word)
        // -1 can't be mistaken for a frequency, which is never below 0.
        return if (i < 0) -1 else freqAt(i)
    }

    /** Is the word listed, under any casing of it at all? */
    fun contains(word: String): Boolean =
        find(word) >= 0

    /** Is the entry found for the word marked offensive? */
    fun isOffensive(word: String): Boolean {
        val i = find(word)
        return i >= 0 && marked[i]
    }

    /**
     * The index of the word's entry: the exact match when the word is listed
     * as written, else the most frequent entry matching it case-blind, -1
     * when none does.
     */
    internal fun find(word: String): Int {
        val n = word.length
        // No listed word is longer than maxLength, so such text can't match.
        if (n == 0 || n > maxLength) return -1
        val key = CharArray(n) { fold(word[it]) }
        var i = lowerBound(key, n, 0, 0, size)
        var best = -1
        // Entries sorted case-blind keep every casing of a word adjacent, so the matches run on
        // from the lower bound.
        while (i < size && compare(i, key, n, 0) == 0) {
            // An exact match wins even over a more frequent casing.
            if (isExactly(i, word)) return i
            // The strict comparison keeps the earlier entry on equal frequency.
            if (best < 0 || freqAt(i) > freqAt(best)) best = i
            i++
        }
        return best
    }

    /**
     * May the text be shown as it stands? True when it is listed exactly as
     * an unmarked entry, or when none of the entries matching it case-blind
     * is marked offensive. Empty text and text longer than any word pass.
     */
    internal fun clean(text: String): Boolean {
        val n = text.length
        if (n == 0 || n > maxLength) return true
        val key = CharArray(n) { fold(text[it]) }
        var i = lowerBound(key, n, 0, 0, size)
        var invalid = false
        while (i < size && compare(i, key, n, 0) == 0) {
            // An unmarked exact match passes even when another casing is marked, whichever comes
            // first; a marked exact match does not.
            if (offensiveAt(i)) invalid = true else if (isExactly(i, text)) return true
            i++
        }
        return !invalid
    }

    /** The frequency of entry i, 0 to 255. */
    internal fun freqAt(i: Int): Int = freqs[i].toInt() and 0xFF

    /** Is entry i marked offensive? */
    internal fun offensiveAt(i: Int): Boolean = marked[i]

    //<editor-fold desc="alphabetical search">
    /** The text of entry i as stored. */
    internal fun wordAt(i: Int): String =
        String(chars, starts[i], starts[i + 1] - starts[i])

    /** The folded character at position pos of entry i, -1 past its end. */
    internal fun foldedAt(i: Int, pos: Int): Int {
        val at = starts[i] + pos
        // -1 sorts a word that has ended before any character, matching how compare orders a
        // shorter word.
        return if (at < starts[i + 1]) fold(chars[at]).code else -1
    }

    /**
     * Compares entry i, folded, with the first len characters of the key,
     * starting at position `from`; negative when the entry sorts before it.
     */
    internal fun compare(i: Int, key: CharArray, len: Int, from: Int): Int {
        val at = starts[i]
        val limit = minOf(starts[i + 1] - at, len)
        for (pos in from until limit) {
            // The key must already be folded; only the entry side is folded here.
            val d = fold(chars[at + pos]) - key[pos]
            if (d != 0) return d
        }
        // With the compared characters equal, the shorter text sorts first, and 0 means same
        // length too: entry "cats" against key "cat" gives 1.
        return starts[i + 1] - at - len
    }

    /**
     * The first entry between lo0 and hi0 that doesn't sort before the key;
     * the characters before `from` are taken as already equal.
     */
    internal fun lowerBound(key: CharArray, len: Int, from: Int, lo0: Int, hi0: Int): Int {
        var lo = lo0
        var hi = hi0
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (compare(mid, key, len, from) < 0) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** The first entry between lo0 and hi0 whose folded character at pos isn't below c. */
    internal fun firstAtLeast(lo0: Int, hi0: Int, pos: Int, c: Int): Int {
        var lo = lo0
        var hi = hi0
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // Column pos is only sorted when all entries in the range share their first pos folded
            // characters.
            if (foldedAt(mid, pos) < c) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** The first entry between lo0 and hi0 whose folded character at pos is above c. */
    internal fun firstAbove(lo0: Int, hi0: Int, pos: Int, c: Int): Int {
        var lo = lo0
        var hi = hi0
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (foldedAt(mid, pos) <= c) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** The first of the entries up to i0 that fold to the same text as entry i0. */
    internal fun groupStart(i0: Int): Int {
        var i = i0
        while (i > 0 && sameFolded(i - 1, i)) i--
        return i
    }

    /** Entries i and j have the same folded text. */
    private fun sameFolded(i: Int, j: Int): Boolean {
        val a = starts[i]
        val b = starts[j]
        val n = starts[i + 1] - a
        // Comparing lengths first keeps the loop inside both entries.
        if (starts[j + 1] - b != n) return false
        for (k in 0 until n) {
            if (fold(chars[a + k]) != fold(chars[b + k])) return false
        }
        return true
    }

    /** The text of entry i equals the word exactly. */
    private fun isExactly(i: Int, word: String): Boolean {
        val at = starts[i]
        if (starts[i + 1] - at != word.length) return false
        for (k in word.indices) if (chars[at + k] != word[k]) return false
        return true
    }
    //</editor-fold>

    companion object {
        private const val FORMAT = 1
        private const val HEADER = 4 + 1 + 4 + 4 // "BKWL", format, words, char count

        /**
         * Reads a word list from the whole of the stream.
         *
         * @throws IllegalArgumentException when the stream isn't a word list, or it is cut short or damaged.
         */
        @Throws(IOException::class)
        fun load(input: InputStream): WordList {
            val b = input.readBytes()
            require(b.size >= HEADER && b[0] == 'B'.code.toByte() && b[1] == 'K'.code.toByte()
                && b[2] == 'W'.code.toByte() && b[3] == 'L'.code.toByte()) { "not a word list" }
            require(b[4].toInt() == FORMAT) { "word list format ${b[4].toInt()}, this build reads $FORMAT" }
            val n = u32(b, 5)
            val capacity = u32(b, 9)
            // A count with the top bit set reads as negative; reject it before sizing the arrays.
            require(n >= 0 && capacity >= 0) { "word list header out of range" }
            val chars = CharArray(capacity)
            // One extra start, set after the loop, so starts[i + 1] ends every entry, the last
            // included.
            val starts = IntArray(n + 1)
            val freqs = ByteArray(n)
            val marked = BitSet(n)
            var at = HEADER
            var stored = 0
            var shared = 0
            var longest = 0
            try {
                for (i in 0 until n) {
                    val tag = b[at++].toInt() and 0xFF
                    // The top bit marks the word offensive.
                    if (tag >= 0x80) marked[i] = true
                    val share = tag and 0x7F
                    // The previous word's length bounds the share; for the first word stored and
                    // shared are both 0, so it must share nothing.
                    require(share <= stored - shared) {
                        "word list entry $i shares more than the word before it"
                    }
                    freqs[i] = b[at++]
                    // The length byte sits at `at` before the increment, so end = at + 1 + length
                    // is the first byte past this word's tail; a length of 0 gives an entry that
                    // is only the shared prefix.
                    val end = at + 1 + (b[at++].toInt() and 0xFF)
                    starts[i] = stored
                    // The shared prefix is copied from the previous word's start, which always
                    // lies before `stored`, so the copy never reads characters not yet written.
                    for (k in 0 until share) chars[stored + k] = chars[shared + k]
                    stored += share
                    while (at < end) {
                        val c = b[at++].toInt() and 0xFF
                        chars[stored++] = when {
                            c < 0x80 -> c.toChar()
                            // The 5 + 6 bits give at most 0x7FF, and the three byte form's 16 bits
                            // fit a Char exactly.
                            c < 0xE0 -> (((c and 0x1F) shl 6) or (b[at++].toInt() and 0x3F)).toChar()
                            else -> (((c and 0x0F) shl 12) or ((b[at++].toInt() and 0x3F) shl 6)
                                or (b[at++].toInt() and 0x3F)).toChar()
                        }
                    }
                    // The next word shares its prefix with this one, so its start becomes the copy
                    // source.
                    shared = starts[i]
                    // Lengths are in Chars, not file bytes.
                    longest = maxOf(longest, stored - shared)
                }
                // Trailing bytes or a char count unlike the header's are both rejected.
                require(at == b.size && stored == capacity) { "word list length does not match its header" }
                starts[n] = stored
                return WordList(chars, starts, freqs, marked, longest)
            } catch (e: IndexOutOfBoundsException) {
                throw IllegalArgumentException("word list cut short or damaged", e)
            }
        }

        /** A four byte number, big-endian, from the block at `at`. */
        private fun u32(b: ByteArray, at: Int): Int =
            ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
                ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)
    }
}

/** Folds a character for case-blind comparison: lower case, and the typographic apostrophe as the straight one. */
fun fold(c: Char): Char = when {
    // ASCII shortcut: adding 32 turns A..Z into a..z.
    c.code < 128 -> { if (c in 'A'..'Z') c + 32 else c }
    c == '\u2019' -> '\''
    else -> c.lowercaseChar()
}
