package com.dorlarex.keyboard.input

import android.icu.text.BreakIterator

/**
 * Pure text math for the text-input service: every result is read off the text passed in, nothing is remembered
 * across calls.
 */
object TextOps {

    const val CONTEXT = 48

    const val LOOK_BEHIND = 64

    /** Words whose trailing `.` is a title, not a sentence end — matched lowercase with the period stripped. */
    private val ABBREVIATIONS = setOf("mr", "mrs", "ms", "dr", "st", "jr", "sr", "vs", "prof", "mt", "ft")

    fun lastClusterLength(before: CharSequence): Int {
        val n = before.length
        if (n == 0) return 0
        val iter = BreakIterator.getCharacterInstance()
        iter.setText(before.toString())
        val at = iter.preceding(n)
        // BreakIterator.DONE, or any negative index, means no boundary before the end, so the
        // whole text counts as one cluster.
        return if (at == BreakIterator.DONE || at < 0) n else n - at
    }

    /** Drops the last grapheme cluster — astral emoji and ZWJ families included — so no half glyph is left behind. */
    fun dropLastCluster(s: String): String = s.substring(0, s.length - lastClusterLength(s))

    /** A cluster typed as a word char: letters, combining marks and apostrophes, so accented words count whether composed or decomposed. */
    fun isWordChar(s: String): Boolean = s.isNotEmpty() && s.all {
        Character.isLetter(it) || Character.getType(it) == Character.NON_SPACING_MARK.toInt() || it == '\'' || it == '’'
    }

    fun isEndingPunctuation(s: String): Boolean = s.length == 1 && s[0] in ".,!?;:"

    /**
     * Reads the text left of the cursor in one backward pass, once the cursor sits after whitespace: whether the
     * next word starts a sentence — after a `.` (unless it ends a title, which is then reported as the previous
     * word), `!`, `?`, a newline or an empty field — or follows a comma, semicolon or colon; otherwise the word just
     * behind the cursor, whether that word itself opens a sentence, and the word before it when only whitespace
     * separates them. Returns null when there is nothing to report.
     */
    fun nextContext(before: CharSequence): NextContext? {
        val n = before.length
        if (n == 0) return NextContext(null, sentenceStart = true, afterComma = false) // field opens a sentence
        val last = before[n - 1]
        // A newline opens a fresh sentence.
        if (last == '\n') return NextContext(null, sentenceStart = true, afterComma = false)
        if (last == ' ' || last == '\t') {
            // Skip the whitespace, then any closing quotes or brackets between the text and the terminal.
            var i = n
            // Whitespace reaching back to the field start or to a newline opens a fresh sentence,
            // as in "Hi\n  ".
            while (i > 0 && (before[i - 1] == ' ' || before[i - 1] == '\t')) i--
            if (i == 0 || before[i - 1] == '\n') return NextContext(null, sentenceStart = true, afterComma = false)
            // Closers are skipped so that `He said "Stop!" ` still reads the `!` as the terminal.
            while (i > 0 && "\"'”’)]".contains(before[i - 1])) i--
            if (i == 0) return null // nothing but closers before the whitespace
            return when (val term = before[i - 1]) {
                '!', '?' -> NextContext(null, sentenceStart = true, afterComma = false)
                ',' -> NextContext(null, sentenceStart = false, afterComma = true)
                '.' -> {
                    // An abbreviation's period keeps the sentence going with the title as the previous word;
                    // any other period ends the sentence.
                    val prev = trailingWord(before, i - 1)?.takeIf { it.lowercase() in ABBREVIATIONS }
                    // The title is matched lowercase, so `Dr. ` and `DR. ` both keep the sentence
                    // going. The previous word is reported as typed.
                    if (prev != null) NextContext(prev, sentenceStart = false, afterComma = false)
                    else NextContext(null, sentenceStart = true, afterComma = false)
                }
                else -> {
                    if (term == ':' || term == ';') {
                        return NextContext(null, sentenceStart = false, afterComma = true)
                    }
                    // For `see you ` the previous word is "you". A symbol such as `-` right before
                    // the space gives null.
                    val prev = trailingWord(before, i) ?: return null // no word before the space — no hint
                    val wordStart = wordStart(before, i)
                    // gap: start of the whitespace before the word; j: start of the closers before that whitespace.
                    var gap = wordStart
                    while (gap > 0 && (before[gap - 1] == ' ' || before[gap - 1] == '\t')) gap--
                    var j = gap
                    while (j > 0 && "\"'”’)]".contains(before[j - 1])) j--
                    // The word opens a sentence at the field start, after a newline, or after a `!`, `?` or a
                    // non-title `.` followed by whitespace.
                    val prevOpensSentence = gap == 0 || before[gap - 1] == '\n' ||
                        (gap < wordStart && j > 0 && before[j - 1] in "!?") ||
                        (gap < wordStart && j > 0 && before[j - 1] == '.' &&
                            trailingWord(before, j - 1)?.lowercase() !in ABBREVIATIONS)
                    // gap == 0 already makes prevOpensSentence true, so before[gap - 1] is read
                    // only when gap > 0. For `one two ` the earlier word is "one". For `one, two `
                    // the comma is not a word end, so it is null.
                    val prevPrev = if (!prevOpensSentence && gap < wordStart && isWordEnd(before[gap - 1]))
                        trailingWord(before, gap) else null
                    NextContext(
                        prev,
                        sentenceStart = false,
                        afterComma = false,
                        before = prevPrev,
                        previousOpensSentence = prevOpensSentence,
                    )
                }
            }
        }
        // Only a trailing space or tab gets a hint. Text ending mid-word or in punctuation reports
        // nothing.
        return null // the cursor does not sit after whitespace
    }

    /** A letter, digit or non-spacing mark. */
    private fun isWordEnd(c: Char): Boolean =
        Character.isLetterOrDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK.toInt()

    /** The index where the word ending at [end] begins (exclusive cursor), apostrophes riding along. */
    private fun wordStart(s: CharSequence, end: Int): Int {
        var i = end
        // Apostrophes are taken into the span so `don't` stays one word. trailingWord then trims
        // any at either edge, so `'tis'` yields `tis`.
        while (i > 0 && (isWordEnd(s[i - 1]) || s[i - 1] == '\'' || s[i - 1] == '’')) i--
        return i
    }

    /** The word ending at index [end] (exclusive), with riding apostrophes trimmed — null when none is there. */
    private fun trailingWord(s: CharSequence, end: Int): String? {
        val k = wordStart(s, end)
        var skip = k
        // A span made only of apostrophes runs skip up to end and yields null.
        while (skip < end && (s[skip] == '\'' || s[skip] == '’')) skip++
        return if (skip < end) s.subSequence(skip, end).toString().trimEnd('\'', '’').ifEmpty { null } else null
    }

    /**
     * Whether the text reads "word + space": a letter or digit (or a closing quote or bracket) immediately before
     * the final space. Anything else — a lone space, a space after sentence punctuation, a doubled space — is false.
     */
    fun endsWithWordAndSpace(before: CharSequence): Boolean {
        val n = before.length
        // With fewer than two characters, or no final space, there is no word to pair with the
        // space.
        if (n < 2 || before[n - 1] != ' ') return false
        val c = before[n - 2]
        return Character.isLetterOrDigit(c) || c == '"' || c == '\'' || c == ')' || c == ']' ||
            c == '”' || c == '’'
    }
}
