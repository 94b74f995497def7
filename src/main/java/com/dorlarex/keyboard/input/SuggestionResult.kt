package com.dorlarex.keyboard.input

/**
 * One suggestion lookup: the candidates [words] for [word], the [seq] of the keystroke that asked, and the
 * [autocorrection] for [word], if any.
 */
class SuggestionResult(
    val seq: Int,
    val word: String,
    val words: List<String>,
    val autocorrection: String?,
)
