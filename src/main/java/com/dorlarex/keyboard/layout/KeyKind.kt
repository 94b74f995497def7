/*
 * Key action kinds; GAP is spacing that Geometry never places.
 */
package com.dorlarex.keyboard.layout

enum class KeyKind { CHAR, SHIFT, BACKSPACE, ENTER, SPACE, TO_SYMBOLS, TO_LETTERS, TO_MORE_SYMBOLS, GAP }
