package com.dorlarex.keyboard.render

/** Glyph identifiers; each is a path rendered as one consistent stroke weight. */
enum class Icon { SHIFT, SHIFT_ON, SHIFT_LOCKED, BACKSPACE, RETURN, SEARCH, SEND, NEXT, PREVIOUS, DONE, GO }
