/*
 * Turns key, selection and field events into editor edits: letters build a composing word while
 * composing is allowed, and other keys commit that word, with autocorrect when the word ends at
 * punctuation, space or enter. Suggestion lookups and next-word predictions go out through the
 * Host with a sequence number, and the onSuggestions and onPredictions replies are kept only if
 * that number is still current. The controller tracks the cursor in expected, which is -1 when
 * unknown and is changed by arithmetic only while it is non-negative. The undo, pickSpace and
 * lastSpaceAt fields carry state from one key to the next, and most other events clear them.
 */
package com.dorlarex.keyboard.input

import android.view.KeyEvent
import com.dorlarex.keyboard.layout.Board
import java.util.Locale

/**
 * The text-composing behavior of the keyboard. The service tells it what happened (a key, a field, a selection)
 * and it decides what to write to the editor and what to show through the [Host].
 *
 * While composing is allowed a word is tracked as a composing span, with autocorrect, suggestions and next-word
 * prediction; otherwise text goes straight to the field.
 */
class TypingController(private val host: Host) {

    /**
     * Callbacks to the service: lookUp and predict answer asynchronously through onSuggestions and
     * onPredictions, and now() is the clock used for shift taps and double-space timing.
     */
    interface Host {
        fun now(): Long
        fun lookUp(seq: Int, word: String)
        fun predict(seq: Int, context: NextContext)
        fun showSuggestions(result: SuggestionResult?)
        fun shiftChanged()
        fun boardChanged()
    }

    /**
     * Holds what the user typed and the full text committed in its place, trailing space and any
     * attached punctuation included, so a later backspace can delete exactly that length.
     */
    private class Undo(val typed: String, val committed: String)

    private var editor: EditorPort? = null
    var field: FieldInfo = FieldInfo()
        private set
    var settings: TypingSettings = TypingSettings()
        private set

    val shift = ShiftState()
    var board: Board = Board.LETTERS
        private set

    private val word = StringBuilder()
    private var composeStart = -1
    private var latest: SuggestionResult? = null
    /**
     * Bumped by every lookup, prediction request, commit and endWord, so any reply tagged with an
     * older value is ignored.
     */
    private var seq = 0

    val composing: String get() = word.toString()

    /**
     * Time of the last plain space. NEVER is half of Long.MIN_VALUE so that now - lastSpaceAt
     * cannot overflow and stays far above DOUBLE_SPACE_MS.
     */
    private var lastSpaceAt = NEVER
    /**
     * Set only by onPick, when the editor ends in a space that a following punctuation mark should
     * replace.
     */
    private var pickSpace = false
    private var undo: Undo? = null

    // Where we think the cursor is in this field, or -1 if we cannot be sure.
    private var expected = -1

    // Next-word predictions for the current context; shown while no word is being composed.
    private var predicted: List<String> = emptyList()

    private val composingAllowed: Boolean
        get() = settings.suggestions && this.field.suggestions && !this.field.raw && !this.field.password
    private val autocorrectOn: Boolean
        get() = settings.autocorrect && this.field.autoCorrect && composingAllowed
    private val predictionsAllowed: Boolean
        get() = settings.predictions && this.field.suggestions && !this.field.raw && !this.field.password

    fun start(editor: EditorPort?, field: FieldInfo, settings: TypingSettings, cursor: Int) {
        // Runs before the editor is swapped, so the old word is finished in the old editor.
        endWord()
        this.editor = editor
        this.field = field
        this.settings = settings
        board = field.board
        word.clear(); composeStart = -1; latest = null; undo = null; pickSpace = false
        lastSpaceAt = NEVER; shift.reset(); expected = cursor; predicted = emptyList()
        host.showSuggestions(null); updateCaps(); host.boardChanged()
        predictNext()
    }

    fun finish() {
        endWord(); editor = null
    }

    fun updateSettings(s: TypingSettings) {
        settings = s
        if (!composingAllowed) endWord()
        updateCaps()
        if (word.isEmpty()) predictNext()
    }

    fun onChar(text: String) {
        val ed = editor ?: return
        val shown = cased(text)
        undo = null

        // A leading apostrophe does not start a word; it falls to the commit branch, while an
        // apostrophe inside a word is appended.
        if (composingAllowed && TextOps.isWordChar(shown) && !(word.isEmpty() && (shown[0] == '\'' || shown[0] == '\u2019'))) {
            if (word.isEmpty()) composeStart = expected
            word.append(shown)
            ed.setComposingText(word)
            // The cursor sits at the end of the span: composeStart 5 plus "cat" gives 8.
            expected = if (composeStart >= 0) composeStart + word.length else -1
            pickSpace = false
            lookUp()
        } else {
            ed.beginBatch()
            // Only ending punctuation triggers autocorrect here; any other non-word character
            // commits the word as typed.
            if (word.isNotEmpty()) commitWord(autocorrect = autocorrectOn && TextOps.isEndingPunctuation(shown), trailing = "")
            if (pickSpace && TextOps.isEndingPunctuation(shown)) {
                // Use a punctuation mark after an accepted suggestion: attach it to the word.
                ed.deleteBefore(1)
                ed.commitText("$shown ")
                // The net gain is shown.length: one space is removed, then the mark and a new
                // space are added. "word " plus "." becomes "word. ".
                if (expected >= 0) expected += shown.length
            } else {
                ed.commitText(shown)
                if (expected >= 0) expected += shown.length
                // A correction just made takes the mark into its undo: "teh." undoes to "teh".
                undo = undo?.let { Undo(it.typed, it.committed + shown) }
            }
            ed.endBatch()
            pickSpace = false
        }
        lastSpaceAt = NEVER

        // The shift change is reported when ShiftState signals it, and the casing of the next
        // character follows.
        if (shift.afterChar()) host.shiftChanged()
        updateCaps()
        if (TextOps.isWordChar(shown)) {
            dropPredictions()
        } else {
            predictNext()
        }
    }

    fun onSpace() {
        val ed = editor ?: return
        val now = host.now()
        if (word.isNotEmpty()) {
            ed.beginBatch()
            commitWord(autocorrect = autocorrectOn, trailing = " ")
            ed.endBatch()
            lastSpaceAt = now
        } else if (settings.doubleSpacePeriod && now - lastSpaceAt < DOUBLE_SPACE_MS &&
            TextOps.endsWithWordAndSpace(ed.textBeforeCursor(3).orEmpty())
        ) {
            ed.beginBatch(); ed.deleteBefore(1); ed.commitText(". "); ed.endBatch()
            if (expected >= 0) expected += 1
            // Reset so that a third quick space inserts a plain space rather than another period.
            lastSpaceAt = NEVER
            undo = null
        } else {
            ed.commitText(" ")
            if (expected >= 0) expected += 1
            lastSpaceAt = now
            undo = null
        }
        pickSpace = false
        // Space returns from the symbol boards to letters when the field started on letters.
        if ((board == Board.SYMBOLS || board == Board.MORE_SYMBOLS) && field.board == Board.LETTERS) {
            board = Board.LETTERS; host.boardChanged()
        }
        updateCaps(); predictNext()
    }

    fun onBackspace(repeat: Boolean) {
        val ed = editor ?: return

        // Only a single press undoes an autocorrection; a held, repeating backspace deletes
        // normally.
        undo?.takeIf { !repeat }?.let { u ->
            undo = null; predicted = emptyList()
            ed.beginBatch()
            // Typed "teh", committed "the ": four characters are deleted and "teh" becomes the
            // composing word again.
            ed.deleteBefore(u.committed.length)
            if (expected >= 0) expected -= u.committed.length
            composeStart = expected
            word.clear(); word.append(u.typed); ed.setComposingText(word)
            expected = if (composeStart >= 0) composeStart + word.length else -1
            ed.endBatch()
            pickSpace = false; lastSpaceAt = NEVER
            lookUp(); updateCaps(); return
        }
        undo = null; pickSpace = false; lastSpaceAt = NEVER

        if (word.isNotEmpty()) {
            val reduced = TextOps.dropLastCluster(word.toString())
            word.clear(); word.append(reduced)
            if (word.isEmpty()) {
                // Committing empty text ends the now-empty composing region.
                ed.commitText("")
                expected = composeStart
                latest = null; host.showSuggestions(null)
                predictNext()
            } else {
                ed.setComposingText(word)
                expected = if (composeStart >= 0) composeStart + word.length else -1
                lookUp()
            }
            updateCaps(); return
        }

        // With a selection, committing empty text replaces it; the resulting cursor cannot be
        // derived, so expected becomes unknown.
        val sel = ed.selectedText()
        if (!sel.isNullOrEmpty()) {
            ed.commitText("")
            expected = -1
        } else {
            val before = ed.textBeforeCursor(TextOps.LOOK_BEHIND)
            if (!before.isNullOrEmpty()) {
                val n = TextOps.lastClusterLength(before)
                ed.deleteBefore(n)
                if (expected >= 0) expected -= n
            } else {
                // With nothing readable before the cursor, a raw delete key event is sent to the
                // field instead.
                ed.sendKey(KeyEvent.KEYCODE_DEL)
            }
        }
        updateCaps(); predictNext()
    }

    fun onEnter() {
        val ed = editor ?: return
        ed.beginBatch()
        if (word.isNotEmpty()) commitWord(autocorrect = autocorrectOn, trailing = "")
        // Raw fields always get a key event, whatever their enter kind.
        if (field.raw) {
            ed.sendKey(KeyEvent.KEYCODE_ENTER)
        } else when (field.enter) {
            EnterKind.NEWLINE -> {
                if (field.multiLine) {
                    ed.commitText("\n")
                    if (expected >= 0) expected += 1
                } else {
                    ed.sendKey(KeyEvent.KEYCODE_ENTER)
                }
            }
            else -> ed.performEditorAction(field.actionId)
        }
        ed.endBatch()
        undo = null; pickSpace = false; lastSpaceAt = NEVER
        updateCaps(); predictNext()
    }

    /** A suggestion was picked: commit it in place of the composing word, followed by a space. */
    fun onPick(text: String) {
        val ed = editor ?: return
        // When nothing is being composed, the pick is inserted at the tracked cursor instead.
        val start = if (word.isNotEmpty()) composeStart else expected
        ed.commitText("$text ")
        expected = if (start >= 0) start + text.length + 1 else -1
        word.clear(); latest = null; undo = null
        pickSpace = true; lastSpaceAt = NEVER; predicted = emptyList()
        host.showSuggestions(null)
        if (shift.afterChar()) host.shiftChanged()
        updateCaps(); predictNext()
    }

    fun onShift() {
        // The predictions are shown again so their casing follows the new shift mode.
        if (shift.tap(host.now())) { host.shiftChanged(); showPredicted() }
    }

    fun onBoard(b: Board) {
        if (b != board) { board = b; host.boardChanged() }
    }

    fun onSelection(newStart: Int, newEnd: Int, candStart: Int, candEnd: Int) {
        val collapsed = newStart == newEnd
        // The word we are building ends where the composing span does, so a selection that does not land on both
        // is somewhere else: out of the word, or over text we did not type.
        val anchored = word.isEmpty() || (candStart >= 0 && candEnd == newStart && candEnd - candStart == word.length)
        if (collapsed && anchored) {
            // A collapsed cursor exactly where we left it: nothing we should surrender the word over.
            if (newStart == expected) { updateCaps(); return }
            // The cursor is still at the end of the composing span: keep the word and follow it.
            if (word.isNotEmpty()) { composeStart = candStart; expected = newStart; updateCaps(); return }
        }

        if (word.isNotEmpty()) {
            editor?.finishComposingText()
            word.clear(); latest = null; host.showSuggestions(null)
        }
        undo = null; pickSpace = false; lastSpaceAt = NEVER
        // After a range selection the cursor is unknown, and predictions are dropped rather than
        // requested.
        expected = if (collapsed) newStart else -1

        updateCaps()
        if (collapsed) predictNext() else dropPredictions()
    }

    fun onSuggestions(result: SuggestionResult) {
        // Only the reply to the latest lookup for the word still being composed is shown.
        if (result.seq == seq && result.word == composing) {
            if (word.isEmpty()) return
            latest = result
            host.showSuggestions(result)
        }
    }

    /** Next-word predictions for [seq], used while no word is being composed. */
    fun onPredictions(seq: Int, words: List<String>) {
        if (seq != this.seq || word.isNotEmpty()) return
        predicted = words
        showPredicted()
    }

    /** Re-offer next-word predictions when no word is being composed. */
    fun refreshPredictions() {
        if (word.isEmpty()) predictNext()
    }

    fun onHardwareKey() {
        endWord(); undo = null; pickSpace = false; lastSpaceAt = NEVER; expected = -1
    }

    private fun cased(t: String): String {
        if (!shift.upper) return t
        // Only strings of one or two characters that contain a letter are uppercased, so longer
        // key outputs keep their case.
        return if (t.length <= 2 && t.any { it.isLetter() }) t.uppercase(Locale.US) else t
    }

    private fun predictNext() {
        val wasShowing = predicted.isNotEmpty()
        predicted = emptyList()
        val ed = editor
        // No context is requested while a word is composed, or when there is no editor or
        // predictions are off for this field.
        val ctx = if (ed != null && predictionsAllowed && word.isEmpty())
            ed.textBeforeCursor(TextOps.CONTEXT)?.let { TextOps.nextContext(it) }
        else null
        // Bumped even when no request is sent, which makes any pending prediction reply stale.
        seq++
        if (ctx != null) host.predict(seq, ctx) else if (wasShowing && word.isEmpty()) host.showSuggestions(null)
    }

    private fun dropPredictions() {
        if (predicted.isEmpty()) return
        predicted = emptyList()
        if (word.isEmpty()) host.showSuggestions(null)
    }

    private fun showPredicted() {
        if (predicted.isEmpty() || word.isNotEmpty()) return
        val cased = predicted.map(::casedWord)
        host.showSuggestions(SuggestionResult(seq, "", cased, null))
    }

    private fun casedWord(w: String): String = when (shift.mode) {
        ShiftMode.LOCKED -> w.uppercase(Locale.US)
        // ONE_SHOT capitalises only the first letter, so "hello" becomes "Hello", while LOCKED
        // gives "HELLO".
        ShiftMode.ONE_SHOT -> if (w.isEmpty()) w else w[0].titlecase(Locale.US) + w.substring(1)
        else -> w
    }

    private fun lookUp() {
        seq++; latest = null
        if (word.isEmpty()) host.showSuggestions(null) else host.lookUp(seq, composing)
    }

    private fun commitWord(autocorrect: Boolean, trailing: String) {
        val ed = editor ?: return
        val typed = word.toString()
        // The autocorrection applies only if the latest reply was for exactly this typed text.
        val correction = if (autocorrect) latest?.takeIf { it.word == typed }?.autocorrection?.let { matchCase(typed, it) } else null
        val committed = (correction ?: typed) + trailing
        ed.commitText(committed)
        expected = if (composeStart >= 0) composeStart + committed.length else -1
        // Undo is kept only when the correction really changed the word.
        undo = if (correction != null && correction != typed) Undo(typed, committed) else null
        word.clear(); latest = null; seq++; host.showSuggestions(null)
    }

    private fun matchCase(typed: String, fix: String): String = when {
        // An all-caps word of two or more characters uppercases the fix, so "TEH" becomes "THE". A
        // single capital goes to the next rule, so "Teh" with fix "the" becomes "The".
        typed.length > 1 && typed.none { it.isLetter() && !it.isUpperCase() } -> fix.uppercase(Locale.US)
        typed.firstOrNull()?.isUpperCase() == true && fix.firstOrNull()?.isLowerCase() == true -> fix[0].titlecase(Locale.US) + fix.substring(1)
        else -> fix
    }

    private fun endWord() {
        if (word.isEmpty()) return
        editor?.finishComposingText(); word.clear(); latest = null; seq++; host.showSuggestions(null)
    }

    private fun updateCaps() {
        // Auto-capitalisation is offered only between words, and only when the editor's caps mode
        // for this input type is non-zero.
        val autoCaps = editor != null && settings.autoCaps && field.autoCaps && word.isEmpty() && editor!!.capsMode(field.inputType) != 0
        // ShiftState decides whether the auto signal changes its mode, and the host is told only
        // when it reports a change.
        if (shift.auto(autoCaps)) host.shiftChanged()
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE / 2
        const val DOUBLE_SPACE_MS = 1_100L
    }
}
