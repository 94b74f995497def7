package com.dorlarex.keyboard.input

/**
 * Everything [TextOps.nextContext] reads off the text left of the cursor in one backward scan.
 *
 * @property previous the word just left of the cursor (or a title whose period ends the text), or null when there
 *   is none to report.
 * @property sentenceStart the next word starts a sentence — right after a `.` `!` `?`, a newline or an empty field.
 * @property afterComma the text ends in a comma, semicolon or colon.
 * @property before the word left of [previous], when only whitespace separates them and [previous] does not open a
 *   sentence.
 * @property previousOpensSentence the [previous] word itself opens a sentence.
 */
data class NextContext(
    val previous: String?,
    val sentenceStart: Boolean,
    val afterComma: Boolean,
    val before: String? = null,
    val previousOpensSentence: Boolean = false,
)
