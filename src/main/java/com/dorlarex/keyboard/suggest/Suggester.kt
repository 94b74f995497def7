package com.dorlarex.keyboard.suggest

/**
 * Ranks the words the dictionary offers for the word being typed, and picks the word to commit
 * in its place when one is clearly meant.
 *
 * The dictionary is searched by folded keys. Completions are the words that start with the typed
 * letters; corrections are the words one edit away (a letter dropped, two neighbours swapped, a
 * letter replaced, a letter put in), each edit charged a cost against the word's frequency.
 */
class Suggester(private val words: WordList) {

    /** Up to [limit] candidates for [typed], best first; empty when no suggestion is offered. */
    fun suggest(typed: String, limit: Int = 3): List<Suggestion> {
        // An empty word or a limit of zero or less gives no suggestions.
        if (typed.isEmpty() || limit <= 0) return emptyList()
        val exact = words.find(typed)
        val list = ArrayList<Suggestion>(limit)
        // The typed word leads only when the dictionary knows it and it passes the clean check;
        // its score is its frequency plus TYPED_BONUS.
        if (exact >= 0 && words.clean(typed)) {
            list.add(Suggestion(typed, Suggestion.Kind.TYPED, words.freqAt(exact) + TYPED_BONUS))
        }
        val n = letters(typed, hyphens = true)
        // A word longer than maxLength + 1 is more than one edit from every word, since dropping
        // one letter still leaves it too long.
        if (n < 0 || list.size == limit || typed.length > words.maxLength + 1) return list
        val casing = caseOf(typed)
        val search = Search(typed)
        // A word the dictionary knows is never replaced by a correction.
        val edited = if (exact < 0) pick(typed, casing, search) else null
        if (edited != null) {
            list.add(Suggestion(edited.text, Suggestion.Kind.CORRECTION, edited.score))
        }
        if (list.size == limit) return list

        // The correction already listed is kept out of the rest.
        val top = Top(capacity = limit - list.size + 2, skip = if (edited == null) -1 else words.groupStart(edited.entry))
        search.completions(top)
        // Corrections for a single letter would be too loose, so they start at two letters.
        if (n >= 2) search.corrections(top, offensiveToo = false)
        for (i in top.ranked()) {
            val text = withCase(words.wordAt(top.entry[i]), casing)
            if (list.size != limit && words.clean(text)) {
                list.add(Suggestion(
                    text,
                    if (top.edit[i] == null) Suggestion.Kind.COMPLETION else Suggestion.Kind.CORRECTION,
                    top.score[i],
                ))
            }
        }
        return list
    }

    /** The word to commit instead of [typed], or null to leave it alone. */
    fun autocorrection(typed: String): String? {
        // A lone "i" always becomes "I", whatever the dictionary holds.
        if (typed == "i") return "I"
        if (typed.isEmpty() || typed.length > words.maxLength + 1) return null
        return pick(typed, caseOf(typed), Search(typed))?.text
    }

    private class Pick(val text: String, val entry: Int, val score: Int)

    private fun pick(typed: String, casing: Int, search: Search): Pick? {
        // "im" is always taken for "I'm".
        if (typed == "im" || typed == "Im") {
            val im = words.find("I'm")
            return if (im < 0) null else pickOf(im, words.freqAt(im) - Edit.MARK.cost, casing)
        }
        val n = letters(typed, hyphens = false)
        /**
         * Hyphens count as -1 here, so hyphenated words are never corrected. All-caps words and
         * known words are never corrected either.
         */
        if (n < 3 || casing == ALL_CAPS || words.find(typed) >= 0) return null
        // A missing apostrophe or hyphen is tried first; a common enough word with it put in wins
        // outright.
        search.markPutIn().let { if (it >= 0 && words.freqAt(it) >= MARK_FREQUENCY) {
            return pickOf(it, words.freqAt(it) - Edit.MARK.cost, casing)
        } }
        /**
         * Only the best and the runner-up are needed for the margin test.
         */
        val top = Top(capacity = 2, skip = -1)
        search.corrections(top, offensiveToo = true)
        if (top.count == 0) return null
        val ranked = top.ranked()
        val best = ranked[0]
        val edit = top.edit[best] ?: return null
        /**
         * This threshold is checked against raw frequency, not the edit-charged score.
         */
        if (top.freq[best] < AUTOCORRECT_FREQUENCY) return null
        // Three-letter words are only corrected for slips.
        if (n == 3 && !edit.slip) return null
        // The best must lead the runner-up clearly.
        if (ranked.size > 1 && top.score[best] - top.score[ranked[1]] < AUTOCORRECT_MARGIN) return null
        return pickOf(top.entry[best], top.score[best], casing)
    }

    private fun pickOf(entry: Int, score: Int, casing: Int): Pick? {
        // Offensive words are never committed, even though corrections may find them.
        if (entry < 0 || words.offensiveAt(entry)) return null
        val text = withCase(words.wordAt(entry), casing)
        return if (words.clean(text)) Pick(text, entry, score) else null
    }

    /**
     * Counts the letters of [typed], or -1 when it has none or holds anything but letters,
     * apostrophes and, if [hyphens], hyphens.
     */
    private fun letters(typed: String, hyphens: Boolean): Int {
        var count = 0
        for (c in typed) when {
            c.isLetter() -> count++
            c == '\'' || c == '’' || hyphens && c == '-' -> Unit
            else -> return -1
        }
        // A word of marks only, such as "'", counts as no word.
        return if (count == 0) -1 else count
    }

    /**
     * ALL_CAPS needs two or more letters, so "I" is CAPITALIZED. CAPITALIZED needs the first
     * letter upper, so "hELLO" stays AS_LISTED.
     */
    private fun caseOf(typed: String): Int {
        var letters = 0
        var uppers = 0
        var initial = false
        for (c in typed) {
            if (!c.isLetter()) continue
            if (c.isUpperCase()) {
                if (letters == 0) initial = true
                uppers++
            }
            letters++
        }
        return when {
            letters >= 2 && uppers == letters -> ALL_CAPS
            initial -> CAPITALIZED
            else -> AS_LISTED
        }
    }

    private fun withCase(word: String, casing: Int): String = when (casing) {
        CAPITALIZED -> {
            val i = word.indexOfFirst { it.isLetter() }
            when {
                i < 0 -> word
                word.any { it.isUpperCase() } -> word // already has its own capitals
                else -> word.substring(0, i) + word[i].uppercaseChar() + word.substring(i + 1)
            }
        }
        // Mapping char by char keeps the length. String.uppercase could lengthen the text, as with
        // "ß".
        ALL_CAPS -> String(CharArray(word.length) { word[it].uppercaseChar() })
        else -> word
    }

    /**
     * The typed letters folded, with the span of words sharing each prefix of them: [lo] and
     * [hi] per prefix length, as deep as [depth] reaches.
     */
    private inner class Search(typed: String) {
        private val n = typed.length
        private val key = CharArray(n) { fold(typed[it]) }
        /**
         * lo[i] until hi[i] holds the entries whose first i folded letters match key; row 0 spans
         * the whole list.
         */
        private val lo = IntArray(n + 1)
        private val hi = IntArray(n + 1)
        private val depth: Int

        init {
            hi[0] = words.size
            var i = 0
            while (i < n && lo[i] < hi[i]) {
                val c = key[i]
                lo[i + 1] = words.firstAtLeast(lo[i], hi[i], i, c.code)
                hi[i + 1] = words.firstAbove(lo[i + 1], hi[i], i, c.code)
                i++
            }
            // depth is the longest prefix with entries. If no word starts "ca" for "cat", depth is
            // 1; with an empty list it is -1 and no edit is tried.
            depth = if (lo[i] >= hi[i]) i - 1 else i
        }

        /** Offers every word that goes on past the typed letters, scored by its frequency. */
        fun completions(top: Top) {
            // No word starts with all the typed letters.
            if (depth < n) return
            var i = words.firstAtLeast(lo[n], hi[n], n, 0)
            while (i < hi[n]) {
                val freq = words.freqAt(i)
                // Once Top is full, only scores above its worst can get in.
                if (freq > top.floor && !words.offensiveAt(i)) {
                    val group = words.groupStart(i)
                    top.offer(group, i, freq, null, freq)
                }
                i++
            }
        }

        /**
         * Offers every word one edit away from the typed letters: a letter dropped, two
         * neighbours swapped, a letter replaced or a letter put in. Offensive words are only
         * offered when [offensiveToo].
         */
        fun corrections(top: Top, offensiveToo: Boolean) {
            val cand = CharArray(n + 1)
            // Past depth no entry shares the prefix, so no edit there can match.
            val floor = minOf(depth, n)
            for (i in 0..floor) {
                val from = lo[i]
                val to = hi[i]

                // Extra letter: drop it. Of a run of the same letter only the first is dropped.
                if (i < n && (i == 0 || key[i - 1] != key[i])) {
                    // cand before i already equals key, restored at the end of each pass.
                    System.arraycopy(key, i + 1, cand, i, n - 1 - i)
                    look(cand, n - 1, i, from, to, extra(i), i, top, offensiveToo)
                }

                // Swapped letters: this one and the next.
                if (i + 1 < n && key[i + 1] != key[i]) {
                    cand[i] = key[i + 1]
                    cand[i + 1] = key[i]
                    System.arraycopy(key, i + 2, cand, i + 2, n - i - 2)
                    look(cand, n, i, from, to, Edit.SWAP, i, top, offensiveToo)
                }

                // Wrong letter: every child that is not the word's own.
                var j = words.firstAtLeast(from, to, i, 0)
                while (j < to) {
                    val c = words.foldedAt(j, i).toChar()
                    val next = words.firstAbove(j, to, i, c.code)
                    if (i < n && c != key[i]) {
                        cand[i] = c
                        System.arraycopy(key, i + 1, cand, i + 1, n - 1 - i)
                        look(cand, n, i + 1, j, next, wrong(key[i], c), i, top, offensiveToo)
                    }
                    // Missing letter (a repeat of the one before was already tried a place earlier).
                    if (i == 0 || key[i - 1] != c) {
                        cand[i] = c
                        System.arraycopy(key, i, cand, i + 1, n - i)
                        look(cand, n + 1, i + 1, j, next, missing(i, c), i, top, offensiveToo)
                    }
                    j = next
                }
                // Restores the invariant that cand matches key before the next position.
                if (i < n) cand[i] = key[i]
            }
        }

        /**
         * The most frequent word that is the typed letters with one apostrophe or hyphen put in,
         * or -1 when there is none.
         */
        fun markPutIn(): Int {
            val cand = CharArray(n + 1)
            val floor = minOf(depth, n)
            var best = -1
            for (i in 0..floor) {
                if (i > 0) cand[i - 1] = key[i - 1]
                // cand[0..i) is filled one letter per pass, the mark goes at i and the rest shifts
                // right.
                System.arraycopy(key, i, cand, i + 1, n - i)
                for (m in MARKS.indices) {
                    cand[i] = MARKS[m]
                    var k = words.lowerBound(cand, n + 1, i, lo[i], hi[i])
                    while (k < hi[i] && words.compare(k, cand, n + 1, i) == 0) {
                        if (best < 0 || words.freqAt(k) > words.freqAt(best)) best = k
                        k++
                    }
                }
            }
            return best
        }

        /** Offers the span whose folding equals [cand], reading its best entry like a candidate. */
        private fun look(
            cand: CharArray, len: Int, at: Int, from: Int, to: Int, edit: Edit, pos: Int,
            top: Top, offensiveToo: Boolean,
        ) {
            // Dropping the only letter leaves nothing to look up.
            if (len == 0 || len > words.maxLength) return
            // Entries with the same folding form a group; only its most frequent entry is offered,
            // found by starting the search from the group's first entry.
            val group = words.lowerBound(cand, len, at, from, to)
            var best = -1
            var k = group
            while (k < to && words.compare(k, cand, len, at) == 0) {
                if ((offensiveToo || !words.offensiveAt(k)) && (best < 0 || words.freqAt(k) > words.freqAt(best))) best = k
                k++
            }
            if (best < 0) return
            // Edits to the first letter cost extra.
            val freq = words.freqAt(best)
            // A swap at the first letter of a word with frequency 200 scores 200 - (48 + 40) =
            // 112. Mark and accent edits pay no first-letter charge.
            top.offer(group, best, freq - (edit.cost + if (pos == 0 && edit != Edit.MARK && edit != Edit.ACCENT) FIRST_LETTER else 0), edit, freq)
        }

        private fun extra(i: Int): Edit {
            // A stray apostrophe or hyphen and a doubled letter are charged apart from other
            // extra letters.
            val c = key[i]
            if (c == '\'' || c == '-') return Edit.UNMARK
            // As in "heello".
            if (i + 1 < n && key[i + 1] == c) return Edit.DOUBLE
            val near = (i > 0 && Proximity.near(c, key[i - 1])) || (i + 1 < n && Proximity.near(c, key[i + 1]))
            return if (near) Edit.NEAR_EXTRA else Edit.EXTRA
        }

        private fun missing(i: Int, c: Char): Edit = when {
            c == '\'' || c == '-' -> Edit.MARK
            i < n && key[i] == c -> Edit.DOUBLE
            else -> Edit.MISSING
        }

        private fun wrong(x: Char, c: Char): Edit = when {
            // Letters that differ only by accent cost the least.
            Proximity.plain(x) == Proximity.plain(c) -> Edit.ACCENT
            Proximity.near(x, c) -> Edit.NEAR
            else -> Edit.WRONG
        }
    }

    /**
     * The best candidates so far, at most one per group, never of group [skip]. Once full,
     * [floor] is the worst score held.
     */
    private class Top(private val capacity: Int, private val skip: Int) {
        val group = IntArray(capacity)
        val entry = IntArray(capacity)
        val score = IntArray(capacity)
        val freq = IntArray(capacity)
        val edit = arrayOfNulls<Edit>(capacity)
        var count = 0
            private set
        var floor = Int.MIN_VALUE
            private set

        fun offer(g: Int, e: Int, s: Int, ed: Edit?, f: Int) {
            if (g == skip) return
            var i = 0
            // Each group holds one slot, replaced only by something ahead of it.
            while (i < count && group[i] != g) i++
            when {
                i < count -> if (!ahead(s, ed, f, e, i)) return // already captured, better already
                count < capacity -> count++
                else -> {
                    i = worst()
                    if (!ahead(s, ed, f, e, i)) return
                }
            }
            group[i] = g
            entry[i] = e
            score[i] = s
            freq[i] = f
            edit[i] = ed
            // Until full, floor stays Int.MIN_VALUE so every offer is weighed.
            if (count == capacity) floor = score[worst()]
        }

        /** Positions, best first. */
        fun ranked(): IntArray {
            val order = IntArray(count) { it }
            for (i in 1 until count) {
                var at = i
                while (at > 0 && ahead(score[order[at]], edit[order[at]], freq[order[at]], entry[order[at]], order[at - 1])) {
                    val swap = order[at]; order[at] = order[at - 1]; order[at - 1] = swap
                    at--
                }
            }
            return order
        }

        /**
         * This is a total order: higher score, then completion before correction, then higher
         * frequency, then lower entry.
         */
        private fun ahead(s: Int, ed: Edit?, f: Int, e: Int, k: Int): Boolean = when {
            s != score[k] -> s > score[k]
            (ed == null) != (edit[k] == null) -> ed == null
            f != freq[k] -> f > freq[k]
            else -> e < entry[k]
        }

        private fun worst(): Int {
            var at = 0
            for (i in 1 until count) if (ahead(score[at], edit[at], freq[at], entry[at], i)) at = i
            return at
        }
    }

    /** Every edit a correction is charged for, what it costs, and whether it counts as a slip. */
    private enum class Edit(val cost: Int, val slip: Boolean) {
        /**
         * Only slip edits may correct a three-letter word.
         */
        MARK(4, true),
        ACCENT(4, true),
        DOUBLE(32, true),
        SWAP(48, true),
        NEAR(48, true),
        NEAR_EXTRA(64, true),
        MISSING(64, false),

        // An apostrophe or hyphen typed that the word does not have.
        UNMARK(64, false),
        WRONG(88, false),
        EXTRA(88, false);
    }

    companion object {
        private const val TYPED_BONUS = 256

        // Lead the best correction needs over the runner-up to be committed.
        private const val AUTOCORRECT_MARGIN = 20

        // Corrections rarer than this are never committed.
        private const val AUTOCORRECT_FREQUENCY = 120

        // A word with a mark put in is committed from this frequency up.
        private const val MARK_FREQUENCY = 40

        // Extra cost of an edit to the first letter.
        private const val FIRST_LETTER = 40
        private const val AS_LISTED = 0
        private const val CAPITALIZED = 1
        private const val ALL_CAPS = 2

        /**
         * On equal frequency the apostrophe wins, since only a strictly higher frequency replaces
         * the best found.
         */
        private const val MARKS = "'-"
    }
}
