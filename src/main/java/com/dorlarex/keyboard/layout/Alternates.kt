/*
 * Supplies long-press popup contents. Letters combine a top-row entry with an accent list, digits
 * and symbols use their own tables, and the comma, period and domain lists are read directly. Each
 * lookup returns an empty list for a character without an entry.
 */
package com.dorlarex.keyboard.layout

/**
 * Long-press alternates per key: top-row digits and accents for letters, extra forms for
 * digits and symbols, and the comma, period and domain popups.
 */
object Alternates {

    private val TOP_ROW_DIGITS: Map<Char, String> = mapOf(
        'q' to "", 'w' to "", 'e' to "", 'r' to "", 't' to "",
        'y' to "", 'u' to "", 'i' to "", 'o' to "", 'p' to "",
    )

    private val ACCENTS: Map<Char, List<String>> = mapOf(
        'a' to "", 'c' to "", 'd' to "", 'e' to "", 'g' to "",
        'i' to "", 'l' to "", 'n' to "", 'o' to "", 's' to "",
        't' to "", 'u' to "", 'y' to "", 'z' to "",
    ).mapValues { (_, v) -> v.split(*charArrayOf()) }

    private val DIGITS: Map<Char, List<String>> = mapOf(
        '1' to "", '2' to "", '3' to "", '0' to "",
    ).mapValues { (_, v) -> v.split(*charArrayOf()) }

    private val SYMBOLS: Map<Char, List<String>> = mapOf(
        '$' to "", '-' to "", '+' to "", '(' to "",
        ')' to "", '/' to "", '*' to "", '"' to "", '\'' to "",
        '!' to "", '?' to "", '%' to "", '=' to "", '{' to "", '}' to "",
        '[' to "", ']' to "",
    ).mapValues { (_, v) -> v.split(*charArrayOf()) }

    val COMMA = listOf("", "", "", "", "", "")
    val PERIOD = listOf("", "", "", "", "", "", "", "")
    val DOMAINS = listOf("", "", "", "", "")

    /**
     * A letter in both tables, such as 'e', gets its top-row entry first and then its accents. 'a'
     * gets only accents, and a letter in neither table yields an empty list.
     */
    fun letter(c: Char): List<String> = listOfNotNull(TOP_ROW_DIGITS[c]) + (ACCENTS[c] ?: emptyList())
    fun digit(c: Char): List<String> = DIGITS[c] ?: emptyList()
    fun symbol(c: Char): List<String> = SYMBOLS[c] ?: emptyList()
}
