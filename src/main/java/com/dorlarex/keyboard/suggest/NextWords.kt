package com.dorlarex.keyboard.suggest

import java.io.IOException
import java.io.InputStream

/**
 * The usual words after another: a table of word-after-word successors, with
 * a second table keyed by word pairs. Read together with the [WordList] it was
 * built against; a mismatch is caught by the totals in its header.
 */
class NextWords private constructor(
    private val keys: IntArray,
    private val firsts: IntArray,
    private val next: IntArray,
    private val pairKeys: LongArray,
    private val pairFirsts: IntArray,
    private val pairNext: IntArray,
    private val words: WordList,
) {
    /** Number of single-word keys that have successors. */
    val size: Int get() = keys.size

    /** Word pairs seen with a supported successor. */
    val pairs: Int get() = pairKeys.size

    /**
     * Up to [max] successors for where the user is: after a START token for a
     * fresh sentence; after a COMMA token and then [ANY] when resuming after a
     * comma; otherwise after [previous], followed by [ANY]. When an older
     * [before] word is known, or [previousOpensSentence] is set (the START
     * token then stands in for the older word), continuations of that pair
     * come first, falling back to the single-word table.
     */
    fun after(
        previous: String?,
        sentenceStart: Boolean,
        afterComma: Boolean,
        max: Int,
        before: String? = null,
        previousOpensSentence: Boolean = false,
    ): List<String> {
        // ArrayList rejects a negative capacity, so a zero or negative max must return here before
        // the list is built.
        if (max <= 0) return emptyList()
        val out = ArrayList<String>(max)
        when {
            sentenceStart -> add(START, out, max)
            afterComma -> {
                add(COMMA, out, max)
                add(ANY, out, max)
            }
            previous.isNullOrEmpty() -> Unit
            else -> {
                val groupPrevious = group(previous)
                if (groupPrevious >= 0) {
                    val groupBefore = if (previousOpensSentence) {
                        START
                    } else {
                        before?.let { group(it) } ?: -1
                    }
                    // The pair table goes first so its successors lead the strip, and the
                    // single-word table only fills what room is left.
                    if (groupBefore >= 0) addPair(groupBefore, groupPrevious, out, max)
                    add(groupPrevious, out, max)
                }
                // This runs even when the previous word is unknown, so any text still gets the
                // general successors.
                add(ANY, out, max)
            }
        }
        return out
    }

    /** A word's group start in the word list, or -1 when the word is unknown. */
    private fun group(word: String): Int {
        val index = words.find(word)
        return if (index < 0) -1 else words.groupStart(index)
    }

    private fun add(key: Int, out: MutableList<String>, max: Int) {
        val at = keys.binarySearch(key)
        if (at < 0) return
        // firsts holds one more entry than keys, so firsts[at + 1] always ends this key's run.
        take(next, firsts[at], firsts[at + 1], out, max)
    }

    private fun addPair(first: Int, second: Int, out: MutableList<String>, max: Int) {
        val at = pairKeys.binarySearch(pair(first, second))
        if (at < 0) return
        take(pairNext, pairFirsts[at], pairFirsts[at + 1], out, max)
    }

    /**
     * Take a bounded number of clean, case-insensitively distinct successors.
     * Callers bring already-accumulated suggestions, so the global `max` bounds
     * the total strip.
     */
    private fun take(
        from: IntArray,
        start: Int,
        end: Int,
        out: MutableList<String>,
        max: Int,
    ) {
        var i = start
        while (i < end && out.size < max) {
            val word = from[i]
            if (!words.offensiveAt(word)) {
                val text = words.wordAt(word)
                // The first spelling wins; a later entry that differs only in case is dropped.
                if (out.none { it.equals(text, ignoreCase = true) }) out.add(text)
            }
            i++
        }
    }

    companion object {
        const val START = 0x00FFFFFF
        const val COMMA = 0x00FFFFFE
        const val ANY = 0x00FFFFFD

        private const val FORMAT = 2
        private const val HEADER = 17

        @Throws(IOException::class)
        fun load(input: InputStream, words: WordList): NextWords {
            val b = input.readBytes()
            // The 17-byte header is the 4-byte magic, a 1-byte format, the word count, the
            // character count and the key count, each 4 bytes.
            require(b.size >= HEADER && b[0] == 'B'.code.toByte() && b[1] == 'K'.code.toByte() &&
                b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte()) { "not a next-word table" }
            val version = b[4].toInt()
            require(version == FORMAT) { "next-word table format $version, this build reads $FORMAT" }
            require(u32(b, 5) == words.size && u32(b, 9) == words.characters) {
                "next-word table built against another word list"
            }
            val count = u32(b, 13)
            // u32 gives a negative count when the top byte is 0x80 or more.
            require(count >= 0) { "next-word table header out of range" }
            var at = HEADER
            val keys = IntArray(count)
            val offsets = IntArray(count + 1)
            // Each successor takes 3 bytes, so the file cannot hold more than b.size / 3 of them;
            // the array is trimmed to the real count at the end.
            val targets = IntArray(b.size / 3)
            var edges = 0
            try {
                for (k in 0 until count) {
                    val key = u24(b, at)
                    require(k == 0 || key > keys[k - 1]) {
                        "next-word table keys out of order at $k"
                    }
                    keys[k] = key
                    val n = b[at + 3].toInt() and 0xFF
                    at += 4
                    offsets[k] = edges
                    for (j in 0 until n) {
                        val target = u24(b, at)
                        require(target < words.size) { "next-word table entry $k points past the word list" }
                        targets[edges++] = target
                        at += 3
                    }
                }
                offsets[count] = edges
                val pairCount = u32(b, at); at += 4
                require(pairCount >= 0) { "next-word table pair count out of range" }
                val pairKeys = LongArray(pairCount)
                val pairOffsets = IntArray(pairCount + 1)
                val pairTargets = IntArray(b.size / 3)
                var pairEdges = 0
                for (k in 0 until pairCount) {
                    // Both halves are 24-bit, so Long order matches (first, second) order; pair(1,
                    // 2) is 16777218.
                    val key = pair(u24(b, at), u24(b, at + 3))
                    require(k == 0 || key > pairKeys[k - 1]) { "next-word table pairs out of order at $k" }
                    pairKeys[k] = key
                    val n = b[at + 6].toInt() and 0xFF
                    at += 7
                    pairOffsets[k] = pairEdges
                    for (j in 0 until n) {
                        val target = u24(b, at)
                        require(target < words.size) { "next-word table pair $k points past the word list" }
                        pairTargets[pairEdges++] = target
                        at += 3
                    }
                }
                pairOffsets[pairCount] = pairEdges
                // Trailing bytes are rejected as well as missing ones.
                require(at == b.size) { "next-word table length does not match its header" }
                return NextWords(
                    keys, offsets, targets.copyOf(edges),
                    pairKeys, pairOffsets, pairTargets.copyOf(pairEdges), words,
                )
            } catch (cause: IndexOutOfBoundsException) {
                throw IllegalArgumentException("next-word table cut short or damaged", cause)
            }
        }

        /**
         * Big-endian: bytes 01 02 03 give 66051.
         */
        private fun u24(b: ByteArray, at: Int) =
            ((b[at].toInt() and 0xFF) shl 16) or ((b[at + 1].toInt() and 0xFF) shl 8) or
                (b[at + 2].toInt() and 0xFF)

        private fun u32(b: ByteArray, at: Int) =
            ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
                ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)

        private fun pair(first: Int, second: Int) =
            (first.toLong() shl 24) or second.toLong()
    }
}
