package com.dorlarex.keyboard.layout

/** One key of a layout row. */
data class Key(
    val kind: KeyKind,
    val label: String = "",
    val text: String = label,          // what CHAR emits
    val flex: Float = 1.0f,
    val alternates: List<String> = emptyList(),  // long-press layer
) {
    val isLetter: Boolean get() = kind == KeyKind.CHAR && text.length == 1 && text[0].isLetter()
}
