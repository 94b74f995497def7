package com.dorlarex.keyboard.input

/** What the Enter key does in the current field: a newline, or the field's action. */
enum class EnterKind { NEWLINE, NEXT, GO, DONE, SEARCH, SEND, PREVIOUS }
